import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the GameCanvas once, shows it and runs the game loop, one
 * frame every frameDuration milliseconds.
 */
public class GMIDlet extends MIDlet implements Runnable {
	public static GMIDlet instance;

	public int frameDuration = 65;

	public boolean hiddenFlag;

	private GameCanvas canvas;

	private volatile boolean running;

	protected void startApp() {
		if (canvas == null) {
			instance = this;
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			running = true;
			new Thread(this).start();
		} else if (Display.getDisplay(this).getCurrent() != canvas)
			Display.getDisplay(this).setCurrent(canvas);
		else
			canvas.showNotify();
	}

	// Paused, the game is hidden: the loop waits for the canvas to show again
	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
		SoundManager.stopCurrent();
	}

	public void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long start = System.currentTimeMillis();
			canvas.resumeGame();
			canvas.onTick(start - last);
			last = start;
			try {
				Thread.sleep(Math.max(1, frameDuration - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
			}
		}
	}

	public final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}

	// One self-delimited array: a short count, then that many UTF strings
	public static String[] readStringArray(DataInputStream stream) throws IOException {
		String[] strings = new String[stream.readShort()];
		for (int i = 0; i < strings.length; i++)
			strings[i] = stream.readUTF();
		return strings;
	}

	public static void openUrl(String url) {
		try {
			instance.platformRequest(url);
		} catch (Exception e) {
		}
	}
}
