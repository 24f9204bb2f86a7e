/*
 * Drives the game through its screens from the test thread, stepping frames by hand through Phone,
 * and checks start-up, the menus, each level type's win and loss, saves, options, help, pause and
 * the debug codes. All tests share one emulator and the static game fields, so each test sets the
 * fields it depends on, and several restore soundOn or resave before they end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The jobs of the game, played through its screens in MicroEmulator. */
public class GameTest {
	@Before
	public void toTitle() throws Exception {
		Phone.title();
	}

	@Test
	public void startsThroughLanguageAndSoundQuestionToTheMainMenu() {
		assertArrayEquals(new String[] { "en", "es" }, GameCanvas.languages);
		// Phone.start records each first-start screen as state * 100 + menu, so 700 is state 7
		// menu 0, then menus 0 and 1 of state 5.
		assertEquals("language picker, sound question, main menu", "[700, 500, 501]", Phone.startScreens.toString());
		assertTrue(SoundManager.enabled);
		assertEquals("Story", GameCanvas.strings[58]);
	}

	@Test
	public void theSoundQuestionTurnsTheSoundOnOrOff() {
		// enterMenu(0) reopens the sound question, screen 500; DOWN then FIRE picks its second
		// answer (sound off), FIRE alone its first (sound on).
		MenuController.enterMenu(0);
		Phone.tick(4);
		Phone.choose(Phone.DOWN, Phone.FIRE);
		assertFalse(SoundManager.enabled);
		assertEquals(501, Phone.screen());
		MenuController.enterMenu(0);
		Phone.tick(4);
		Phone.choose(Phone.FIRE);
		assertTrue(SoundManager.enabled);
	}

	@Test
	public void eachMainMenuEntryOpensItsScreen() throws Exception {
		LevelController.maxLevelIndex = 60;
		LevelController.maxTimeTrialIndex = 20;
		LevelController.endlessUnlocked = 127;
		LevelController.savedLevelType = 127;
		LevelController.savedLevelNumber = 0;
		LevelController.lastTimeTrialIndex = 0;
		GameCanvas.writeSave();
		// {entry's text, state, then the level type it starts or the menu it opens}
		int[][] entries = { { 58, 4, 15 }, { 60, 5, 9 }, { 59, 4, 17 }, { 61, 4, 18 }, { 62, 5, 10 }, { 8, 5, 2 },
				{ 10, 5, 7 }, { 13, 5, 13 }, { 14, 5, 12 } };
		// Each row is {text id, state, expected}; in state 4 a level started, so levelType is
		// checked, else currentMenu, e.g. {58, 4, 15} starts type 15 and {14, 5, 12} opens menu
		// 12.
		for (int i = 0; i < entries.length; i++) {
			Phone.title();
			Phone.chooseEntry(entries[i][0]);
			assertEquals(GameCanvas.strings[entries[i][0]], entries[i][1], GameCanvas.state);
			assertEquals(GameCanvas.strings[entries[i][0]], entries[i][2],
					GameCanvas.state == 4 ? LevelController.levelType : MenuController.currentMenu);
		}
		assertEquals("the exit asks first", 66, MenuController.slotTextIds[12]);
	}

	@Test
	public void aTutorialPlaysItsScriptAndTheSoftKeySkipsToTheNext() {
		Phone.chooseEntry(10);
		// Entry 82 of menu 7 starts tutorial type 15 number 0, level 1500, whose script then shows
		// text screen 513 (state 5, menu 13).
		Phone.chooseEntry(82);
		assertEquals(1500, Phone.level());
		assertTrue(Phone.tickUntil(() -> Phone.screen() == 513, 100));
		assertEquals("its first text", 95, MenuController.itemTextIds[78]);
		Phone.choose(Phone.FIRE);
		// The player starts in column board[0].length / 2, which is 3 on the 6-wide board, so
		// column 1 means two steps left.
		assertTrue("the script walks two columns left", Phone.tickUntil(() -> LevelController.player.column == 1, 50));
		Phone.press(Phone.SOFT_LEFT);
		Phone.tick(2);
		assertEquals(1501, Phone.level());
	}

