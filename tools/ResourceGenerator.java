import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources, in the formats its
 * readers parse: the sprite table c and its sheets (placeholder art: one flat
 * colour per sprite), the animation table a, the level data le, p, tt and t,
 * the language list, the texts (from tools/text_xx.txt), the sounds l and the
 * other images. Run from the project's root: java tools/ResourceGenerator.java
 */
public class ResourceGenerator {
	static final File OUT = new File("src/main/resources");

	static final String[] LANGUAGES = { "en", "es" };

	// Sprite ids and the image that holds them, as GameCanvas.drawSprite picks it
	static final int[][] SHEETS = { { 0, 0, 217 }, { 3, 218, 239 }, { 4, 240, 261 }, { 5, 262, 279 },
			{ 6, 280, 297 }, { 7, 298, 315 }, { 8, 316, 326 }, { 9, 327, 344 }, { 10, 345, 359 },
			{ 11, 360, 377 }, { 12, 378, 395 }, { 13, 396, 450 } };

	static final int SPRITES = 522;

	// {id, width, height, colour} of each sprite the code draws or measures; any other is 1x1
	static final int[][] SPRITE_SPECS = {
			// splash logos, loading bar and loading title
			{ 0, 120, 50, 0xE8A33C }, { 1, 158, 30, 0x7A5230 }, { 2, 120, 24, 0xC0392B }, { 3, 120, 50, 0x3C8DE8 },
			// menus: arrows up/down/right/left, panel top/bottom, bubble tail and corners, soft keys, hooks
			{ 218, 11, 7, 0x4A3020 }, { 220, 11, 7, 0x4A3020 }, { 222, 7, 11, 0x4A3020 }, { 224, 7, 11, 0x4A3020 },
			{ 226, 160, 10, 0x5E4534 }, { 227, 160, 10, 0x5E4534 }, { 228, 10, 8, 0xF5F5C5 },
			{ 229, 4, 4, 0xF5F5C5 }, { 230, 4, 4, 0xF5F5C5 }, { 231, 4, 4, 0xF5F5C5 }, { 232, 4, 4, 0xF5F5C5 },
			{ 234, 16, 12, 0x3C6EC8 }, { 235, 14, 12, 0x3CA03C }, { 236, 14, 12, 0xC83C3C },
			{ 237, 8, 8, 0x909090 }, { 238, 8, 8, 0x909090 },
			// the player: idle, win, item caught, piece caught, jump, lose, charge
			{ 240, 22, 30, 0xF0C020 }, { 241, 22, 30, 0xFFE060 }, { 242, 22, 30, 0xF0A020 },
			{ 243, 22, 30, 0xE09020 }, { 244, 22, 30, 0xFFF0A0 }, { 245, 22, 30, 0x909090 },
			{ 246, 22, 30, 0xFF8040 },
			// pieces, per kind: normal, warned, hit
			{ 262, 22, 22, 0x367EC3 }, { 263, 22, 22, 0x1F4F80 }, { 264, 22, 22, 0x9CC8F0 },
			{ 280, 22, 22, 0x6EAF13 }, { 281, 22, 22, 0x3F6A08 }, { 282, 22, 22, 0xC0E880 },
			{ 298, 22, 22, 0xDD446B }, { 299, 22, 22, 0x8A2040 }, { 300, 22, 22, 0xF5A8BC },
			{ 316, 22, 22, 0x8C7B60 }, { 317, 22, 22, 0x5A4E3C }, { 318, 22, 22, 0xC8B898 },
			{ 327, 22, 22, 0x303030 }, { 328, 22, 22, 0x101010 }, { 329, 22, 22, 0x808080 },
			{ 345, 22, 22, 0xFAFAFA }, { 346, 22, 22, 0xB0B0B0 }, { 347, 22, 22, 0xFFFFFF },
			{ 348, 22, 22, 0xFF00FF }, { 349, 22, 22, 0xFF00FF }, { 350, 22, 22, 0xFF00FF },
			{ 360, 22, 22, 0xE07A21 }, { 361, 22, 22, 0x8A4A10 }, { 362, 22, 22, 0xF5C090 },
			{ 378, 22, 22, 0x8650AF }, { 379, 22, 22, 0x4E2A6A }, { 380, 22, 22, 0xC8A8E0 },
			// gems of values 1..9, the bad item, the bomb shot
			{ 400, 10, 10, 0x40E0FF }, { 401, 10, 10, 0x40FFC0 }, { 402, 11, 11, 0x60FF60 },
			{ 403, 11, 11, 0xA0FF40 }, { 404, 12, 12, 0xE0FF40 }, { 405, 12, 12, 0xFFE040 },
			{ 406, 13, 13, 0xFFB040 }, { 407, 13, 13, 0xFF8040 }, { 408, 14, 14, 0xFF4040 },
			{ 409, 12, 12, 0x402020 }, { 410, 10, 10, 0x202020 },
			// powers (also their HUD icons): bomb shots, wild shot, push
			{ 416, 12, 12, 0x505050 }, { 421, 12, 12, 0xFFFFFF }, { 424, 12, 12, 0x40C0C0 },
			// side tokens, the bonus gem, sparkles
			{ 428, 8, 8, 0xFFE000 }, { 429, 8, 8, 0xFFE000 }, { 430, 8, 8, 0xFFE000 }, { 431, 8, 8, 0xFFE000 },
			{ 432, 8, 8, 0xFFE000 }, { 434, 8, 8, 0xFFE000 }, { 435, 8, 8, 0xFFE000 }, { 436, 8, 8, 0xFFE000 },
			{ 437, 8, 8, 0xFFE000 }, { 441, 14, 14, 0xFF40FF }, { 443, 5, 5, 0xFFFFFF }, { 444, 5, 5, 0xFFFFA0 },
			{ 445, 5, 5, 0xFFFFFF }, { 446, 5, 5, 0xFFFFA0 }, { 447, 5, 5, 0xFFFFFF } };

