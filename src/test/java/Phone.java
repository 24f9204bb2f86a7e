import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in MicroEmulator's headless device (the MIDlet on the
 * test's own class loader, its JAD properties from columns.jad). GMIDlet's loop runs the loading and the first-start
 * screens, answering the language picker and the sound question; then the loop
 * is stopped and a test steps the frames itself, each frame being the loop's
 * own resumeGame() and onTick().
 */
final class Phone {
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas canvas;

	// The screens the start showed: state * 100 + menu
	static final List<Integer> startScreens = new ArrayList<Integer>();

	static synchronized void start() throws Exception {
		if (canvas != null)
			return;
		Thread emulator = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--appclassloader", "system", "GMIDlet", "--propertiesjad",
						Phone.class.getResource("/columns.jad").getPath() });
			}
		});
		emulator.setDaemon(true);
		emulator.start();
		for (int i = 0; i < 600 && startScreens.size() < 3; i++) {
			Thread.sleep(50);
			if (GameCanvas.instance != null && GameCanvas.instance.loadStep == 19 && GameCanvas.state >= 5
					&& !startScreens.contains(screen())) {
				startScreens.add(screen());
				Thread.sleep(300);
				GameCanvas.instance.keyPressed(FIRE);
				Thread.sleep(300);
				GameCanvas.instance.keyReleased(FIRE);
			}
		}
		GMIDlet.instance.destroyApp(true);
		Thread.sleep(500);
		canvas = GameCanvas.instance;
	}

	// The state and menu shown, as state * 100 + menu
	static int screen() {
		return GameCanvas.state * 100 + MenuController.currentMenu;
	}

	// The level played, as type * 100 + number
	static int level() {
		return LevelController.levelType * 100 + LevelController.levelNumber;
	}

	static void tick(int frames) {
		for (int i = 0; i < frames; i++) {
			canvas.resumeGame();
			canvas.onTick(GMIDlet.instance.frameDuration);
		}
	}

	// One frame on a thread of its own, for a frame that quits the MIDlet and may not return
	static void quittingFrame() throws InterruptedException {
		Thread frame = new Thread(new Runnable() {
			public void run() {
				tick(1);
			}
		});
		frame.setDaemon(true);
		frame.start();
		frame.join(3000);
	}

	static void press(int key) {
		canvas.keyPressed(key);
		tick(1);
		canvas.keyReleased(key);
		tick(1);
	}

	// Presses a key and lets the menus settle
	static void choose(int key) {
		press(key);
		tick(4);
	}

	static void choose(int... keys) {
		for (int i = 0; i < keys.length; i++)
			choose(keys[i]);
	}

	// The text id of the menu entry under the cursor
	static int entry() {
		return MenuController.itemTextIds[MenuController.itemOrder[MenuController.slotStart[MenuController.currentMenu]
				+ MenuController.currentRow]];
	}

	// Moves the menu cursor to the entry showing text id, then chooses it
	static void chooseEntry(int textId) {
		for (int i = 0; i < 20 && entry() != textId; i++)
			choose(DOWN);
		choose(FIRE);
	}

	static boolean tickUntil(java.util.function.BooleanSupplier done, int frames) {
		for (int i = 0; i < frames; i++) {
			if (done.getAsBoolean())
				return true;
			tick(1);
		}
		return done.getAsBoolean();
	}

	// Back to the main menu, as the game's own "main menu" does
	static void title() throws Exception {
		start();
		GameCanvas.state = 5;
		GameCanvas.resetToTitle();
		tick(5);
	}

	// Starts a level as the menus do and waits until play starts
	static void play(int type, int number, int previousType) {
		LevelController.playMode = (byte) previousType;
		GameCanvas.scriptRunning = false;
		LevelController.startLevel(type, number, 0);
		GameCanvas.state = 4;
		tickUntil(() -> LevelController.phase == 3, 200);
	}

	// Writes a 6x6 board (columns from the top; BGRSXW.OP are the kinds) into a level record
	static void board(byte[] data, int record, int moves, String... columns) {
		int offset = record * 39;
		data[offset + 2] = (byte) moves;
		for (int row = 0; row < 6; row++)
			for (int column = 0; column < 6; column++)
				data[offset + 3 + row * 6 + column] = (byte) (row < columns[column].length()
						? "BGRSXW.OP".indexOf(columns[column].charAt(row)) : 100);
	}

	static String board() {
		StringBuffer text = new StringBuffer();
		for (int row = 0; row < LevelController.board.length; row++) {
			for (int column = 0; column < LevelController.board[row].length; column++) {
				Actor piece = LevelController.board[row][column];
				text.append(piece == null ? '.' : "BGRSXW.OP".charAt(piece.kind));
			}
			text.append('/');
		}
		return text.toString();
	}

	// No piece in flight, moving, hit or bursting
	static boolean settled() {
		if (LevelController.hasActors() || (((Sprite) LevelController.player).flags & 0x30000L) != 0)
			return false;
		for (int row = 0; row < LevelController.board.length; row++)
			for (int column = 0; column < LevelController.board[row].length; column++)
				if (LevelController.board[row][column] != null && (LevelController.board[row][column].flags & 0xCC383L) != 0)
					return false;
		return true;
	}

	static void walkTo(int column) {
		for (int i = 0; i < 8 && LevelController.player.column != column && GameCanvas.state == 4; i++)
			press(LevelController.player.column < column ? RIGHT : LEFT);
		tick(2);
	}

	// Grabs the lowest piece of one column and throws it up another, then lets the board settle
	static void move(int from, int to) {
		throwPiece(from, to);
		settle();
	}

	// Grabs the lowest piece of one column and throws it up another
	static void throwPiece(int from, int to) {
		walkTo(from);
		press(UP);
		tickUntil(() -> LevelController.player.carried != null, 60);
		walkTo(to);
		press(UP);
	}

	// Lets the board settle after a throw
	static void settle() {
		tick(2);
		tickUntil(Phone::settled, 200);
		tick(5);
		tickUntil(Phone::settled, 200);
	}
}
