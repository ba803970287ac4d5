/*
 * Starts a game and checks that the opening plays track 5, message 30 plays track 1 and KEY_1
 * there starts the shout effect; then turns sound off in the pause menu and checks that the same
 * press starts no player.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Music follows the script's sound ids, effects play at their moments, and Sound off plays neither. */
public class SoundTest extends Handset {

	@Test
	public void musicAndEffectsPlayWithSoundOnAndNotWithSoundOff() throws Exception {
		start();
		sample("sound.effectPlayer");
		press(SELECT);
		waitUntil(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() throws Exception {
				Player midi = (Player) sound("midiPlayer");
				return midi != null && midi.getState() == Player.STARTED;
			}
		}, 10000);
		assertEquals("the opening's first track", 5, sound("trackIndex"));
		press(RIGHT_SOFT);
		selectUntil(30);
		waitForField("nextState", 30);
		assertEquals("%B(24) plays track 1", 1, sound("trackIndex"));
		press(KEY_1);
		waitForField("currentMessage", 50);
		assertTrue("the hold-it effect played", seen.contains("sound.effectPlayer=" + Player.STARTED));
		waitForField("nextState", 50);
		assertEquals("the shout ended and the scene went on", 50, get("currentMessage"));

		press(LEFT_SOFT);
		press(SELECT);
		assertEquals(true, get("soundOff"));
		assertNull(sound("midiPlayer"));
		press(LEFT_SOFT);
		selectUntil(30);
		waitForField("nextState", 30);
		// Clearing seen leaves only samples from the second press, so the set must hold the single
		// null value.
		seen.clear();
		press(KEY_1);
		waitForField("currentMessage", 50);
		assertEquals("[sound.effectPlayer=null]", seen.toString());
		assertNull(sound("midiPlayer"));
		assertNull(sound("effectPlayer"));
	}
}
