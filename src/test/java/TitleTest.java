/*
 * Checks the title after start: loaded strings, script blocks and images, the six-item menu that
 * wraps both ways, its sound and vibration switches, and the help and about pages.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start to the title, the title menu's switches, help and about. */
public class TitleTest extends Handset {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
	}

	@Test
	public void startLoadsEverythingAndShowsTheTitle() throws Exception {
		assertEquals(1, get("gameState"));
		assertEquals("Loading...", ((String[]) get("strings"))[8]);
		for (byte[] block : (byte[][]) get("scriptData")) {
			assertNotNull(block);
		}
		for (Image image : (Image[]) get("images")) {
			assertNotNull(image);
		}
		assertEquals(184, ((Image[]) get("images"))[50].getWidth());
	}

	@Test
	public void titleMenuCyclesAndSwitchesSoundAndVibration() throws Exception {
		// The tests have no fixed order, so each first moves to a known item; moveTo only presses
		// RIGHT and relies on the wrap.
		moveTo(0);
		press(LEFT);
		assertEquals(5, get("menuIndex"));
		press(RIGHT);
		assertEquals(0, get("menuIndex"));
		press(RIGHT);
		press(SELECT);
		assertEquals("Continue without a save does nothing", 1, get("gameState"));
		assertEquals(true, get("noSaveData"));
		press(RIGHT);
		boolean soundOff = (Boolean) get("soundOff");
		press(SELECT);
		assertEquals(!soundOff, get("soundOff"));
		// On the sound item UP and DOWN toggle it too, each reversing the last state.
		press(UP);
		assertEquals(soundOff, get("soundOff"));
		press(DOWN);
		assertEquals(!soundOff, get("soundOff"));
		press(RIGHT);
		boolean vibrateOff = (Boolean) get("vibrateOff");
		press(SELECT);
		assertEquals(!vibrateOff, get("vibrateOff"));
	}

	@Test
	public void helpAndAboutScrollAndGoBack() throws Exception {
		// Items 4 and 5 open the scrolling page (state 12); one SELECT scrolls by 1 and RIGHT_SOFT
		// returns to the title.
		for (int item = 4; item <= 5; item++) {
			moveTo(item);
			press(SELECT);
			assertEquals(12, get("gameState"));
			press(SELECT);
			assertEquals(1, get("creditsScroll"));
			press(RIGHT_SOFT);
			assertEquals(1, get("gameState"));
		}
	}
}
