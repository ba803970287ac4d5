/* Stand-in for the handset's media player (MMAPI), ahead of MicroEmulator's own on the class path: it plays no sound. */
package javax.microedition.media;

public interface Controllable {
	Control getControl(String controlType);
}
