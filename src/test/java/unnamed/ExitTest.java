package unnamed;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

import game.DXMIDlet;

/** Exit from the title menu, in a host of its own: it ends the MIDlet. */
public class ExitTest {

	@Test
	public void exitDestroysTheMidlet() {
		Host.title();
		assertSame(Host.midlet, MIDletBridge.getCurrentMIDlet());
		// Row 5 is Exit, which calls destroyApp and then notifyDestroyed.
		while (TitleScreen.selected != 5)
			Host.press('8');
		Host.press('5');
		// Once destroyed, the emulator's current MIDlet is no longer a DXMIDlet.
		Host.waitFor("another MIDlet", () -> !(MIDletBridge.getCurrentMIDlet() instanceof DXMIDlet));
	}
}
