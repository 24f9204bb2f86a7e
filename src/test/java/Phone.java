import org.microemu.app.Headless;

/**
 * Runs the game's MIDlet in MicroEmulator's headless device (the MIDlet on the
 * test's own class loader), then stops its loop so a test steps the frames
 * itself: each frame is the loop's own resumeGame() and onTick().
 */
final class Phone {
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas canvas;

	static synchronized void start() throws Exception {
		if (canvas != null)
			return;
		Thread emulator = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--appclassloader", "system", "GMIDlet" });
			}
		});
		emulator.setDaemon(true);
		emulator.start();
		for (int i = 0; i < 600 && (GameCanvas.instance == null || GameCanvas.instance.loadStep < 19
				|| GameCanvas.state != 7 && GameCanvas.state != 5); i++)
			Thread.sleep(50);
		GMIDlet.instance.destroyApp(true);
		Thread.sleep(500);
		canvas = GameCanvas.instance;
	}

	static void tick(int frames) {
		for (int i = 0; i < frames; i++) {
			canvas.resumeGame();
			canvas.onTick(GMIDlet.instance.frameDuration);
		}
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

	static boolean tickUntil(java.util.function.BooleanSupplier done, int frames) {
		for (int i = 0; i < frames; i++) {
			if (done.getAsBoolean())
				return true;
			tick(1);
		}
		return done.getAsBoolean();
	}
}
