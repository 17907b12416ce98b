package com.ralnerex.messenger;

import org.microemu.device.j2se.J2SEDevice;

/**
 * MicroEmulator's default device, but with a vibrator: it reports vibration support and counts
 * the vibrations the program asks for (MicroEmulator's own device has none).
 */
public class VibratingDevice extends J2SEDevice {

    private static int vibrations;

    public boolean vibrate(int duration) {
        if (duration > 0) {
            synchronized (VibratingDevice.class) {
                vibrations++;
            }
        }
        return true;
    }

    public static synchronized int getVibrations() {
        return vibrations;
    }
}
