/*
 * Builds and posts the system notification for a detected beacon, using one shared instance. The
 * text is the beacon message, prefixed with the stored user's first name when a user exists.
 * Tapping the notification opens ProximateNotificationActivity with the beacon attached. Sound
 * follows the stored preference, while vibration is set on every notification.
 */
package io.telbevo.proximatesdk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import io.telbevo.proximatesdk.models.PMBeacon;
import io.telbevo.proximatesdk.models.PMUser;
import io.telbevo.proximatesdk.ui.ProximateNotificationActivity;

import java.sql.SQLException;

public class PMNotificationUtil {

    public final static String EXTRA_BEACONS = "extra_beacon";
    private static PMNotificationUtil sInstance;
    private Context mContext;
    private DataBaseManager mDataBaseManager;
    private static Uri notificationSound;
    /**
     * Android vibration timings in milliseconds: wait 200, then vibrate 500; the last two slots
     * keep their default 0.
     */
    private long[] vibrationPatteren = new long[4];

    private PMNotificationUtil(Context context) {
        mContext = context;
        mDataBaseManager = DataBaseManager.getInstance(context);
        vibrationPatteren[0] = 200;
        vibrationPatteren[1] = 500;
    }

    protected synchronized static PMNotificationUtil getInstance(Context context) {
        // The default notification sound is looked up again on every call, even when the instance
        // already exists.
        notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if(sInstance == null) {
           sInstance = new PMNotificationUtil(context);
        }
        return sInstance;
    }

    protected void generateBeaconNotification(PMBeacon beacons) {
        // The millisecond clock, truncated to int, gives each call its own request code, so each
        // notification keeps a separate PendingIntent.
        int requestID = (int) System.currentTimeMillis();
        // The beacon id must parse as an int. It also serves as the notification id, so a repeat
        // sighting of the same beacon replaces its earlier notification instead of adding another.
        int notificatonID = Integer.parseInt(beacons.getId());
        String notificationOwnerName = "";
        try {
            PMUser user = mDataBaseManager.getProximateUser();
            if ( user != null ) {
                // With first name F and message M, the text reads "F, M"; with no user, or after a
                // query error, it is just M.
                notificationOwnerName = user.getFirstName().concat(", ");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        Intent resultIntent = new Intent(mContext, ProximateNotificationActivity.class);
        resultIntent.putExtra(EXTRA_BEACONS, beacons);
        // Opens the activity in a new task, clearing any existing one, with its parent stack
        // rebuilt beneath it.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        stackBuilder.addParentStack(ProximateNotificationActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(requestID, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(beacons.getTitle())
                .setContentText(notificationOwnerName.concat(beacons.getMessage()))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationOwnerName.concat(beacons.getMessage())));
        if(PMPreferenceUtil.getInstance(mContext).getPushSoundSetting()) {
            mBuilder.setSound(notificationSound);
        }
        mBuilder.setVibrate(vibrationPatteren);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setAutoCancel(true);
        // Gets an instance of the NotificationManager service
        NotificationManager mNotificationManager = (NotificationManager) mContext.
                getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificatonID, mBuilder.build());
    }
}
