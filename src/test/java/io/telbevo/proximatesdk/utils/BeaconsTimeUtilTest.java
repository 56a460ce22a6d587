package io.telbevo.proximatesdk.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BeaconsTimeUtilTest {

    @Test
    public void timeSinceLastSeenSplitsIntoHoursMinutesSeconds() {
        BeaconsTimeUtil.calculateTime(System.currentTimeMillis() - 3_725_000);
        assertEquals(1, BeaconsTimeUtil.getHours());
        assertEquals(2, BeaconsTimeUtil.getMinutes());
        assertEquals(5, BeaconsTimeUtil.getSeconds());
    }
}