	// Sprite of each piece kind 0..8: normal, warned, hit
	static final int[] PIECE = { 262, 280, 298, 316, 327, 345, 348, 360, 378 };

	// Sprite of each falling item kind 0..14: powers, gems 3..11, bad item, bonus gem, bomb shot
	static final int[] ITEM = { 416, 421, 424, 400, 401, 402, 403, 404, 405, 406, 407, 408, 409, 441, 410 };

	public static void main(String[] args) throws IOException {
		// Every writer opens files under OUT, so it must exist first. A directory that already
		// exists is fine.
		OUT.mkdirs();
		writeSprites();
		writeAnimations();
		for (int i = 0; i < LANGUAGES.length; i++)
			writeText(LANGUAGES[i]);
		writeLanguages();
		writeSounds();
		writeImage("01.png", 1, 1, 0);
		writeImage("02.png", 1, 1, 0);
		writeImage("bg.png", 32, 16, 0xD8B070);
		writeImage("t.png", 150, 50, 0xE8A33C);
		writeImage("lp__en", 60, 16, 0x3060C0);
		writeImage("lp__es", 60, 16, 0xC03030);
		writeImage("lpok", 14, 12, 0x3CA03C);
		Levels.write();
	}

	static void writeSprites() throws IOException {
		int[][] table = new int[SPRITES][];
		for (int i = 0; i < SPRITES; i++)
			table[i] = new int[] { 0, 0, 1, 1 };
		for (int s = 0; s < SHEETS.length; s++) {
			List<int[]> specs = new ArrayList<>();
			// Width starts at 1, so every sheet keeps a transparent column 0, and the default
			// entry {0, 0, 1, 1} points at that pixel. Height starts at 1, so a sheet with no
			// specs is still a 1x1 image.
			int width = 1, height = 1;
			for (int[] spec : SPRITE_SPECS)
				if (spec[0] >= SHEETS[s][1] && spec[0] <= SHEETS[s][2]) {
					specs.add(spec);
					// Each row is {x, y, width, height}, with sprites placed left to right in spec
					// order: on sheet 03, arrows 218 and 220 land at x 1 and 12.
					table[spec[0]] = new int[] { width, 0, spec[1], spec[2] };
					width += spec[1];
					height = Math.max(height, spec[2]);
				}
			BufferedImage sheet = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			for (int[] spec : specs)
				fill(sheet, table[spec[0]][0], 0, spec[1], spec[2], spec[3]);
			ImageIO.write(sheet, "png", new File(OUT, String.format("%02d.png", SHEETS[s][0])));
		}
		DataOutputStream out = open("c");
		// File c holds a sprite count, then the x, y, width and height of each sprite, all as
		// shorts.
		out.writeShort(SPRITES);
		for (int[] row : table)
			for (int v : row)
				out.writeShort(v);
		out.close();
	}

