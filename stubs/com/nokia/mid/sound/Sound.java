/*
 * Stand-in for the handset's Nokia UI API (no registry serves it): the handset's tone player.
 * The emulator plays no sound: a Sound stays stopped.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_STOPPED = 1;

    public Sound(byte[] data, int type) {
    }

    public int getState() {
        return SOUND_STOPPED;
    }

    public void play(int loop) {
    }

    public void setGain(int gain) {
    }
}
