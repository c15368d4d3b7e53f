/*
 * MIDlet entry point that shows the game canvas and forwards start, pause and destroy to its
 * status() codes 1, 0 and -1.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class spider extends MIDlet { 
	UserInterface ui = new UserInterface(this);
	Display display = Display.getDisplay(this);

	public void startApp() throws MIDletStateChangeException {
		display.setCurrent(ui);
		ui.status(1);
	}

	public void pauseApp() { ui.status(0); }

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		ui.status(-1);
	}
}
