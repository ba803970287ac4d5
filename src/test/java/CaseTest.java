/*
 * Plays one case from the title to the ending by simulated key presses, one test per stage. The
 * tests share one emulator session and run in name order, each starting where the last left the
 * script, so none can run alone. A sampler started first records every value the listed canvas
 * fields pass through, so the last test can check brief states afterwards.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The winning path through the case, its steps run in order in one session. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CaseTest extends Handset {

	@BeforeClass
	public static void startGame() throws Exception {
		start();
		// Values such as nextState=130 last only moments, so they are gathered into seen here
		// rather than read when asserted.
		sample("gameState", "nextState", "sound.trackIndex", "textColorIndex", "backgroundIndex", "itemId", "effectMode", "showLives");
	}

	@Test
	public void a_newGameRunsTheOpeningStagesWithTheirMusicThenMessage10() throws Exception {
		press(SELECT);
		waitForField("currentMessage", 10);
		// Each opening track plays only for a while, so the sampled set, not the current
		// trackIndex, shows that tracks 5, 6 and 7 all played.
		assertTrue(seen.toString(), seen.containsAll(java.util.Arrays.asList("sound.trackIndex=5", "sound.trackIndex=6", "sound.trackIndex=7")));
		assertEquals(true, get("openingDone"));
	}

	@Test
	public void b_dialogueTypesWaitsColoursAndFillsTheBox() throws Exception {
		waitForField("nextState", 50);
		int typed = (Integer) get("textCharIndex");
		assertTrue("the line was typed to its wait", typed > 40);
		press(SELECT);
		waitForField("nextState", 50);
		assertEquals("%c(2) in the text", 2, get("textColorIndex"));
		assertEquals("%B(8) plays track 0", 0, sound("trackIndex"));
		press(SELECT);
		waitForField("nextState", 70);
		press(SELECT);
		waitForField("nextState", 50);
		assertEquals(10, get("currentMessage"));
	}

	@Test
	public void c_crossExaminationMovesPressesAndPresents() throws Exception {
		selectUntil(30);
		waitForField("nextState", 30);
		press(RIGHT);
		waitForField("currentMessage", 40);
		waitForField("nextState", 30);
		press(LEFT);
		waitForField("currentMessage", 30);
		waitForField("nextState", 30);
		press(KEY_1);
		waitForField("currentMessage", 50);
		assertTrue("Hold it!", seen.contains("nextState=130"));
		selectUntil(30);
		waitForField("nextState", 30);
		// KEY_3 opens the record and SELECT presents the entry under the cursor, which is wrong
		// here: message 9999 follows and lives fall from 5 to 4.
		press(KEY_3);
		press(SELECT);
		waitForField("currentMessage", 9999);
		assertEquals("a wrong present costs a life", 4, get("lifeCount"));
		selectUntil(30);
		waitForField("nextState", 30);
		press(KEY_3);
		// get returns the canvas's own array, so clearing entries 5 to 9 locks them in the game;
		// copying back into the same array unlocks them again.
		byte[] flags = (byte[]) get("unlockedFlags");
		byte[] kept = flags.clone();
		java.util.Arrays.fill(flags, 5, 10, (byte) 0);
		press(LEFT);
		assertEquals("no evidence to move to", 5, get("cursorIndex"));
		System.arraycopy(kept, 0, flags, 0, kept.length);
		// From entry 5, three RIGHTs reach the entry that answers this statement, giving message
		// 60 with no life lost.
		press(RIGHT);
		press(RIGHT);
		press(RIGHT);
		press(SELECT);
		waitForField("currentMessage", 60);
		assertEquals(4, get("lifeCount"));
	}

	@Test
	public void d_eachAnswerOfTheChoiceLeadsToItsMessage() throws Exception {
		// targets[answer] is the message each answer leads to; answer 2 takes two DOWNs to message
		// 90, and the last pass, answer 1, ends on 70.
		int[] targets = { 80, 70, 90 };
		for (int answer : new int[] { 2, 0, 1 }) {
			selectUntil(100);
			waitForField("nextState", 50);
			press(SELECT);
			waitForField("nextState", 20);
			for (int k = 0; k < answer; k++) {
				press(DOWN);
			}
			press(SELECT);
			waitForField("currentMessage", targets[answer]);
		}
	}

	@Test
	public void e_presentInDialogueLetsAWrongEntryGoOnAndTheRightOneLeadsOn() throws Exception {
		waitForField("nextState", 50);
		press(SELECT);
		waitForField("nextState", 40);
		// A wrong present in dialogue lets the text go on to message 70 and, unlike in
		// cross-examination, costs no life.
		press(SELECT);
		waitForField("nextState", 50);
		assertEquals("the text went on", 70, get("currentMessage"));
		assertEquals(4, get("lifeCount"));
		press(SELECT);
		waitForField("textIndex", 4);
		waitForField("nextState", 50);
		press(SELECT);
		waitForField("nextState", 40);
		press(RIGHT);
		press(SELECT);
		waitForField("currentMessage", 110);
	}

	@Test
	public void f_theEndingPagesLeadToTheTitle() throws Exception {
		selectUntil("gameState", 1);
		assertTrue("the ending pages waited for a key", seen.contains("gameState=8"));
	}

	@Test
	public void g_sceneEffectsRanOnTheWay() throws Exception {
		// This runs last by name, so these checks cover the whole case.
		for (String value : new String[] { "nextState=120", "nextState=130", "nextState=150", "nextState=160", "nextState=170", "nextState=180",
				"nextState=90", "backgroundIndex=9999", "itemId=6", "effectMode=1", "effectMode=2", "showLives=true" }) {
			assertTrue(value, seen.contains(value));
		}
	}
}
