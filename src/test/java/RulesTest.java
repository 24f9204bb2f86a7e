/*
 * Drives the game through the Phone helper to check its rules: each test starts at the title
 * screen, writes a six-column board into the puzzle level record, starts play, then grabs and
 * throws pieces and reads the grid back as letters through at(). The remaining tests check the
 * score table, the save round trip, text wrapping and the readers of the shipped resource files,
 * including their refusal of short input. LevelController, GameCanvas and SpritePool are read and
 * written as static state, so one test's changes stay visible to the next unless reset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, on boards written into a puzzle record and played with the keys. */
public class RulesTest {
	@Before
	public void toTitle() throws Exception {
		Phone.title();
	}

	static void play(String... columns) {
		// Each column string lists its pieces from row 0 (the top) down, with the same letters as
		// at().
		Phone.board(LevelController.puzzleLevelData, 59, 9, columns);
		Phone.play(16, 59, 127);
	}

	static char at(int column, int row) {
		Actor piece = LevelController.getCell(column, row);
		// The kind indexes the letter string, so kind 2 gives 'R'; kind 6 reads as '.', the same
		// as an empty cell.
		return piece == null ? '.' : "BGRSXW.OP".charAt(piece.kind);
	}

	// The sprite of the first letter of the "Chain!" text, or -1
	static int chainText() {
		// Scans every sprite slot and returns the first match, so -1 means the text is not on
		// screen.
		for (int i = 0; i < SpritePool.MAX_SPRITES; i++)
			if (SpritePool.kinds[i] == SpritePool.KIND_CHAR_EASE_PULL && SpritePool.colors[i] == 'C')
				return i;
		return -1;
	}

	@Test
	public void onlyTheLowestColourPieceOfAColumnCanBeGrabbed() {
		// The lowest pieces of columns 1 to 3 are the stone, the bomb and the wild piece; column
		// 0's lowest is the blue at row 1, which is kind 0.
		play("GB", "GS", "X", "W", "", "");
		for (int column = 1; column <= 3; column++) {
			Phone.walkTo(column);
			Phone.press(Phone.UP);
			Phone.tick(10);
			assertNull("no stone, bomb or wild piece", LevelController.player.carried);
		}
		Phone.walkTo(0);
		Phone.press(Phone.UP);
		assertTrue(Phone.tickUntil(() -> LevelController.player.carried != null, 30));
		assertEquals(0, LevelController.player.carried.kind);
		assertEquals("the green above stays", "G.", "" + at(0, 0) + at(0, 1));
	}

	@Test
	public void aThrowSticksUnderTheLowestPieceOrAtTheTopOfAnEmptyColumn() {
		play("R", "BB", "", "", "", "");
		Phone.move(1, 0);
		// Thrown from column 1 into column 0, the blue lands at row 1 under the red and leaves its
		// threat level at 0; the second throw lands at row 0 of the empty column 2.
		assertEquals("blue under red: no hit", "RB", "" + at(0, 0) + at(0, 1));
		assertEquals(0, LevelController.getCell(0, 0).threatLevel);
		Phone.move(1, 2);
		assertEquals('B', at(2, 0));
		assertEquals("each throw is a move", 7, LevelController.remainingCount);
	}

	@Test
	public void aPieceHitTwiceBurstsWithTheGroupItTouches() {
		play("GG", "G", "BB", "R", "", "");
		// The first blue sticks at row 2 under the greens and is consumed while warning the green
		// at row 1; the second throw sets off that green together with the green in column 1.
		Phone.move(2, 0);
		assertTrue("warned", LevelController.getCell(0, 1).isWarning());
		assertEquals("the thrown blue is used up", "GG.", "" + at(0, 0) + at(0, 1) + at(0, 2));
		Phone.move(2, 0);
		assertEquals("the three greens burst, the red stays", "...R", "" + at(0, 0) + at(0, 1) + at(1, 0) + at(3, 0));
	}

