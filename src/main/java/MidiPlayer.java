/**
 * Plays looping MIDI music from bundled resources through the MIDP media API. loadTracks has to
 * run first, filling eight slots from /snd/0.mid to /snd/7.mid. setNextTrack records a wanted
 * slot, and selectPendingTrack stops current playback and moves that slot into trackIndex.
 * playTrack then builds a player from that slot's bytes and starts it. A trackIndex of -1 means
 * nothing is pending, so later playTrack calls do nothing until another selection.
 */
public final class MidiPlayer {
    private javax.microedition.media.Player player = null;
    private byte[][] songs;
    private int nextTrack = 0;
    private GameCanvas host = null;
    /**
     * Holds -1 or a slot number waiting to be played; playTrack only acts when it is not -1.
     */
    private int trackIndex = -1;

    public MidiPlayer(GameCanvas host) {
        this.host = host;
    }

    public final void selectPendingTrack() {
        System.out.println("C");

        stop();
        trackIndex = nextTrack;
    }

    /**
     * Only works while a player exists; the level is not stored, so the next playTrack starts at
     * its fixed 50 again.
     */
    public final void setVolume(int v) {
        System.out.println("B");
        if (player != null) {
            javax.microedition.media.control.VolumeControl vc =
                (javax.microedition.media.control.VolumeControl) player.getControl("VolumeControl");


            vc.setLevel(v);
        }
    }

    public final void playTrack() {
        // Music switched off on the host: drop any pending track
        if (host.soundOff) trackIndex = -1;
        if (trackIndex != -1) {
            try {
                System.out.println("A");
                if (player != null) {
                    player.stop();
                    player.deallocate();
                }

                player = javax.microedition.media.Manager.createPlayer(new java.io.ByteArrayInputStream(songs[trackIndex]),
                                                                       "audio/midi");


                player.realize();
                javax.microedition.media.control.VolumeControl vc =
                    (javax.microedition.media.control.VolumeControl) player.getControl("VolumeControl");


                vc.setLevel(50);
                // A loop count of -1 repeats the track until stop is called.
                player.setLoopCount(-1);
                player.start();
                // Clearing the pending index keeps repeated playTrack calls from restarting the
                // track that is already playing.
                trackIndex = -1;

            } catch (javax.microedition.media.MediaException | java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final void stop() {
        try {
            if (player != null) {
                System.out.println("D");
                player.stop();
                player.deallocate();
                player.close();
                // Nulling the player lets setVolume and playTrack tell that nothing is loaded.
                player = null;
            }
        } catch (javax.microedition.media.MediaException e) {
            e.printStackTrace();
        }
    }

    public final void setNextTrack(int n) {
        System.out.println("E");

        nextTrack = n;
    }

    public final void loadTracks() {
        try {
            songs = new byte[8][];
            for (int cont = 0; cont < 8; cont++) {
                byte[] data = readResource("/snd/" + cont + ".mid");
                // A resource that fails to load leaves its slot null.
                if (data != null) songs[cont] = data;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    private byte[] readResource(String path) {
        byte[] musicData = null;
        try {
            java.io.InputStream input = getClass().getResourceAsStream(path);
            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
            int data;
            while ((data = input.read()) >= 0)
                baos.write(data);
            input.close();

            musicData = baos.toByteArray();
        } catch (Exception e) {}
        return musicData;
    }
}
