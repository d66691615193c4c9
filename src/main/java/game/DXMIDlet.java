/*
 * MIDlet entry point: each start shows the game canvas on the Display, creating the GameScreen
 * only on the first start so the same game object survives pause and resume.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCore;
import unnamed.GameScreen;

public class DXMIDlet extends MIDlet {

	public Display display = null;
	public GameCore core = null;
	
	public DXMIDlet() {
	}

	public void startApp() throws MIDletStateChangeException {
		if(core == null)
			core = new GameScreen(this);
		display = Display.getDisplay(this);
		display.setCurrent(core);
	}

	public void pauseApp() {
		display = null;
	}

	public void destroyApp(boolean unconditional) {
	}
}
