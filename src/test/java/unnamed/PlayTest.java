/*
 * Plays the first stage by keys in the headless host. It covers the story, loading and dialogue
 * before play, the hero's moves against walls and crates, the camera during a wave, and a broken
 * crate's item. Each test ends with Host.quit(), so the next one finds the title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** New game and play, through DXMIDlet in the headless host. */
public class PlayTest {

	@Test
	public void newGameTellsTheStoryLoadsAndTalksBeforePlay() {
		GameScreen game = Host.title();
		while (TitleScreen.selected != 0)
			Host.press('8');
		Host.press('5');
		assertEquals(4, game.state);
		assertEquals(3, game.playState);
		assertEquals(0, game.stageScene.state);
		Host.waitFor("the story to scroll", () -> game.stageScene.dialog.scrollY < 170);
		Host.press('5');
		Host.waitFor("the loading bar", () -> game.stageScene.state == 2 || game.stageScene.state == 3);
		Host.waitFor("the dialogue", () -> game.stageScene.state == 5);
		ScrollingText dialog = game.stageScene.dialog;
		// The first 5 leaves the story for the loading bar. In the dialogue, a 5 while a line is
		// being written finishes it, and the next 5 shows another line.
		Host.waitFor("a line being written", () -> dialog.scrolling && !dialog.dirty);
		Host.press('5');
		assertFalse(dialog.scrolling);
		String line = dialog.text;
		Host.press('5');
		assertNotEquals(line, dialog.text);
		Host.toPlay();
		assertEquals(1, game.globalChapter);
		Host.quit();

		// A 4-pixel-high box at 10, 10 is rendered into a fresh mutable image, which MIDP fills
		// white. Every pixel from y 14 down across its 60-pixel width must stay white, so the text
		// is held inside the box.
		ScrollingText box = new ScrollingText("", null, 10, 10, 60, 4);
		box.setText("WWW");
		Image image = Image.createImage(80, 40);
		box.render(image.getGraphics());
		box.skipToEnd();
		box.render(image.getGraphics());
		int[] below = new int[60 * 20];
		image.getRGB(below, 0, 60, 10, 14, 60, 20);
		for (int pixel : below)
			assertEquals("the text stays in its box", 0xFFFFFFFF, pixel);
	}

	@Test
	public void heroWalksStopsAtWallsAndCratesAndAttacks() {
		GameScreen game = Host.play();
		GameLevel board = game.gameLevel;
		// The hero starts at x 18, and the crate stops him before x 120; walking up, the wall rows
		// stop him above y 200.
		Host.hold('6', 1200);
		int x = Host.getInt(board, "jackX");
		assertTrue(x > 18 && x < 120);
		Host.hold('6', 300);
		assertEquals("the crate blocks", x, Host.getInt(board, "jackX"));
		Host.hold('2', 3000);
		int y = Host.getInt(board, "jackY");
		assertTrue(y < 200);
		Host.hold('2', 300);
		assertEquals("the wall rows block", y, Host.getInt(board, "jackY"));
		Host.hold('8', 300);
		assertTrue(Host.getInt(board, "jackY") > y);
		Host.hold('4', 300);
		assertTrue(Host.getInt(board, "jackX") < x);

		// keyPressed and keyReleased are called directly so the state can be checked while the key
		// is down; 1 jumps facing left and 3 jumps facing right.
		game.keyPressed('5');
		assertTrue(board.attacking);
		game.keyReleased('5');
		Host.waitFor("the combo's end", () -> !board.attacking);
		game.keyPressed('1');
		assertTrue(board.jumping);
		assertFalse((Boolean) Host.get(board, "facingRight"));
		game.keyReleased('1');
		Host.waitFor("the landing", () -> !board.jumping);
		game.keyPressed('3');
		assertTrue(board.jumping);
		assertTrue((Boolean) Host.get(board, "facingRight"));
		game.keyReleased('3');
		Host.waitFor("the landing", () -> !board.jumping);

		// The kick is refused at meter 5 and allowed at 6.
		board.meter = 5;
		Host.press('0');
		assertFalse("no sacrificial kick at health 5", board.kicking);
		board.meter = 6;
		game.keyPressed('0');
		assertTrue(board.kicking);
		game.keyReleased('0');
		Host.waitFor("the kick's end", () -> !board.kicking && game.inputMode == 1);
		Host.quit();
	}

	@Test
	public void waveHoldsTheCameraAndFightsBack() {
		GameScreen game = Host.play();
		GameLevel board = game.gameLevel;
		TileMap level = (TileMap) Host.get(board, "level");
		Host.walkRight(() -> (Boolean) Host.get(board, "scrolling"));
		int offsetX = level.offsetX;
		assertTrue(offsetX < 0);
		Host.hold('6', 1000);
		assertEquals("the camera holds in a wave", offsetX, level.offsetX);
		Host.fight(() -> board.bonusActive);
		Host.waitFor("an enemy's blow", 60000, () -> board.meter < 33);
		// scrollMin is read after the first call. From one pixel short, two more calls must land
		// the pan exactly on it and clear scrollBack.
		synchronized (game) {		// the camera's pan back after a wave, from a pixel short of its end
			Host.set(board, "scrollBack", true);
			board.scrollToStart();
			int end = Host.getInt(board, "scrollMin");
			level.offsetX = end + 1;
			Host.set(board, "scrollBack", true);
			board.scrollToStart();
			board.scrollToStart();
			assertEquals("the pan stops at its end", end, level.offsetX);
			assertFalse((Boolean) Host.get(board, "scrollBack"));
		}
		Host.quit();
	}

	@Test
	public void brokenCrateDropsHealthOrPoints() {
		GameScreen game = Host.play();
		GameLevel board = game.gameLevel;
		Host.hold('6', 1200);
		boolean[] item = (boolean[]) Host.get(board, "itemActive");
		Host.waitFor("the crate to break", () -> {
			Host.press('5');
			return ((boolean[]) Host.get(board, "platformHit"))[0];
		});
		Host.waitFor("the item", () -> item[0]);
		board.meter = 10;
		// A step up and a walk right pick up the item: either its health takes the meter from 10
		// to 20, or its points bring the score to 200.
		Host.hold('2', 100);
		Host.hold('6', 600);
		assertFalse(item[0]);
		assertTrue(board.meter == 20 || board.score == 200);
		synchronized (game) {		// neither a tick nor a paint meanwhile
			boolean[] crate = (boolean[]) Host.get(board, "platformActive");
			Host.set(board, "platformCount", (byte) 20);
			java.util.Arrays.fill(crate, true);
			java.util.Arrays.fill(item, true);
			board.sortDrawables();
			// 1 hero, 20 crates and 20 items make 41 drawables. The counts are then put back to
			// one idle crate and no items, so play can go on.
			assertEquals("the hero, 20 crates and 20 items are drawn", 41, Host.getInt(board, "drawCount"));
			Host.set(board, "platformCount", (byte) 1);
			java.util.Arrays.fill(crate, false);
			java.util.Arrays.fill(item, false);
		}
		Host.quit();
	}
}
