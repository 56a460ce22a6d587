/*
 * Schedules an hourly broadcast to AlarmReceiver through AlarmManager, with the first one an hour
 * after the call. The singleton keeps the latest context passed to getIntance in a static field,
 * and setSyncingSchedule builds its intent from that context.
 */
package io.telbevo.proximatesdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * This class is responsable for syncing new data sometime in the background to step up beacon manager.
 */
public class ScheduleSyncingUtil {

    private static ScheduleSyncingUtil sIntance;
    private static Context sContext;
    private PendingIntent mPendingIntent;
    private AlarmManager mAlramManager;

    private ScheduleSyncingUtil() {
        mAlramManager = ((AlarmManager) sContext.getSystemService(Context.ALARM_SERVICE));
    }

    protected static ScheduleSyncingUtil getIntance(Context context) {
        // Overwritten on every call, so setSyncingSchedule uses the most recent context.
        sContext = context;
        if (sIntance == null) {
            sIntance = new ScheduleSyncingUtil();
        }
        return sIntance;
    }

    protected void setSyncingSchedule() {

        Intent intent = new Intent(sContext, AlarmReceiver.class);
        intent.setAction(AlarmReceiver.ALARM_ACTION);
        // Request code 0 with the same component and action yields an equal PendingIntent, so
        // calling again replaces the earlier alarm instead of adding a second one.
        mPendingIntent = PendingIntent.getBroadcast(sContext, 0, intent, 0);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // Inexact repeating lets the system shift deliveries to batch alarms, and RTC_WAKEUP wakes
        // the device. For example, a call at 10:00 gives a first delivery around 11:00 and then
        // roughly hourly.
        mAlramManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                cal.getTimeInMillis() + AlarmManager.INTERVAL_HOUR, // After 1 hour
                AlarmManager.INTERVAL_HOUR, // Every 1 hour
                mPendingIntent);
    }
}