	@Test
	public void aPuzzleIsWonByItsSolutionAndLostWhenTheThrowsRunOut() {
		LevelController.maxLevelIndex = 60;
		Phone.play(16, 0, 127);
		// Phone.board() lists rows from the top with '/' after each: row 0 "GB...." and row 1
		// ".B....", so column 0 holds a green and column 1 two blues.
		assertEquals("a green, two blues", "GB..../.B..../", Phone.board().substring(0, 14));
		// Each move throws column 1's lowest blue up column 0, under the green, the pairing
		// findMove treats as a hit.
		Phone.move(1, 0);
		Phone.move(1, 0);
		assertTrue(Phone.tickUntil(() -> Phone.screen() == 513 && LevelController.phase == 8, 300));
		assertTrue("marked solved", LevelController.unlockedLevels[0]);
		Phone.choose(Phone.FIRE);
		assertEquals("the next puzzle", 1, LevelController.levelNumber);
		assertEquals(4, GameCanvas.state);

		Phone.play(16, 0, 127);
		// Throwing column 1's piece back up column 1 spends a throw in place, repeated until
		// remainingCount is used and the lose screen 506 shows.
		for (int moves = LevelController.remainingCount; moves > 0; moves--)
			Phone.move(1, 1);
		assertTrue(Phone.tickUntil(() -> Phone.screen() == 506, 200));
	}

	@Test
	public void aTimeTrialIsWonInTimeAndLostWhenTheClockRunsOut() {
		Phone.play(17, 0, 127);
		Phone.move(1, 2);
		Phone.move(1, 2);
		assertTrue(Phone.tickUntil(() -> Phone.screen() == 511, 300));
		Phone.choose(Phone.FIRE);
		assertEquals("the next time trial", 1701, Phone.level());

		Phone.play(17, 0, 127);
		// Without input the clock runs out (phase 9); the frame bound grows with remainingCount,
		// e.g. 30 gives 30 * 16 + 20 = 500 frames.
		assertTrue(Phone.tickUntil(() -> LevelController.phase == 9, LevelController.remainingCount * 16 + 20));
		assertTrue(Phone.tickUntil(() -> Phone.screen() == 506, 60));
	}

	@Test
	public void endlessIsLostWhenTheWallComesDownAndShowsItsResults() {
		Phone.play(18, 0, 127);
		assertTrue(Phone.tickUntil(() -> Phone.screen() == 511, 5000));
		Phone.choose(Phone.FIRE);
		assertEquals("then retry or the main menu", 506, Phone.screen());
	}

	// A simple player: walks under falling gems, else throws a piece under one it beats
	static void playAdventure(int frames) {
		// Each pass walks under a gem, plays a move or waits 5 frames, and the loop stops once
		// phase leaves 3.
		for (int f = 0; f < frames && LevelController.phase == 3; f++) {
			Actor gem = null;
			for (int i = 0; i < 15; i++) {
				Actor actor = LevelController.actors[i];
				if (actor != null && actor.side == 1 && (actor.flags & 0x4000000L) != 0 && actor.kind != 12)
					gem = actor;
			}
			if (gem != null) {
				// A gem's column is its x past boardOffsetX over tileWidth, e.g. offset 10, width
				// 20, x 65 gives 55 / 20 = 2.
				Phone.walkTo((gem.x - LevelController.boardOffsetX) / LevelController.tileWidth);
				Phone.tick(1);
				continue;
			}
			int[] move = findMove();
			if (move == null)
				Phone.tick(5);
			else
				Phone.move(move[0], move[1]);
		}
	}

