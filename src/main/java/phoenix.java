/*
 * MIDlet entry point: the first startApp builds one GameCanvas, shows it and queues it on the
 * display's event thread, and exitGame ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class phoenix extends MIDlet {

	private GameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			Display.getDisplay(this).callSerially(canvas);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public final void exitGame() {
		destroyApp(true);
		notifyDestroyed();
	}
}
