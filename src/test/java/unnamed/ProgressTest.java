/*
 * Checks moving between parts and stages, with the judge record saved when a stage is cleared. It
 * also covers Continue with and without a save, the pause menu's items, and play stopped while the
 * canvas is hidden.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Progress, continue, pause and interrupt, through DXMIDlet in the headless host. */
public class ProgressTest {

	/**
	 * Reads the judge record back from storage rather than from the game's copy.
	 */
	private static int[] saved() {
		SaveData data = new SaveData("judge");
		data.open();
		data.load();
		data.close();
		return data.scores;
	}

	private static void select(int index) {
		Host.title();
		while (TitleScreen.selected != index)
			Host.press('8');
		Host.press('5');
	}

	@Test
	public void partsFollowAndTheClearedStageIsSaved() {
		GameScreen game = Host.play();
		GameLevel board = game.gameLevel;
		Host.skipWaves();
		// With its waves skipped, walking to the part's end raises the curtain and reads the next
		// part, the stage's last. Play then starts the hero again at x 18.
		Host.walkRight(() -> game.playState == 3);
		assertEquals("the curtain", 3, game.stageScene.state);
		assertTrue("the next part is read", board.levelPos > 0);
		assertTrue("it is the stage's last", game.release);
		Host.toPlay();
		assertEquals(18, Host.getInt(board, "jackX"));

		Host.skipWaves();
		board.lives = 6;
		board.score = 700;
		Host.walkRight(() -> game.playState == 3);
		Host.waitFor("the clear message", () -> game.stageScene.state == 7);
		Host.waitFor("the message to be read", () -> {
			Host.press('5');
			return game.globalChapter == 2;
		});
		// Clearing stage 1 saves 2 as the reached stage, and stores the lives, meter and score
		// carried into stage 2 at indexes 4, 5 and 6.
		int[] scores = saved();
		assertEquals(2, scores[0]);
		assertEquals(6, scores[4]);
		assertEquals(board.meter, scores[5]);
		assertEquals(700, scores[6]);
		Host.toPlay();
		Host.quit();
	}

	@Test
	public void continueLoadsAReachedStageWithItsSavedValues() throws Exception {
		GameScreen game = Host.title();
		RecordStore.deleteRecordStore("judge");
		select(1);
		// With the record deleted, Continue starts the new game's story, stageScene state 0.
		assertEquals("no save: a new game", 0, game.stageScene.state);
		Host.toPlay();
		Host.quit();

		SaveData data = new SaveData("judge");
		data.open();
		data.load();
		data.scores[0] = 2;
		data.scores[4] = 7;
		data.scores[5] = 30;
		data.scores[6] = 900;
		data.save();
		data.close();
		// With stage 2 reached, Continue shows the stage list and -7 leaves it. Then 8 and 5 pick
		// stage 2 with its saved values.
		select(1);
		assertEquals("the list of stages", 1, game.stageScene.state);
		Host.press(-7);
		assertTrue(Host.title().titleScreen.visible);

		select(1);
		Host.press('8');
		Host.press('5');
		assertEquals(2, game.globalChapter);
		assertEquals(7, game.gameLevel.lives);
		assertEquals(30, game.gameLevel.meter);
		assertEquals(900, game.gameLevel.score);
		Host.toPlay();
		Host.quit();
	}

	@Test
	public void pauseMenuResumesRestartsSetsSoundAndQuits() {
		GameScreen game = Host.play();
		GameLevel board = game.gameLevel;
		Host.press(-6);
		assertEquals(2, game.playState);
		assertTrue(game.pauseMenu.visible);
		Host.press('5');
		assertEquals("resume", 1, game.playState);
		assertFalse(game.pauseMenu.visible);

		board.lives = 3;
		// Pause cursor 1 restarts the stage from its saved values, so the 3 lives set here are
		// replaced.
		Host.press(-6);
		Host.press('8');
		Host.press('5');
		assertEquals("restart", 3, game.playState);
		Host.toPlay();
		assertEquals("the stage's saved lives", 10, board.lives);

		boolean sound = game.soundOn;
		Host.press(-6);
		Host.press('8');
		Host.press('8');
		Host.press('5');
		assertEquals(1, game.pauseMenu.state);
		// Index 1 turns sound off and 0 turns it on, so this picks the opposite of the current
		// setting.
		while (game.pauseMenu.musicCursor != (sound ? 1 : 0))
			Host.press('8');
		Host.press('5');
		assertEquals(!sound, game.soundOn);
		assertEquals(0, game.pauseMenu.state);

		while (game.pauseMenu.cursor != 3)
			Host.press('8');
		Host.press('5');
		assertEquals(3, game.state);
		assertTrue(Host.title().titleScreen.visible);
	}

	@Test
	public void hiddenPlayStopsUntilResumed() {
		GameScreen game = Host.play();
		Display display = Display.getDisplay(Host.midlet);
		// Showing a Form hides the canvas and stops play, state 4. Showing the canvas again keeps
		// play stopped until 5 is pressed.
		display.setCurrent(new Form("call"));
		Host.waitFor("the canvas hidden", () -> game.playState == 4);
		display.setCurrent(game);
		Host.waitFor("the canvas shown", () -> game.isShown());
		Host.sleep(300);
		assertEquals("play stays stopped", 4, game.playState);
		Host.press('5');
		assertEquals(1, game.playState);
		Host.quit();
	}
}
