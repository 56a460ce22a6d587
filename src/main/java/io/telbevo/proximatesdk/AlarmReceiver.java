package io.telbevo.proximatesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.telbevo.proximatesdk.utils.Constants;
import io.telbevo.proximatesdk.utils.Logger;

import java.text.DateFormat;
import java.util.Date;

/*
* AlarmReceiver will be called when the update alarm fires and
* will start the Beacon Sync service
* which fetches beacons from the network and updates the local database
* */
public class AlarmReceiver extends BroadcastReceiver {

    public final static String ALARM_ACTION = "io.telbevo.proximate.update";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the update alarm action starts a sync. The match ignores case, and the incoming
        // intent must carry an action.
        if (intent.getAction().equalsIgnoreCase(ALARM_ACTION)) {
            // The time is formatted in the default locale and used only for the log line.
            String mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
            Logger.LogInfo(Constants.TAG, "onReceiver start Beacon Sync at " + mLastUpdateTime);
            PMBeaconSyncManager.syncBeacon(context);
        }
    }
}
