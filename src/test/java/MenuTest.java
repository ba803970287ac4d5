/*
 * Starts a new game at message 10 and checks the court record, the pause menu, saving and
 * continuing, and hiding the canvas. The tests run in name order in one session, and the first
 * three return the script to state 50 for the next.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The court record, the pause menu, save and continue, interruption; run in order in one session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Handset {

	@BeforeClass
	public static void startCase() throws Exception {
		start();
		press(SELECT);
		press(RIGHT_SOFT);
		waitForField("currentMessage", 10);
		waitForField("nextState", 50);
	}

	@Test
	public void a_courtRecordMovesBetweenUnlockedEntriesSwitchesTabsAndPages() throws Exception {
		// RIGHT_SOFT opens the record in state 80 with the cursor on evidence entry 5.
		press(RIGHT_SOFT);
		assertEquals(80, get("nextState"));
		assertEquals(5, get("focusedOption"));
		// From the header, RIGHT switches to profiles (entry 0); DOWN enters the list where RIGHT
		// gives 1; UP and LEFT return to evidence at 5.
		press(RIGHT);
		assertEquals("the header switches to profiles", 0, get("focusedOption"));
		press(DOWN);
		press(RIGHT);
		assertEquals(1, get("focusedOption"));
		press(UP);
		press(LEFT);
		assertEquals("back to evidence", 5, get("focusedOption"));
		press(DOWN);
		press(RIGHT);
		assertEquals(6, get("focusedOption"));
		// At message 10 only entries 5 and 6 are unlocked, so RIGHT from 6 wraps back to 5.
		press(RIGHT);
		assertEquals("only 5 and 6 are unlocked", 5, get("focusedOption"));
		press(RIGHT_SOFT);
		assertEquals(-1, get("focusedOption"));
		waitForField("nextState", 50);

		selectUntil(20);
		waitForField("nextState", 50);
		press(RIGHT_SOFT);
		press(RIGHT);
		press(RIGHT);
		assertEquals(7, get("focusedOption"));
		assertTrue("the long description stays drawn", descriptionPixels() > 0);
		// LEFT_SOFT turns the long description's page: savedScroll rises above 0, and a second
		// press returns it to 0.
		press(LEFT_SOFT);
		assertTrue("the next page", (Integer) get("savedScroll") > 0);
		assertTrue(descriptionPixels() > 0);
		press(LEFT_SOFT);
		assertEquals("back to the first page", 0, get("savedScroll"));
		press(RIGHT_SOFT);
		waitForField("nextState", 50);
	}

	/**
	 * Sorts after the test above (M before T) and locks entries 0 to 4 through the shared array;
	 * the empty profiles tab still gets focus 0, and moving leaves it there.
	 */
	@Test
	public void a_courtRecordTabWithNoUnlockedEntriesKeepsItsCursor() throws Exception {
		byte[] flags = (byte[]) get("unlockedFlags");
		byte[] kept = flags.clone();
		java.util.Arrays.fill(flags, 0, 5, (byte) 0);
		press(RIGHT_SOFT);
		press(UP);
		press(RIGHT);
		assertEquals("the empty profiles tab", 0, get("focusedOption"));
		press(DOWN);
		press(LEFT);
		press(RIGHT);
		assertEquals(0, get("focusedOption"));
		press(RIGHT_SOFT);
		waitForField("nextState", 50);
		System.arraycopy(kept, 0, flags, 0, kept.length);
	}

	/** white pixels under the entry's name, where its description is drawn */
	private static int descriptionPixels() throws Exception {
		Thread.sleep(200);
		// A strip 208 pixels wide, the screen width given to start, and 60 rows from y=120: 12480
		// pixels, alpha ignored.
		int[] rgb = new int[208 * 60];
		((Image) get("backBuffer")).getRGB(rgb, 0, 208, 0, 120, 208, 60);
		int white = 0;
		for (int pixel : rgb) {
			white += (pixel & 0xffffff) == 0xffffff ? 1 : 0;
		}
		return white;
	}

	@Test
	public void b_pauseMenuSwitchesSoundAndVibrationAndNoGoesBack() throws Exception {
		// LEFT_SOFT opens the pause menu (state 60); its first item toggles sound and the second
		// vibration.
		press(LEFT_SOFT);
		assertEquals(60, get("nextState"));
		boolean soundOff = (Boolean) get("soundOff");
		press(SELECT);
		assertEquals(!soundOff, get("soundOff"));
		press(SELECT);
		press(DOWN);
		boolean vibrateOff = (Boolean) get("vibrateOff");
		press(SELECT);
		assertEquals(!vibrateOff, get("vibrateOff"));
		// The third item asks about saving (state 2), where DOWN then SELECT answers No; the
		// fourth asks about the title (state 3), where SELECT alone answers No.
		press(DOWN);
		press(SELECT);
		assertEquals(2, get("nextState"));
		press(DOWN);
		press(SELECT);
		assertEquals("No on the save question", 60, get("nextState"));
		assertEquals(true, get("noSaveData"));
		press(DOWN);
		press(SELECT);
		assertEquals(3, get("nextState"));
		press(SELECT);
		assertEquals("No on the return-to-title question", 60, get("nextState"));
		press(LEFT_SOFT);
		waitForField("nextState", 50);
	}

	@Test
	public void c_saveThenContinuePutsTheCaseBack() throws Exception {
		// Loses a life first, leaving 4, so Continue must restore a value a new game would not
		// have.
		selectUntil(30);
		waitForField("nextState", 30);
		press(KEY_3);
		press(SELECT);
		selectUntil(30);
		waitForField("nextState", 30);
		press(LEFT_SOFT);
		press(UP);
		press(UP);
		press(SELECT);
		press(SELECT);
		assertEquals("saved", 100, get("nextState"));
		press(SELECT);
		press(DOWN);
		press(SELECT);
		press(SELECT);
		assertEquals("Yes on return-to-title", 1, get("gameState"));

		// Title item 1 is Continue: it resumes at message 30 with the saved lives, unlocked
		// entries and background.
		moveTo(1);
		assertEquals(1, get("menuIndex"));
		press(SELECT);
		waitForField("nextState", 30);
		assertEquals(30, get("currentMessage"));
		assertEquals(4, get("lifeCount"));
		assertArrayEquals(new byte[] { 1, 1, 1, 1, 0, 1, 1, 1, 1, 0 }, (byte[]) get("unlockedFlags"));
		assertEquals(1, get("backgroundIndex"));
	}

	@Test
	public void d_hidingTheCanvasStopsTheMusicAndShowingItResumes() throws Exception {
		assertEquals(Player.STARTED, ((Player) sound("midiPlayer")).getState());
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// Showing another screen hides the canvas, which sets pausedFlag and drops the MIDI
		// player; showing the canvas again restarts it.
		display.setCurrent(new Form("call"));
		waitForField("pausedFlag", 1);
		assertNull(sound("midiPlayer"));
		display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
		waitForField("pausedFlag", 0);
		assertEquals(Player.STARTED, ((Player) sound("midiPlayer")).getState());
	}
}