	// A throw that hits: a blue under a green, a green under a red, anything under a bomb; else one
	// that uncovers another colour, onto the shortest column ending in the same colour
	static int[] findMove() {
		int[] dig = null;
		// Each of the 6 columns is a source whose lowest piece must pass the friendly, alive and
		// valid-cell checks Player2.grab also makes.
		for (int from = 0; from < 6; from++) {
			Actor piece = LevelController.findBottomCell(from);
			if (piece == null || !piece.isFriendly() || !piece.isAlive() || !LevelController.isValidCell(from, piece.row))
				continue;
			// Rows count down from the top, so row - 1 is the piece a grab would uncover.
			Actor above = LevelController.getCell(from, piece.row - 1);
			for (int to = 0; to < 6; to++) {
				Actor target = LevelController.findBottomCell(to);
				if (to == from || target == null || !target.isAlive())
					continue;
				// A hit returns at once: ability 1 under 2, 2 under 8, or anything under kind 4.
				if (piece.abilityFlags == 1 && target.abilityFlags == 2 || piece.abilityFlags == 2 && target.abilityFlags == 8
						|| target.kind == 4)
					return new int[] { from, to };
				// A dig needs a friendly piece above with another ability and a target of the
				// piece's own ability in a row under 5; the smallest target row wins, so targets
				// in rows 3 then 1 leave the row 1 one.
				if (above != null && above.isFriendly() && above.abilityFlags != piece.abilityFlags
						&& target.abilityFlags == piece.abilityFlags && target.row < 5
						&& (dig == null || target.row < LevelController.findBottomCell(dig[1]).row))
					dig = new int[] { from, to };
			}
		}
		return dig;
	}

	@Test
	public void anAdventureIsWonByCatchingGemsAndLostWhenTheWallComesDown() {
		Player2.lives = 4;
		// Seeding the shared Random makes the run repeat, so the scripted play wins level 2000
		// each time.
		GameCanvas.random.setSeed(1);
		Phone.play(20, 0, 20);
		playAdventure(3000);
		assertTrue(Phone.tickUntil(() -> Phone.screen() == 511, 300));
		Phone.choose(Phone.FIRE);
		assertEquals("the story goes on", 2001, Phone.level());

		assertTrue(Phone.tickUntil(() -> Phone.screen() == 506, 3000));
		assertEquals("a life lost", 3, Player2.lives);

		Player2.lives = 1;
		// With one life the loss ends in phase 8 with the player's flags exactly 2, then results
		// 511, and FIRE returns to the title, type 14.
		Phone.play(20, 0, 20);
		assertTrue(Phone.tickUntil(() -> LevelController.phase == 8, 3000));
		assertEquals("the game over screen", 2L, ((Sprite) LevelController.player).flags);
		assertTrue(Phone.tickUntil(() -> Phone.screen() == 511, 100));
		Phone.choose(Phone.FIRE);
		assertEquals("then the title", 14, LevelController.levelType);
		assertEquals(501, Phone.screen());
	}

	@Test
	public void aNewStoryRunsThroughItsTutorialsToTheAdventureAndContinuesAfterARestart() throws Exception {
		LevelController.savedLevelType = 127;
		LevelController.savedLevelNumber = 0;
		GameCanvas.soundOn = true;
		GameCanvas.writeSave();
		Phone.title();
		Phone.chooseEntry(58);
		assertEquals(1500, Phone.level());
		Phone.press(Phone.SOFT_LEFT);
		Phone.tick(2);
		assertEquals(1501, Phone.level());

		// a restart: the save is read back as the game's start does
		LevelController.savedLevelType = 127;
		LevelController.savedLevelNumber = 0;
		// loadSave reads back the 1501 saved by the skip above, so the story asks continue or new
		// (504), and entry 22 resumes at 1501.
		GameCanvas.loadSave();
		Phone.title();
		Phone.chooseEntry(58);
		assertEquals("continue or new", 504, Phone.screen());
		Phone.chooseEntry(22);
		List<Integer> levels = new ArrayList<Integer>();
		// Skips each tutorial with the left soft key, at most 10 times, recording the order up to
		// the adventure 2000 in playMode 20.
		while (LevelController.levelType == 15 && levels.size() < 10) {
			levels.add(Phone.level());
			Phone.press(Phone.SOFT_LEFT);
			Phone.tick(2);
		}
		assertEquals("[1501, 1502, 1503, 1513]", levels.toString());
		assertEquals(2000, Phone.level());
		assertEquals(20, LevelController.playMode);
	}

