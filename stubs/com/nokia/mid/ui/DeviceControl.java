/*
 * Stand-in for the handset's Nokia UI API (no registry serves it): the handset's lights and
 * vibration, which the emulator does not have; the calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void setLights(int num, int level) {
    }

    public static void startVibra(int freq, long duration) {
    }
}
