/*
 * Plays the demo's end: with demo mode on, a local buy URL and offer text planted and soundOn off,
 * the story opens level 2000 at once. Entry 18 of the pause menu then raises the offer, and firing
 * on it must log the URL and leave the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/** The demo's end quits the MIDlet, so it runs in a MicroEmulator of its own. */
public class DemoTest {
	@Test
	public void theDemoEndsAfterTheFirstAdventureLevelWithItsMessageThenOpensTheBuyUrlAndQuits() throws Exception {
		Phone.title();
		// Vector's methods are synchronized, as the logger appends from emulator threads while the
		// test thread polls.
		final Vector log = new Vector();
		Logger.addAppender(new LoggerAppender() {
			public void append(LoggingEvent event) {
				log.addElement(event.getMessage());
			}
		});
		GameCanvas.demoMode = true;
		GameCanvas.demoUrls[GameCanvas.languageIndex] = "http://localhost/buy";
		GameCanvas.strings[GameCanvas.demoTextId] = "Demo over. Buy the full game?";
		GameCanvas.soundOn = false;
		LevelController.savedLevelType = 127;
		LevelController.savedLevelNumber = 0;
		Phone.chooseEntry(58);
		assertEquals(2000, Phone.level());
		Phone.tickUntil(() -> LevelController.phase == 3, 200);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.tick(4);
		Phone.chooseEntry(18);
		Phone.tick(4);
		assertTrue("the demo message", GameCanvas.demoOfferShown);
		assertEquals(GameCanvas.demoTextId, Phone.entry());

		// That fire quits the MIDlet, so its frame runs through quittingFrame, which stops waiting
		// after 3 seconds.
		Phone.canvas.keyPressed(Phone.FIRE);
		Phone.quittingFrame();
		// Poll, as the log line may arrive late.
		for (int i = 0; i < 30 && !log.toString().contains("http://localhost/buy"); i++)
			Thread.sleep(100);
		assertTrue(log.toString(), log.toString().contains("the following URL: http://localhost/buy"));
		assertNotSame("MicroEmulator went back to its launcher", GMIDlet.instance, MIDletBridge.getCurrentMIDlet());
	}
}
