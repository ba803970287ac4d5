/* Stand-in for the handset's media player (MMAPI), ahead of MicroEmulator's own on the class path: it plays no sound. */
package javax.microedition.media;

public interface Player extends Controllable {
	int UNREALIZED = 100;
	int REALIZED = 200;
	int PREFETCHED = 300;
	int STARTED = 400;
	int CLOSED = 0;

	void realize() throws MediaException;

	void start() throws MediaException;

	void stop() throws MediaException;

	void deallocate();

	void close();

	void setLoopCount(int count);

	int getState();
}
