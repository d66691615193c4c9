package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import game.DXMIDlet;

/** Starts game.DXMIDlet in MicroEmulator's headless host, once a JVM, and plays it by keys. */
final class Host {
	/**
	 * These are static, so one emulator and one game serve every test in the JVM.
	 */
	static DXMIDlet midlet;
	static GameScreen game;

	/** The game at its title menu, with no page open over it. */
	static synchronized GameScreen title() {
		if (game == null) {
			// The system class loader makes the game's classes the same as the test's, so the cast
			// to DXMIDlet works and statics such as TitleScreen.selected are shared.
			Headless.main(new String[] {"--usesystemclassloader", "game.DXMIDlet"});
			waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof DXMIDlet);
			midlet = (DXMIDlet) MIDletBridge.getCurrentMIDlet();
			game = (GameScreen) midlet.core;
		} else if (game.state == 4 && game.playState == 1) {
			quit();		// after a test that failed in play
		}
		waitFor("the title menu", () -> game.state == 3 && game.titleScreen.visible);
		return game;
	}

	/** New game from the title, through the story, the loading, the curtain and the dialogue, to play. */
	static GameScreen play() {
		title();
		while (TitleScreen.selected != 0)
			press('8');
		// The first 5 starts the new game and the second skips the story.
		press('5');
		press('5');
		toPlay();
		return game;
	}

	/** Answers the curtain and the dialogue with 5 until play goes on. */
	static void toPlay() {
		waitFor("play", 60000, () -> {
			// Scene state 5 is the dialogue, and each 5 moves it on.
			if (game.playState == 3 && game.stageScene.state == 5)
				press('5');
			return game.playState == 1 && game.inputMode == 1;
		});
	}

	/** Back to the title from play, by the pause menu. */
	static void quit() {
		// -6 opens the pause menu; its row 3 leads back to the title.
		press(-6);
		while (game.pauseMenu.cursor != 3)
			press('8');
		press('5');
		title();
	}

	/** Marks the part's waves as fought, so that walking right reaches the part's end. */
	static void skipWaves() {
		set(game.gameLevel, "stage", get(game.gameLevel, "stageCount"));
	}

	/** Walks right, on the floor's upper half, until the wave or the part's end comes. */
	static void walkRight(BooleanSupplier until) {
		hold('2', 400);
		waitFor("the walk's end", 60000, () -> {
			hold('6', 100);
			return until.getAsBoolean();
		});
	}

	/** Faces the first living enemy and attacks, until the condition holds. */
	static void fight(BooleanSupplier until) {
		GameLevel board = game.gameLevel;
		waitFor("the fight's end", 120000, () -> {
			short[] enemyX = (short[]) get(board, "enemyX");
			boolean[] alive = (boolean[]) get(board, "enemyAlive");
			for (int i = 0; i < alive.length; i++) {
				if (alive[i]) {
					// Steps left ('4') when the enemy is left of the hero, otherwise right ('6').
					hold(enemyX[i] < getInt(board, "jackX") ? '4' : '6', 60);
					break;
				}
			}
			// The condition is checked before the attack, so that no 5 lands on the page that
			// follows.
			if (until.getAsBoolean())
				return true;
			press('5');
			return until.getAsBoolean();
		});
	}

	static void waitFor(String what, BooleanSupplier done) {
		waitFor(what, 20000, done);
	}

	static void waitFor(String what, int millis, BooleanSupplier done) {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	/** A tap, long enough for the pages that read the keys as they paint (every 50 ms). */
	static void press(int key) {
		// 120 ms is longer than the 50 ms between paints, so a page that reads the keys as it
		// paints sees the key at least twice.
		hold(key, 120);
	}

	/** Holds a key down for a while, as the game polls held keys on its timer. */
	static void hold(int key, int millis) {
		game.keyPressed(key);
		sleep(millis);
		game.keyReleased(key);
		// The 30 ms gap after the release lets the next press register as a new one.
		sleep(30);
	}

	static void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Reads a field the game keeps private. */
	static Object get(Object owner, String name) {
		try {
			// getDeclaredField finds only fields declared on the object's own class, not inherited
			// ones.
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static int getInt(Object owner, String name) {
		return ((Number) get(owner, name)).intValue();
	}
}
