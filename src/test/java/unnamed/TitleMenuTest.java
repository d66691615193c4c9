package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start and the title menu's pages, through DXMIDlet in the headless host. */
public class TitleMenuTest {

	/**
	 * Only moves the cursor; callers confirm with 5 or another key.
	 */
	private static GameScreen select(int index) {
		GameScreen game = Host.title();
		while (TitleScreen.selected != index)
			Host.press('8');
		return game;
	}

	@Test
	public void startPassesSplashAndLoadingToTitle() {
		GameScreen game = Host.title();
		assertFalse(game.stageScene == null);
		assertTrue(game.loadingScreen.loaded);
		assertNotNull(game.titleScreen.menuSprite);
		// Six entries, which is why moving up from 0 wraps to 5.
		assertEquals(6, game.titleScreen.menuSprite.count);
	}

	@Test
	public void menuMovesAndWraps() {
		select(0);
		Host.press('2');
		assertEquals(5, TitleScreen.selected);
		Host.press('8');
		assertEquals(0, TitleScreen.selected);
		Host.press('8');
		assertEquals(1, TitleScreen.selected);
		Host.press('2');
		assertEquals(0, TitleScreen.selected);
	}

	/** Opens the text page at the menu index with 5, reads it, and brings the title back with the right soft key. */
	private static void openPage(int index, TextLabel page, Runnable read) {
		GameScreen game = select(index);
		Host.press('5');
		assertTrue(page.visible);
		assertFalse(game.titleScreen.visible);
		read.run();
		Host.press(-7);
		Host.waitFor("the title back", () -> game.titleScreen.visible);
		assertFalse(page.visible);
	}

	@Test
	public void helpScrollsAndReturns() {
		HelpScreen help = Host.title().helpScreen;
		openPage(3, help, () -> {
			// In the host's 12-pixel font the help fits one page; twice the text needs scrolling.
			help.setText(HelpScreen.helpText + "\n" + HelpScreen.helpText);
			// Holding 8 scrolls down; the shorter hold on 2 scrolls back only part of the way.
			Host.hold('8', 300);
			int scrolled = help.scrollY;
			assertTrue(scrolled > 0);
			Host.hold('2', 120);
			assertTrue(help.scrollY < scrolled);
		});
	}

	@Test
	public void aboutOpensAndReturns() {
		AboutPanel about = Host.title().aboutPanel;
		openPage(4, about, () -> {
			Host.hold('8', 200);
			// The about text fits one page, so holding 8 leaves it unscrolled.
			assertEquals(0, about.scrollY);
		});
	}

	/** Opens the on/off choice and moves its cursor to the option: 0 on, 1 off. */
	private static GameScreen chooseSound(int option) {
		GameScreen game = select(2);
		Host.press('5');
		assertTrue(game.soundMenu.visible);
		// SoundMenu.selection is static, so it can carry a previous visit's choice.
		while (SoundMenu.selection != option)
			Host.press('8');
		return game;
	}

	@Test
	public void soundIsSetOrLeft() {
		GameScreen game = chooseSound(1);
		Host.press('5');
		assertFalse(game.soundMenu.visible);
		assertTrue(game.titleScreen.visible);
		assertFalse(game.soundOn);

		chooseSound(0);
		// The right soft key leaves without applying the highlighted option, so sound stays off.
		Host.press(-7);
		assertFalse(game.soundMenu.visible);
		assertTrue(game.titleScreen.visible);
		assertFalse(game.soundOn);

		chooseSound(0);
		Host.press('5');
		assertTrue(game.soundOn);
	}
}
