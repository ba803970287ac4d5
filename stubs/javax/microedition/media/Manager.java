/* Stand-in for the handset's media player (MMAPI), ahead of MicroEmulator's own on the class path: it plays no sound. */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

public final class Manager {

	/** reads the whole stream and returns an unrealized player for it */
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (stream == null) {
			throw new IllegalArgumentException("stream is null");
		}
		if (!"audio/midi".equals(type) && !"audio/mpeg".equals(type) && !"audio/x-wav".equals(type)) {
			throw new MediaException("unsupported content type: " + type);
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = stream.read(buffer)) > 0;) {
			data.write(buffer, 0, n);
		}
		return new SilentPlayer(data.toByteArray());
	}

	/** keeps a player's state, loop count and volume level as MMAPI defines them */
	static final class SilentPlayer implements Player, VolumeControl {
		final byte[] content;
		int state = UNREALIZED;
		int loopCount = 1;
		int level = 100;

		SilentPlayer(byte[] content) {
			this.content = content;
		}

		private void checkOpen() {
			if (state == CLOSED) {
				throw new IllegalStateException("player is closed");
			}
		}

		public void realize() {
			checkOpen();
			if (state == UNREALIZED) {
				state = REALIZED;
			}
		}

		/**
		 * Stays STARTED until stop, deallocate or close and never uses loopCount, whereas a real
		 * MMAPI player returns to PREFETCHED when its loops end.
		 */
		public void start() {
			checkOpen();
			state = STARTED;
		}

		public void stop() {
			checkOpen();
			if (state == STARTED) {
				state = PREFETCHED;
			}
		}

		public void deallocate() {
			checkOpen();
			if (state != UNREALIZED) {
				state = REALIZED;
			}
		}

		public void close() {
			state = CLOSED;
		}

		public void setLoopCount(int count) {
			checkOpen();
			if (state == STARTED) {
				throw new IllegalStateException("player is started");
			}
			if (count == 0) {
				throw new IllegalArgumentException("loop count 0");
			}
			loopCount = count;
		}

		public int getState() {
			return state;
		}

		public Control getControl(String controlType) {
			checkOpen();
			if (state == UNREALIZED) {
				throw new IllegalStateException("player is unrealized");
			}
			// A null type gives null here, whereas MMAPI throws IllegalArgumentException.
			return "VolumeControl".equals(controlType) || "javax.microedition.media.control.VolumeControl".equals(controlType) ? this : null;
		}

		public int setLevel(int level) {
			this.level = Math.max(0, Math.min(100, level));
			return this.level;
		}
	}
}
