import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The right soft key on the title shows the notice, then the MIDlet ends. */
public class ExitTest extends Handset {

	@Test
	public void rightSoftKeyOnTheTitleEndsTheMidlet() throws Exception {
		start();
		final Object midlet = MIDletBridge.getCurrentMIDlet();
		press(RIGHT_SOFT);
		waitForField("gameState", 11);
		waitUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		}, 10000);
	}
}
