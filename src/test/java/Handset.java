import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the phoenix MIDlet in headless MicroEmulator and reaches into its GameCanvas (loaded by the MIDlet's class loader). */
public class Handset {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_1 = 49, KEY_3 = 51;

	/** "field=value" pairs seen by the sampler */
	public static final Set<String> seen = Collections.synchronizedSet(new HashSet<String>());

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

	public static Object sound(String name) throws Exception {
		Object player = get("soundPlayer");
		Field field = player.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(player);
	}

	/** records the values the named fields of the canvas (of its SoundPlayer: "sound.name"; a player: its state) take, every millisecond, until the JVM ends */
	public static void sample(final String... names) {
		Thread sampler = new Thread() {
			public void run() {
				while (true) {
					try {
						for (String name : names) {
							Object value = name.startsWith("sound.") ? sound(name.substring(6)) : get(name);
							seen.add(name + "=" + (value instanceof Player ? ((Player) value).getState() : value));
						}
						Thread.sleep(1);
					} catch (Exception e) {
						return;
					}
				}
			}
		};
		sampler.setDaemon(true);
		sampler.start();
	}

	/** presses right on the title menu until the item is selected */
	public static void moveTo(int item) throws Exception {
		while (!Integer.valueOf(item).equals(get("menuIndex"))) {
			press(RIGHT);
		}
	}

	/** presses select until the script reaches the message */
	public static void selectUntil(int message) throws Exception {
		selectUntil("currentMessage", message);
	}

	public static void selectUntil(String name, int value) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!Integer.valueOf(value).equals(get(name))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(name + " " + value + " not reached, at message " + get("currentMessage") + ", state " + get("nextState"));
			}
			press(SELECT);
		}
	}

	public static void waitForField(final String name, final Object value) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return value.equals(get(name));
			}

			public String toString() {
				try {
					return name + " " + value + ", at message " + get("currentMessage") + ", state " + get("nextState") + ", " + name + " " + get(name);
				} catch (Exception e) {
					return name;
				}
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
