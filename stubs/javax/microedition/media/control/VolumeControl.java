/* Stand-in for the handset's media player (MMAPI), ahead of MicroEmulator's own on the class path: it plays no sound. */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control {
	/** sets the level, kept within 0 to 100, and returns the level set */
	int setLevel(int level);
}