	@Test
	public void aHitGreenUnderARedBurstsTheRedGroupAtOnceAndAWarnedPieceDoesTheSame() {
		play("RG", "R", "B", "R", "G", "B");
		Phone.throwPiece(2, 0);
		// Waits up to 100 ticks for the text, since the burst plays out over several frames.
		assertTrue("the chain's text shows", Phone.tickUntil(() -> chainText() >= 0, 100));
		// Compares the sprite's target with its low eight bits dropped against half of centerX.
		assertTrue("in the middle", SpritePool.targets[chainText()] >> 8 > GameCanvas.centerX / 2);
		Phone.settle();
		assertEquals("both reds burst at once", "...", "" + at(0, 0) + at(0, 1) + at(1, 0));
		Phone.move(5, 4);
		Phone.move(4, 3);
		assertEquals("the warned green bursts the red with one throw", "...", "" + at(3, 0) + at(3, 1) + at(4, 0));
	}

	@Test
	public void aBombHitTwiceBlastsItsNeighboursAndAWildPieceBurstsWithAnyGroup() {
		play("G", "X", "R", "BB", "", "");
		// Both blues from column 3 land under the bomb in column 1; after the second hit, the
		// greens in columns 0 and 2 beside it are gone.
		Phone.move(3, 1);
		Phone.move(3, 1);
		assertEquals("...", "" + at(0, 0) + at(1, 0) + at(2, 0));

		play("G", "W", "R", "BB", "", "");
		Phone.move(3, 0);
		Phone.move(3, 0);
		assertEquals("the wild piece and the red beside it go too", "...", "" + at(0, 0) + at(1, 0) + at(2, 0));
	}

	@Test
	public void afterABurstPiecesMoveUpAndAStoneWithNothingToHoldFallsOff() {
		// When the three row-0 greens burst, column 2's red rises from row 1 to row 0, and column
		// 1's stone, left with nothing to hold, falls.
		play("G", "GS", "GR", "BB", "", "");
		Phone.move(3, 0);
		Phone.move(3, 0);
		assertEquals("the red moved up", 'R', at(2, 0));
		assertEquals("the stone fell", "..", "" + at(1, 0) + at(1, 1));
	}

	@Test
	public void aThrownSparklingPieceGivesItsPowerToTheBurstItCausesAndFireUsesIt() {
		Phone.play(15, 12, 127);
		Player2 catcher = null;
		// Runs for up to 600 ticks while the script can still be skipped, picking FIRE whenever
		// screen 513 shows, and records the player once it holds exactly one power of kind 1.
		for (int i = 0; i < 600 && GameCanvas.scriptSkippable; i++) {
			if (Phone.screen() == 513)
				Phone.choose(Phone.FIRE);
			Phone.tick(1);
			if (LevelController.player.powerCount == 1 && LevelController.player.power == 1)
				catcher = LevelController.player;
		}
		assertNotNull("the wild shot dropped into the hands", catcher);
		assertEquals("and was fired", 0, catcher.powerCount);
	}

	@Test
	public void aPieceOnTheLoseLineLosesTheLevel() {
		// Column 0 already holds six blues, so a second blue thrown there passes the lose line.
		play("BBBBBB", "BB", "", "", "", "");
		Phone.move(1, 0);
		assertEquals(3, LevelController.phase);
		Phone.move(1, 0);
		assertEquals(9, LevelController.phase);
	}

	@Test
	public void aTimeTrialsClockTicksEverySixteenFrames() {
		Phone.play(17, 0, 127);
		int time = LevelController.remainingCount;
		// 32 frames at one tick per sixteen frames take 2 off the clock.
		Phone.tick(32);
		assertEquals(time - 2, LevelController.remainingCount);
	}

	@Test
	public void aScoreEntersItsTableInOrderAndPuzzlesKeepNoScores() {
		LevelController.initScores();
		LevelController.score = 230000;
		// 230000 lands between 240000 and 220000, and 200000 shifts down one place.
		assertTrue(LevelController.insertScore(17));
		assertArrayEquals(new int[] { 240000, 230000, 220000, 200000 }, java.util.Arrays.copyOfRange(LevelController.scoreTable, 8, 12));
		assertEquals(160000, LevelController.scoreTable[15]);
		LevelController.score = 1;
		// A score of 1 enters neither table, and the first entry stays unchanged.
		assertFalse(LevelController.insertScore(20));
		assertFalse(LevelController.insertScore(16));
		assertEquals(1300000, LevelController.scoreTable[0]);
	}

