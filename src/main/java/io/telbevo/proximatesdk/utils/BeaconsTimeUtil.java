package io.telbevo.proximatesdk.utils;

/**
 * This class is responsable for returning the last seen hours, minutes and seconds.
 */
public class BeaconsTimeUtil {

    /**
     * Static, so every caller reads the result of the most recent calculateTime call.
     */
    private static long hours, minutes, seconds;

    public static long getHours() {
        return hours;
    }

    public static long getMinutes() {
        return minutes;
    }

    public static long getSeconds() {
        return seconds;
    }

    /*Calculate the hours , minutes and seconds by the last update*/
    public static void calculateTime(long milliSeconds) {
        // For example, 3,725,000 ms ago gives 1 h 2 min 5 s. Hours wrap at 24, so 25 hours ago
        // reads as 1.
        long last_time = System.currentTimeMillis() - milliSeconds;
        seconds = Math.abs((last_time / 1000) % 60);
        minutes = Math.abs((last_time / (60 * 1000)) % 60);
        hours = Math.abs((last_time / (60 * 60 * 1000)) % 24);
    }
}