	// Rows: 0-13 the player's poses, then per piece kind k: 14+k hit, 23+k pushed, 41+k hit,
	// 50+k warned, 59+k normal, 98+k thrown; 68+k the falling item of kind k
	static void writeAnimations() throws IOException {
		// The highest row used is 98 + 8 = 106. Rows 32 to 40 and 83 to 97 keep the single frame
		// 240.
		int[][] rows = new int[107][];
		for (int i = 0; i < rows.length; i++)
			rows[i] = new int[] { 240 };
		rows[0] = new int[12];
		java.util.Arrays.fill(rows[0], 240);
		rows[2] = new int[] { 241 };
		rows[4] = new int[] { 242 };
		rows[7] = new int[] { 243 };
		rows[8] = new int[] { 244 };
		rows[9] = new int[] { 245 };
		rows[10] = new int[] { 246 };
		for (int k = 0; k < PIECE.length; k++) {
			// A hit shows the light frame, then the normal one.
			rows[14 + k] = new int[] { PIECE[k] + 2, PIECE[k] };
			rows[23 + k] = new int[] { PIECE[k] };
			rows[41 + k] = new int[] { PIECE[k] + 2 };
			rows[50 + k] = new int[] { PIECE[k] + 1 };
			rows[59 + k] = new int[] { PIECE[k] };
			rows[98 + k] = new int[] { PIECE[k] };
		}
		for (int k = 0; k < ITEM.length; k++)
			rows[68 + k] = new int[] { ITEM[k] };
		DataOutputStream out = open("a");
		// The format is a row count, then for each row a frame count and its sprite ids, all as
		// shorts.
		out.writeShort(rows.length);
		for (int[] row : rows) {
			out.writeShort(row.length);
			for (int v : row)
				out.writeShort(v);
		}
		out.close();
	}

	// tools/text_xx.txt: sections "@@ name", one string a line
	static void writeText(String language) throws IOException {
		List<String> lines = Files.readAllLines(new File("tools/text_" + language + ".txt").toPath(), StandardCharsets.UTF_8);
		// The file must open with an "@@" line: a string before it reaches sections.get(-1) and
		// throws. Blank lines count as empty strings.
		List<List<String>> sections = new ArrayList<>();
		for (String line : lines)
			if (line.startsWith("@@"))
				sections.add(new ArrayList<>());
			else
				sections.get(sections.size() - 1).add(line);
		// Only the section count and the first three sections' total are checked; the last two may
		// hold any number of strings.
		if (sections.size() != 5 || sections.get(0).size() + sections.get(1).size() + sections.get(2).size() != 143)
			throw new IOException("text_" + language + ": five sections, the first three of 143 strings");
		DataOutputStream out = open("text__" + language + ".txt");
		for (List<String> section : sections)
			writeStrings(out, section.toArray(new String[0]));
		out.close();
	}

	static void writeLanguages() throws IOException {
		DataOutputStream out = open("lang");
		writeStrings(out, LANGUAGES);
		out.close();
	}

	static void writeStrings(DataOutputStream out, String[] strings) throws IOException {
		out.writeShort(strings.length);
		for (String s : strings)
			out.writeUTF(s);
	}