	@Test
	public void theLastAdventureLevelRollsTheCreditsAndUnlocksEverything() {
		LevelController.maxLevelIndex = 0;
		Phone.play(20, 39, 20);
		LevelController.remainingCount = 0;
		assertTrue(Phone.tickUntil(() -> Phone.screen() == 511, 300));
		Phone.choose(Phone.FIRE);
		assertEquals("the credits", 6, GameCanvas.state);
		assertEquals(60, LevelController.maxLevelIndex);
		assertEquals(127, LevelController.endlessUnlocked);
		assertTrue(Phone.tickUntil(() -> GameCanvas.state == 5, 5000));
		assertEquals("then the title", 14, LevelController.levelType);
	}

	@Test
	public void aScoreReachesItsHighScoreTableAndStaysThereAfterARestart() throws Exception {
		// Indexes 8 to 15 are cleared so the new time-trial score lands at index 8, the first of
		// them.
		for (int i = 8; i < 16; i++)
			LevelController.scoreTable[i] = 0;
		Phone.play(17, 0, 127);
		Phone.move(1, 2);
		Phone.move(1, 2);
		assertTrue(Phone.tickUntil(() -> Phone.screen() == 511, 300));
		int score = LevelController.score;
		assertTrue(score > 0);
		assertEquals("the time trial table", score, LevelController.scoreTable[8]);
		Phone.choose(Phone.FIRE);

		LevelController.initScores();
		GameCanvas.loadSave();
		assertEquals(score, LevelController.scoreTable[8]);
		Phone.title();
		Phone.chooseEntry(62);
		// Up to three RIGHT presses page the score menu until slot 10 shows text 59, the time
		// trial's page.
		for (int i = 0; i < 3 && MenuController.slotTextIds[10] != 59; i++)
			Phone.choose(Phone.RIGHT);
		assertEquals("the time trial page", 59, MenuController.slotTextIds[10]);
	}

	@Test
	public void optionsSetTheSoundTheTutorialsTheLanguageAndResetTheProgress() throws Exception {
		Phone.chooseEntry(8);
		boolean sound = SoundManager.enabled;
		Phone.choose(Phone.FIRE);
		assertEquals(!sound, SoundManager.enabled);
		Phone.choose(Phone.FIRE);

		GameCanvas.soundOn = true;
		// The next entry flips soundOn off; the one after it switches strings to Spanish, and FIRE
		// switches back.
		Phone.choose(Phone.DOWN, Phone.FIRE);
		assertFalse("tutorials off", GameCanvas.soundOn);
		Phone.choose(Phone.DOWN, Phone.FIRE);
		assertEquals("Opciones", GameCanvas.strings[8]);
		Phone.choose(Phone.FIRE);
		assertEquals("Options", GameCanvas.strings[8]);

		LevelController.maxLevelIndex = 60;
		GameCanvas.writeSave();
		// The reset entry asks first with text 67; the left soft key confirms, zeroing
		// maxLevelIndex and showing screen 502.
		Phone.choose(Phone.DOWN, Phone.FIRE);
		assertEquals("asks first", 67, MenuController.slotTextIds[12]);
		Phone.choose(Phone.SOFT_LEFT);
		assertEquals(0, LevelController.maxLevelIndex);
		assertEquals(502, Phone.screen());

		GameCanvas.soundOn = false;
		Phone.title();
		Phone.chooseEntry(58);
		assertEquals("a story without its tutorials", 2000, Phone.level());
		GameCanvas.soundOn = true;
	}

