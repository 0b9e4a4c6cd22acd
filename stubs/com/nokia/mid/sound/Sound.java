/*
 * Stand-in for Nokia's UI API class com.nokia.mid.sound.Sound, which no registry serves. It keeps
 * the sound's data and format. A WAV is handed on to the host's javax.microedition.media player;
 * a tone sequence, which no served package sounds, stays silent. Only the members that
 * AdventureCanvas calls are here.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 2;

    private final byte[] data;
    private final int format;
    private Player player;

    public Sound(byte[] data, int format) {
        this.data = data;
        this.format = format;
    }

    /**
     * Plays the sound loop times; 0 repeats it until stop is called.
     */
    public void play(int loop) {
        if (format != FORMAT_WAV) {
            return;
        }
        try {
            if (player == null) {
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            }
            player.setLoopCount(loop == 0 ? -1 : loop);
            player.start();
        } catch (Exception ignored) {
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception ignored) {
            }
        }
    }
}
