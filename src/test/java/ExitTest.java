/*
 * Checks the exit path: entry 14 opens the confirmation, screen 512 (state 5, menu 12); the right
 * soft key returns to the main menu 501, and the left soft key on a second try quits, after which
 * MicroEmulator's current MIDlet is another one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it runs in a MicroEmulator of its own. */
public class ExitTest {
	@Test
	public void exitAsksFirstThenEndsTheMidlet() throws Exception {
		Phone.title();
		Phone.chooseEntry(14);
		assertEquals("really exit?", 512, Phone.screen());
		Phone.choose(Phone.SOFT_RIGHT);
		assertEquals("no: back to the menu", 501, Phone.screen());
		Phone.chooseEntry(14);
		assertSame(GMIDlet.instance, MIDletBridge.getCurrentMIDlet());
		Phone.canvas.keyPressed(Phone.SOFT_LEFT);
		Phone.quittingFrame();
		assertNotSame("MicroEmulator went back to its launcher", GMIDlet.instance, MIDletBridge.getCurrentMIDlet());
	}
}