	// Music events 0 title, 1-4 levels, 5 tutorial and credits (these loop), 6 win, 7 lose
	static void writeSounds() throws IOException {
		int[][] tunes = { { 60, 64, 67, 72, 67, 64 }, { 57, 60, 64, 60 }, { 62, 65, 69, 65 }, { 72, 76, 79, 84 },
				{ 72, 67, 64, 60 } };
		int[][] events = { { 0 }, { 1, 2, 3, 4 }, { 5 }, { 6 }, { 7 } };
		DataOutputStream out = open("l");
		out.writeShort(tunes.length);
		for (int i = 0; i < tunes.length; i++) {
			// Tunes 0 to 2 use 0.2 s notes and the rest 0.125 s, so tune 0 becomes a 9644-byte
			// wave.
			byte[] wav = wave(tunes[i], i < 3 ? 1600 : 1000);
			// Each entry holds byte 0, the wave's length and bytes, type byte 1, the event count
			// and events, then a closing short 0.
			out.writeByte(0);
			// writeShort keeps only the low 16 bits of the length, so a wave must stay well under
			// 65536 bytes.
			out.writeShort(wav.length);
			out.write(wav);
			out.writeByte(1); // audio/x-wav
			out.writeShort(events[i].length);
			for (int e : events[i])
				out.writeByte(e);
			out.writeShort(0);
		}
		out.close();
	}

