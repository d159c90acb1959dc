/*
 * Stand-in for the phone's com.nokia.mid.ui.DeviceControl (not served with the emulator).
 * The backlight is a device: here it only keeps the last level that was asked for.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lightLevel = -1;

    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
