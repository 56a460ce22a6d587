/*
 * Stand-in for the Estimote SDK's Utils (the real SDK is not served here): distance from the
 * log-distance path loss model.
 */
package com.estimote.sdk;

public class Utils {

    public enum Proximity { IMMEDIATE, NEAR, FAR, UNKNOWN }

    // Path loss exponent of free space.
    private static final double PATH_LOSS_EXPONENT = 2.0;

    // Metres; negative when the signal strength is unknown.
    public static double computeAccuracy(Beacon beacon) {
        if (beacon.getRssi() == 0) {
            return -1.0;
        }
        return Math.pow(10.0, (beacon.getMeasuredPower() - beacon.getRssi()) / (10.0 * PATH_LOSS_EXPONENT));
    }

    public static Proximity computeProximity(Beacon beacon) {
        double metres = computeAccuracy(beacon);
        if (metres < 0) {
            return Proximity.UNKNOWN;
        }
        if (metres < 0.5) {
            return Proximity.IMMEDIATE;
        }
        return metres < 3.0 ? Proximity.NEAR : Proximity.FAR;
    }
}
