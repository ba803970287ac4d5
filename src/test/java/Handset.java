import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the phoenix MIDlet in headless MicroEmulator and reaches into its GameCanvas (loaded by the MIDlet's class loader). */
public class Handset {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	public static Object canvas;

	/** starts the MIDlet once per JVM and waits for the title menu */
	public static void start() throws Exception {
		if (canvas != null) {
			return;
		}
		Headless.main(new String[] { "--resizableDevice", "208", "208", "phoenix" });
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				MIDlet midlet = MIDletBridge.getCurrentMIDlet();
				canvas = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
				return canvas != null && canvas.getClass().getName().equals("GameCanvas");
			}
		}, 20000);
		waitForField("gameState", 1);
	}

	/** holds a key for about 0.2 s, as a player does, then lets the game run some frames */
	public static void press(int keyCode) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
		Thread.sleep(200);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
		Thread.sleep(150);
	}

	public static Object get(String name) throws Exception {
		Field field = canvas.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas);
	}

	public static void set(String name, Object value) throws Exception {
		Field field = canvas.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(canvas, value);
	}

	public static void waitForField(final String name, final Object value) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return value.equals(get(name));
			}
		}, 20000);
	}

	public static void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + condition);
			}
			Thread.sleep(20);
		}
	}
}