	// 8 kHz 8-bit mono square-wave notes
	static byte[] wave(int[] notes, int noteSamples) throws IOException {
		byte[] pcm = new byte[notes.length * noteSamples];
		for (int n = 0; n < notes.length; n++) {
			// The period, in samples at 8 kHz, of MIDI note n (69 is 440 Hz); note 60 gives about
			// 30.6.
			double period = 8000 / (440 * Math.pow(2, (notes[n] - 69) / 12.0));
			for (int i = 0; i < noteSamples; i++)
				pcm[n * noteSamples + i] = (byte) (i % period < period / 2 ? 128 + 24 : 128 - 24);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("RIFF");
		// WAV fields are little-endian and DataOutputStream writes big-endian, hence reverseBytes.
		// The RIFF size is the file length less 8: the 44-byte header plus the samples, minus 8.
		out.writeInt(Integer.reverseBytes(36 + pcm.length));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		// Sample rate, then byte rate (8000 x 1 channel x 1 byte), block align 1 and 8 bits.
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 8));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(pcm.length));
		out.write(pcm);
		return bytes.toByteArray();
	}

	static void writeImage(String name, int width, int height, int colour) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		fill(image, 0, 0, width, height, colour);
		ImageIO.write(image, "png", new File(OUT, name));
	}

	static void fill(BufferedImage image, int x, int y, int width, int height, int colour) {
		for (int i = 0; i < width; i++)
			for (int j = 0; j < height; j++)
				image.setRGB(x + i, y + j, 0xFF000000 | colour);
	}

	static DataOutputStream open(String name) throws IOException {
		// Unbuffered, and callers close it themselves.
		return new DataOutputStream(new FileOutputStream(new File(OUT, name)));
	}

	/**
	 * Level data. Boards are written as six columns, each from row 0 (the top) down:
	 * B blue, G green, R red, S stone, X bomb, W wild, O orange (a green), P purple (a red).
	 */
	static class Levels {
		static final String KINDS = "BGRSXW.OP";

		// The story: each level's bytes 0/1 name the next; the last one leads to the title (14)
		static final int[][] STORY = { { 15, 0 }, { 15, 1 }, { 15, 2 }, { 15, 3 }, { 15, 13 }, { 20, 0 }, { 20, 1 },
				{ 20, 2 }, { 15, 4 }, { 20, 3 }, { 20, 4 }, { 20, 5 }, { 15, 8 }, { 16, 2 }, { 20, 6 }, { 20, 7 },
				{ 15, 5 }, { 20, 8 }, { 20, 9 }, { 20, 10 }, { 15, 6 }, { 20, 11 }, { 15, 9 }, { 17, 2 }, { 20, 12 },
				{ 20, 13 }, { 15, 7 }, { 20, 14 }, { 20, 15 }, { 15, 10 }, { 20, 16 }, { 20, 17 }, { 16, 12 },
				{ 20, 18 }, { 15, 11 }, { 20, 19 }, { 20, 20 }, { 15, 12 }, { 20, 21 }, { 20, 22 }, { 20, 23 },
				{ 17, 7 }, { 20, 24 }, { 20, 25 }, { 20, 26 }, { 20, 27 }, { 20, 28 }, { 20, 29 }, { 16, 22 },
				{ 20, 30 }, { 20, 31 }, { 20, 32 }, { 20, 33 }, { 20, 34 }, { 20, 35 }, { 17, 12 }, { 20, 36 },
				{ 20, 37 }, { 20, 38 }, { 20, 39 }, { 14, 0 } };

		// Tutorial boards, one per GameCanvas.tutorialScripts entry, and their meters
		static final String[][] TUTORIALS = { { "RR", "G", "G", "BB", "BBB", "G" }, // 0 move and grab
				{ "G", "G", "", "GRR", "G", "BB" }, // 1 colour chain
				{ "B", "G", "RRR", "", "RG", "B" }, // 2 bursting
				{ "", "R", "RRG", "BB", "RG", "BB" }, // 3 chains
				{ "BB", "G", "", "GB", "B", "G" }, // 4 flashing (cells 0/1 and 0/3 flash)
				{ "G", "GSBB", "", "", "SG", "BB" }, // 5 stones
				{ "B", "", "BB", "XBB", "X", "" }, // 6 bombs
				{ "G", "WG", "B", "BB", "GW", "B" }, // 7 wild
				{ "G", "BB", "", "R", "GG", "" }, // 8 puzzles
				{ "G", "BB", "", "R", "GG", "" }, // 9 time trial
				{ "B", "RRGG", "RBRGBB", "G", "RRG", "BB" }, // 10 powers (cells 3/2 and 2/4 sparkle)
				{ "B", "", "RG", "RRB", "G", "B" }, // 11 the push (cell 2/3 sparkles)
				{ "B", "", "RG", "RRB", "G", "B" }, // 12 the wild shot (cell 2/3 sparkles)
				{ "RG", "B", "GG", "BB", "G", "RG" } }; // 13 gems and the meter
		static final int[] TUTORIAL_METERS = { 10, 10, 10, 10, 10, 10, 10, 10, 6, 20, 10, 10, 10, 10 };

		// Puzzle pieces, each with the throws that solve it ({grab column, throw column} pairs)
		static final String[][] PARTS = { { "G", "BB" }, { "RG", "B" }, { "G", "G", "BB" }, { "R", "GG" },
				{ "GS", "G", "BB" }, { "X", "RR" }, { "G", "W", "BB" }, { "RR", "GG" }, { "RG", "R", "B" },
				{ "GB", "B" }, { "RGB" }, { "GGB", "B" }, { "O", "BB" }, { "PO", "B" }, { "RRR", "OO" },
				{ "XB", "B" }, { "GG", "BB" }, { "R", "R", "GG" }, { "POB" }, { "G", "B", "B" } };
		static final int[][] PART_SOLUTIONS = { { 1, 0, 1, 0 }, { 1, 0 }, { 2, 0, 2, 0 }, { 1, 0, 1, 0 },
				{ 2, 1, 2, 1 }, { 1, 0, 1, 0 }, { 2, 0, 2, 0 }, { 1, 0, 1, 0 }, { 2, 0 }, { 0, 0, 1, 0 }, { 0, 0 },
				{ 0, 0, 1, 0 }, { 1, 0, 1, 0 }, { 1, 0 }, { 1, 0, 1, 0 }, { 0, 0, 1, 0 }, { 1, 0, 1, 0 },
				{ 2, 0, 2, 0 }, { 0, 0 }, { 1, 0, 2, 0 } };

		static void write() throws IOException {
			// Adventure records take 23 bytes: 2 link bytes, then 21 settings. The others take 39:
			// 2 link bytes, a meter byte and a 6x6 board. The files carry no count, so the record
			// count follows from the file length.
			byte[] adventures = new byte[40 * 23];
			byte[] puzzles = new byte[60 * 39];
			byte[] trials = new byte[20 * 39];
			byte[] tutorials = new byte[14 * 39];
			for (int n = 0; n < 60; n++)
				setNext(puzzles, n * 39, 16, n + 1);
			for (int n = 0; n < 20; n++)
				setNext(trials, n * 39, 17, n + 1);
			for (int n = 0; n < 40; n++)
				adventure(adventures, n);
			for (int n = 0; n < 14; n++) {
				setNext(tutorials, n * 39, 15, n + 1);
				tutorials[n * 39 + 2] = (byte) TUTORIAL_METERS[n];
				board(tutorials, n * 39 + 3, TUTORIALS[n]);
			}
			for (int n = 0; n < 60; n++) {
				List<int[]> solution = new ArrayList<>();
				board(puzzles, n * 39 + 3, puzzle(n, solution));
				// Byte 2 is the solution's throw count, plus one whenever n is divisible by 3.
				puzzles[n * 39 + 2] = (byte) (solution.size() + (n % 3 == 0 ? 1 : 0));
			}
			for (int n = 0; n < 20; n++) {
				List<int[]> solution = new ArrayList<>();
				board(trials, n * 39 + 3, puzzle(n * 3 + 1, solution));
				// 12 plus 6 per throw, so 2 throws give 24. Trials reuse puzzles 1, 4, ..., 58, so
				// none get the extra throw.
				trials[n * 39 + 2] = (byte) (12 + 6 * solution.size());
			}
			// Story links overwrite the default n to n + 1 chains, and the last entry is only a
			// target. Type 20 strides 23 bytes and every other type 39, and any type but 20, 16 or
			// 17 lands in the tutorial data.
			for (int i = 0; i + 1 < STORY.length; i++) {
				byte[] data = STORY[i][0] == 20 ? adventures : STORY[i][0] == 16 ? puzzles : STORY[i][0] == 17 ? trials : tutorials;
				setNext(data, STORY[i][1] * (STORY[i][0] == 20 ? 23 : 39), STORY[i + 1][0], STORY[i + 1][1]);
			}
			write("le", adventures);
			write("p", puzzles);
			write("tt", trials);
			write("t", tutorials);
		}

		// Puzzle n: one, two or three parts side by side, some mirrored; adds its solution's throws.
		// Parts only touch where no group or blast can reach across.
		static String[] puzzle(int n, List<int[]> solution) {
			String[] columns = new String[6];
			java.util.Arrays.fill(columns, "");
			int parts = n < 10 ? 1 : n < 30 ? 2 : n < 50 ? 3 : 4;
			int[] chosen = new int[parts];
			boolean[] mirrored = new boolean[parts];
			int width = 0;
			// Tries PARTS in turn from index n * 7 (mod 20). Each part gets two tries, mirrored or
			// not by parity. After 2 * PARTS.length + 1 tries, parts drops to the number placed so
			// far, which ends the loop with fewer parts, possibly none.
			for (int p = 0, i = n * 7; p < parts; i++) {
				if (i > n * 7 + 2 * PARTS.length)
					parts = p;
				String[] part = PARTS[i % PARTS.length];
				for (int m = 0; m < 2 && p < parts; m++) {
					boolean mirror = (n + p + m) % 2 == 1;
					String first = part[mirror ? part.length - 1 : 0];
					String last = p == 0 ? "" : PARTS[chosen[p - 1]][mirrored[p - 1] ? 0 : PARTS[chosen[p - 1]].length - 1];
					String trailing = part[mirror ? 0 : part.length - 1];
					// The width test keeps at least one column for each part still to place. A
					// part may touch its left neighbour only where apart allows it, and every part
					// but the last must end in a column with no X or W.
					if (width + part.length + parts - p - 1 <= 6 && (p == 0 || apart(last, first))
							&& (p == parts - 1 || apart(trailing, ""))) {
						chosen[p] = i % PARTS.length;
						mirrored[p++] = mirror;
						width += part.length;
					}
				}
			}
			// The left offset runs from 0 to 6 - width, so all parts fit: width 4 and n 13 give
			// column 1, filling columns 1 to 4.
			int column = n % (7 - width);
			for (int p = 0; p < parts; p++) {
				String[] part = PARTS[chosen[p]];
				for (int c = 0; c < part.length; c++)
					columns[column + c] = part[mirrored[p] ? part.length - 1 - c : c];
				int[] steps = PART_SOLUTIONS[chosen[p]];
				// Solution columns are mirrored with the part and shifted by its offset: mirrored
				// {1, 0} of a two-column part at column 3 becomes {3, 4}.
				for (int i = 0; i < steps.length; i += 2)
					solution.add(new int[] { column + (mirrored[p] ? part.length - 1 - steps[i] : steps[i]),
							column + (mirrored[p] ? part.length - 1 - steps[i + 1] : steps[i + 1]) });
				column += part.length;
			}
			return columns;
		}

		static boolean apart(String left, String right) {
			// A column holding X or W is never apart, even from an empty one.
			if ((left + right).indexOf('X') >= 0 || (left + right).indexOf('W') >= 0)
				return false;
			// The same kind in the same row would sit side by side. Rows past the shorter column
			// are not compared.
			for (int row = 0; row < Math.min(left.length(), right.length()); row++)
				if (left.charAt(row) == right.charAt(row))
					return false;
			return true;
		}

		// Adventure n: bytes 2-22 grow harder along the story; new kinds come after their tutorial
		static void adventure(byte[] data, int n) {
			int o = n * 23;
			// Adventure 30, for example, gets 22, 23, 5, 40, 5 and 5 in bytes 2 to 7.
			data[o + 2] = (byte) (32 - n / 3);
			data[o + 3] = (byte) (8 + n / 2);
			data[o + 4] = (byte) (3 + n / 15);
			data[o + 5] = (byte) (n >= 16 ? 40 : 0);
			data[o + 6] = (byte) (n >= 20 ? 2 + n / 10 : 0);
			data[o + 7] = (byte) (n >= 24 ? 2 + n / 10 : 0);
			// Weights follow KINDS order. S, X and W start at adventures 8, 11 and 14, and index 6
			// at 3, while O and P stay 0.
			int[] weights = { 4, 4, 4, n >= 8 ? 1 : 0, n >= 11 ? 1 : 0, n >= 14 ? 1 : 0, n >= 3 ? 1 : 0, 0, 0 };
			for (int k = 0; k < 9; k++)
				data[o + 8 + k] = (byte) weights[k];
			int[] rewards = { 1, 1, 1, 2, 2, 2 };
			for (int k = 0; k < 6; k++)
				data[o + 17 + k] = (byte) rewards[k];
		}

		static void setNext(byte[] data, int offset, int type, int number) {
			data[offset] = (byte) type;
			// Numbers are stored one higher than given, so the last default links hold 61 for
			// puzzle 59 and 21 for trial 19.
			data[offset + 1] = (byte) (number + 1);
		}

		static void board(byte[] data, int offset, String[] columns) {
			for (int row = 0; row < 6; row++)
				for (int column = 0; column < 6; column++)
					data[offset + row * 6 + column] = (byte) (row < columns[column].length()
							? KINDS.indexOf(columns[column].charAt(row)) : 100);
		}

		static void write(String name, byte[] data) throws IOException {
			FileOutputStream out = new FileOutputStream(new File(OUT, name));
			out.write(data);
			out.close();
		}
	}
}
