package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import game.DXMIDlet;

/** Starts game.DXMIDlet in MicroEmulator's headless host, once a JVM, and plays it by keys. */
final class Host {
	static DXMIDlet midlet;
	static GameScreen game;

	/** The game at its title menu, with no page open over it. */
	static synchronized GameScreen title() {
		if (game == null) {
			Headless.main(new String[] {"--usesystemclassloader", "game.DXMIDlet"});
			waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof DXMIDlet);
			midlet = (DXMIDlet) MIDletBridge.getCurrentMIDlet();
			game = (GameScreen) midlet.core;
		}
		waitFor("the title menu", () -> game.state == 3 && game.titleScreen.visible);
		return game;
	}

	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	/** A tap, long enough for the pages that read the keys as they paint (every 50 ms). */
	static void press(int key) {
		hold(key, 120);
	}

	/** Holds a key down for a while, as the game polls held keys on its timer. */
	static void hold(int key, int millis) {
		game.keyPressed(key);
		sleep(millis);
		game.keyReleased(key);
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
			Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static int getInt(Object owner, String name) {
		return ((Number) get(owner, name)).intValue();
	}
}