	@Test
	public void theSaveIsWrittenAndReadBack() {
		LevelController.savedLevelType = 20;
		LevelController.savedLevelNumber = 7;
		LevelController.savedScore = 1234;
		LevelController.maxLevelIndex = 30;
		LevelController.scoreTable[3] = 999;
		LevelController.unlockedLevels[10] = true;
		GameCanvas.soundOn = false;
		GameCanvas.writeSave();
		// Overwrites every saved value before loading, so each assertion below can pass only
		// through the loaded file.
		LevelController.savedLevelType = 127;
		LevelController.savedLevelNumber = 0;
		LevelController.savedScore = 0;
		LevelController.maxLevelIndex = 0;
		LevelController.initScores();
		GameCanvas.soundOn = true;
		GameCanvas.loadSave();
		assertEquals(20, LevelController.savedLevelType);
		assertEquals(7, LevelController.savedLevelNumber);
		assertEquals(1234, LevelController.savedScore);
		assertEquals(30, LevelController.maxLevelIndex);
		assertEquals(999, LevelController.scoreTable[3]);
		assertTrue(LevelController.unlockedLevels[10]);
		assertFalse(GameCanvas.soundOn);
		// Saves again with sound on, so the file left behind has sound enabled.
		GameCanvas.soundOn = true;
		GameCanvas.writeSave();
	}

	@Test
	public void textIsWrappedAtSpacesIntoLinesThatFit() {
		String text = "Walk left and right with the arrow keys to reach a column";
		String[] lines = GameCanvas.wrapText(text, 80, 1);
		assertTrue(lines.length > 1);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], TextRenderer.stringWidth(1, lines[i]) <= 80);
			// The trimmed lines, rejoined with single spaces, must equal the input, so a break may
			// drop only the space it falls on.
			joined.append(i > 0 ? " " : "").append(lines[i].trim());
		}
		assertEquals(text, joined.toString());
		assertArrayEquals(new String[] { "Short" }, GameCanvas.wrapText("Short", 80, 1));
		assertArrayEquals("a language with no demo message", new String[] { null }, GameCanvas.wrapText(null, 80, 1));
	}

	@Test
	public void theShippedTablesLevelsTextsAndSoundsReadWhole() throws IOException {
		short[][] sprites = GameCanvas.readShortTable("c", 4);
		// 522 rows of four shorts each, matching the generator's sprite count.
		assertEquals(522, sprites.length);
		// A width of -1 reads rows of varying length.
		short[][] animations = GameCanvas.readShortTable("a", -1);
		for (int row = 0; row < animations.length; row++)
			for (int i = 0; i < animations[row].length; i++)
				assertTrue("drawn from a loaded sheet", animations[row][i] >= 218 && animations[row][i] <= 450
						&& sprites[animations[row][i]][2] > 0);
		assertEquals(12, animations[0].length);
		// 920 bytes is 40 adventure records of 23 bytes, and 546 is 14 tutorial records of 39.
		assertNotNull(GameCanvas.readBytes("le", 920));
		assertNotNull(GameCanvas.readBytes("t", 546));
		// 60 puzzles of 39 bytes come to 2340, so asking for 2341 returns null.
		assertNull("no more than 60 puzzles", GameCanvas.readBytes("p", 2341));
		DataInputStream text = new DataInputStream(getClass().getResourceAsStream("/text__es.txt"));
		int first = 0;
		for (int i = 0; i < 3; i++)
			first += GMIDlet.readStringArray(text).length;
		assertEquals(143, first);
		assertTrue(GMIDlet.readStringArray(text).length > 0);
		SoundManager.load(new DataInputStream(getClass().getResourceAsStream("/l")));
	}

	@Test
	public void aDamagedFileIsRefused() {
		// The leading short gives a count of 5, yet only two bytes remain, so the string reader
		// hits end of file.
		byte[] damaged = { 0, 5, 0, 1 };
		// No resource by this name is written, so the table reader returns null.
		assertNull(GameCanvas.readShortTable("damaged", 4));
		try {
			GMIDlet.readStringArray(new DataInputStream(new ByteArrayInputStream(damaged)));
			fail();
		} catch (IOException e) {
			assertTrue(e instanceof EOFException);
		}
		try {
			SoundManager.load(new DataInputStream(new ByteArrayInputStream(damaged)));
			fail();
		} catch (IOException e) {
		}
	}
}
