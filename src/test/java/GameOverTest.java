/*
 * Presents wrong evidence at message 30 five times, checking that lives fall by one each time to
 * 0, then presses select through message 19999 to the title.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Losing the last life leads to the game-over message, then the title. */
public class GameOverTest extends Handset {

	@Test
	public void spendingAllLivesEndsInGameOverAndTheTitle() throws Exception {
		start();
		press(SELECT);
		press(RIGHT_SOFT);
		for (int life = 5; life > 0; life--) {
			selectUntil(30);
			waitForField("nextState", 30);
			press(KEY_3);
			press(SELECT);
			waitForField("currentMessage", 9999);
			assertEquals(life - 1, get("lifeCount"));
		}
		selectUntil(19999);
		selectUntil("gameState", 1);
		// Gives a leftover select time to act before the check.
		Thread.sleep(500);
		assertEquals("the select that ended the game starts no new one", 1, get("gameState"));
	}
}
