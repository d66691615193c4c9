/*
 * Drives the game to its end screen twice: once by losing the last life in a wave and once by
 * killing stage three's boss. Both times it checks that 5 leads back to the title, and that won
 * records which end was reached.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The end of the game, lost and won, through DXMIDlet in the headless host. */
public class EndTest {

	/** Waits for the end screen's text, then 5 returns to the title. */
	private static void endsAndReturns(GameScreen game) {
		Host.waitFor("the end screen", 120000, () -> game.state == 5);
		Host.waitFor("the end text", () -> game.inputMode == 1);
		Host.press('5');
		assertTrue(Host.title().titleScreen.visible);
	}

	@Test
	public void lastLifeLostEndsInFailure() {
		GameScreen game = Host.play();
		GameLevel board = game.gameLevel;
		Host.walkRight(() -> (Boolean) Host.get(board, "scrolling"));
		// One life and a meter of 1 are left, so the wave's enemies can end the game within the
		// two minutes endsAndReturns waits.
		board.lives = 1;
		board.meter = 1;
		endsAndReturns(game);
		assertEquals(0, board.lives);
		assertFalse(game.won);
	}

	@Test
	public void stageThreeBossKilledEndsInVictory() {
		GameScreen game = Host.title();
		SaveData data = new SaveData("judge");
		data.open();
		// Stage 3 becomes the reached stage, so Continue lists it; indexes 7 and 8 follow stage
		// 2's lives and meter at 4 and 5 in ProgressTest.
		data.scores[0] = 3;
		data.scores[7] = 10;
		data.scores[8] = 33;
		data.save();
		data.close();
		while (TitleScreen.selected != 1)
			Host.press('8');
		Host.press('5');
		Host.press('2');
		Host.press('5');
		assertEquals(3, game.globalChapter);
		GameLevel board = game.gameLevel;
		for (int part = 1; part < 3; part++) {
			Host.toPlay();
			Host.skipWaves();
			Host.walkRight(() -> game.playState == 3);
		}
		Host.toPlay();
		Host.walkRight(() -> (Boolean) Host.get(board, "scrolling"));
		assertTrue(((boolean[]) Host.get(board, "enemyBoss"))[0]);
		((short[]) Host.get(board, "enemyHealth"))[0] = 1;
		// With the boss's health set to 1, the first blow that lands kills it.
		Host.fight(() -> game.state == 5);
		endsAndReturns(game);
		assertTrue(game.won);
	}
}
