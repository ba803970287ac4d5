/*
 * Plays looping background MIDI music and MP3 sound effects through the MIDP media API. loadTracks
 * reads up to eight MIDI resources into memory. A caller sets trackIndex and calls prepareTrack,
 * which stops playback and marks that track pending; playPendingMidi then starts it unless the
 * host's soundOff flag is set. stopAll stops, closes and clears both players.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	
	private Player midiPlayer = null;
	private Player effectPlayer = null;
	private byte[][] midiData;
	public int trackIndex = 0;
	private GameCanvas host = null;
	/**
	 * -1 means no track is waiting; it is only reset after a successful start, so a failed start
	 * leaves it set and the next call retries.
	 */
	private int pendingTrack = -1;
	
	public SoundPlayer(GameCanvas host) {
		this.host = host;
	}
	
	public final void prepareTrack(){
		stopAll();
		// Captures trackIndex now, so later changes to trackIndex do not alter the pending track.
		pendingTrack = trackIndex;
	}
	
	public final void setVolume(int v){
		// Does nothing while no track is playing, because stopAll sets midiPlayer to null.
		if (midiPlayer != null) {
			VolumeControl volumeControl = (VolumeControl) midiPlayer.getControl("VolumeControl");
			volumeControl.setLevel(v);
		}
	}
	
	public final void playPendingMidi() {
		// With sound off, the request is dropped rather than deferred, so enabling sound later
		// needs another prepareTrack.
		if (host.soundOff) pendingTrack = -1;
		if (pendingTrack != -1) {
			try {
				midiPlayer = Manager.createPlayer(new ByteArrayInputStream(midiData[pendingTrack]), "audio/midi");
				if (midiPlayer.getState() != Player.REALIZED) {
					midiPlayer.realize();
				}
				VolumeControl volumeControl = (VolumeControl) midiPlayer.getControl("VolumeControl");
				volumeControl.setLevel(75);
				if (midiPlayer.getState() != Player.STARTED) {
					// A loop count of -1 repeats the track until stopAll stops it.
					midiPlayer.setLoopCount(-1);
					midiPlayer.start();
				}
				pendingTrack = -1;
			} catch (MediaException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public final void playEffect(String name) {
		try {
			// For example, name "jump" loads "/snd/jump.mp3".
			String soundfile = "/snd/" + name + ".mp3";
			effectPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(soundfile), "audio/mpeg");
			effectPlayer.realize();
			VolumeControl volumeControl = (VolumeControl) effectPlayer.getControl("VolumeControl");
			volumeControl.setLevel(100);
			if (effectPlayer.getState() != Player.STARTED) {
				// A loop count of 1 plays the effect once.
				effectPlayer.setLoopCount(1);
 			}
			effectPlayer.start();
		} catch (MediaException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void stopAll() {
		try {
			if (midiPlayer != null) {
				midiPlayer.stop();
				midiPlayer.close();
				midiPlayer = null;
			}
			if (effectPlayer != null) {
				effectPlayer.stop();
				effectPlayer.close();
				effectPlayer = null;
			}
        } catch (MediaException e) {
        	e.printStackTrace();
		}
	}

	public final void loadTracks() {
		try {
			// Slot i holds "/snd/i.mid"; a slot stays null when its file cannot be read.
			midiData = new byte[8][];
            for (int i = 0; i < 8; i++) {
            	byte[] data = readResource("/snd/"+i+".mid");
                if (data != null) {
                	midiData[i] = data;
                }
            }
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}
	
	// Reads a whole resource into memory; returns null if it cannot be read.
	private byte[] readResource(String name) {
		byte[] data = null;
		try {
	     	InputStream is = this.getClass().getResourceAsStream(name);
	     	ByteArrayOutputStream bos = new ByteArrayOutputStream ();
	     	
            int ch;
            // Copies one byte at a time until read returns -1 at end of stream.
            while ((ch = is.read()) >= 0) {
               bos.write(ch);
            }
            is.close();

            data = bos.toByteArray();
		} catch (Exception ex) {
			// A missing resource makes getResourceAsStream return null, so the read fails and ends
			// here.
			return null;
		}
		return data;
	}

}