	@Test
	public void tutorialsTurnedOffInAStoryTutorialRestartOnTheAdventureWithoutTheTutorialsScript() {
		GameCanvas.soundOn = true;
		// From a story tutorial (playMode 20), pause entry 63 turns soundOn off, and restart 20,
		// confirmed, loads the adventure 2000 without the tutorial's script.
		Phone.play(15, 0, 20);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.tick(4);
		assertEquals(503, Phone.screen());
		Phone.chooseEntry(63);
		assertFalse("tutorials off", GameCanvas.soundOn);
		Phone.chooseEntry(20);
		Phone.choose(Phone.SOFT_LEFT);
		assertEquals(2000, Phone.level());
		Phone.tick(200);
		assertFalse("no tutorial text over the adventure", GameCanvas.scriptRunning || Phone.screen() == 513);
		GameCanvas.soundOn = true;
		GameCanvas.writeSave();
	}

	@Test
	public void helpTellsTheStoryAndAboutShowsTheCreditsAndTheVersion() throws Exception {
		Phone.chooseEntry(10);
		Phone.chooseEntry(142);
		Phone.tick(2);
		assertEquals(513, Phone.screen());
		assertTrue(MenuController.pageCount > 1);
		Phone.choose(Phone.DOWN);
		assertEquals("the next page", 1, MenuController.textPage);

		Phone.choose(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		assertEquals(501, Phone.screen());
		Phone.chooseEntry(13);
		Phone.tick(2);
		String[] lines = MenuController.wrappedLines;
		assertEquals("Columns", lines[0]);
		assertEquals("Version: 1.0.0", lines[lines.length - 1]);
	}

	@Test
	public void thePauseMenuResumesRestartsAndLeavesAndComesBackAfterThePhoneHidTheGame() {
		Phone.play(16, 0, 127);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.tick(4);
		assertEquals(503, Phone.screen());
		Phone.chooseEntry(18);
		assertEquals(4, GameCanvas.state);

		Phone.canvas.hideNotify();
		Phone.canvas.showNotify();
		Phone.tick(4);
		assertEquals("back to the pause menu", 503, Phone.screen());
		Phone.chooseEntry(20);
		Phone.choose(Phone.SOFT_LEFT);
		assertEquals("restarted", 4, GameCanvas.state);
		assertEquals(3, LevelController.remainingCount);
		Phone.tickUntil(() -> LevelController.phase == 3, 200);

		Phone.press(Phone.SOFT_RIGHT);
		Phone.tick(4);
		Phone.chooseEntry(19);
		Phone.choose(Phone.SOFT_LEFT);
		assertEquals(501, Phone.screen());
		assertEquals(14, LevelController.levelType);
	}

	static void type(String keys) {
		// Each character goes in as its key code, which for '#', '*' and the digits is its ASCII
		// value in MIDP.
		for (int i = 0; i < keys.length(); i++)
			Phone.press(keys.charAt(i));
	}

	@Test
	public void debugCodesTurnOnFromAboutThenJumpToTheLastLevel() {
		GameCanvas.cheatsEnabled = false;
		Phone.chooseEntry(13);
		type("#56*");
		assertTrue(GameCanvas.cheatsEnabled);
		Phone.play(20, 0, 20);
		// In a level, #13* jumps to 2039 and unlocks all 60 levels; #12* then shows the results
		// 511.
		type("#13*");
		assertEquals(2039, Phone.level());
		assertEquals(60, LevelController.maxLevelIndex);
		Phone.tickUntil(() -> LevelController.phase == 3, 200);
		type("#12*");
		assertEquals("the results", 511, Phone.screen());
		Phone.choose(Phone.SOFT_LEFT);
		assertEquals("the credits", 6, GameCanvas.state);
		assertTrue(Phone.tickUntil(() -> Phone.screen() == 501, 5000));
		assertEquals("then the title", 14, LevelController.levelType);
		GameCanvas.cheatsEnabled = false;
		// With the codes off again, Help > Story (entry 142) must show text 143, whose start is
		// the first wrapped line.
		Phone.chooseEntry(10);
		Phone.chooseEntry(142);
		assertEquals("Help > Story shows the story, not the credits", 143, MenuController.itemTextIds[78]);
		assertTrue(MenuController.wrappedLines[0], GameCanvas.strings[143].startsWith(MenuController.wrappedLines[0]));
	}
}
