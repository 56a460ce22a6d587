/*
 * Checks what entering a beacon does once the SDK is initialized, a user is set and monitoring has
 * started: the listener is called, a notification is posted and the beacon's last-seen time is
 * stored. Each test first runs the sync that initialize started, so the stub beacons are in the
 * database. It then tells the radio which beacons are in range through inRange. forgetLastSeen
 * resets a stored beacon's last-seen time to 0, so a test can show that entering sets it again.
 */
package io.telbevo.proximatesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import io.telbevo.proximatesdk.models.PMBeacon;
import io.telbevo.proximatesdk.models.PMUser;
import io.telbevo.proximatesdk.ui.ProximateNotificationActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class PMBeaconManagerTest extends SdkTestBase {

    /**
     * A beacon the stub data does not hold; it must cause no listener call and no notification.
     */
    private static final String UNKNOWN = "11111111-2222-3333-4444-555555555555:1:1";
    private PMBeaconManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void initializeAndListen() {
        ProximateSDK sdk = initialize();
        sdk.setPMUser(new PMUser(1, "Ann"));
        manager = sdk.getPMBeaconManager();
        // The base class listener appends every entered beacon to entered.
        manager.setPMBeaconDetectListener(listener);
        manager.startMonitoring();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void enteringStoredBeaconNotifiesCallsListenerAndSavesLastSeen() throws Exception {
        runStartedSync();
        forgetLastSeen("1");
        // The unknown beacon heard alongside the stored one must not add a second entry or
        // notification.
        inRange(key(stored("1")), UNKNOWN);

        assertEquals(1, entered.size());
        assertEquals("1", entered.get(0).getId());
        assertEquals(1, notifications.size());
        // The notification is posted under id 1, the same number as beacon "1"; beacon "2" is
        // looked up under id 2 in the next test.
        Notification notification = notifications.getNotification(1);
        assertEquals("Coffee corner", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann, your espresso is half price until noon", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.sound);
        assertNotNull(notification.vibrate);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ProximateNotificationActivity.class.getName(), tap.getComponent().getClassName());
        // The tap Intent carries the beacon as a Parcelable extra, which the notification screen
        // reads back.
        assertEquals("1", tap.<PMBeacon>getParcelableExtra(PMNotificationUtil.EXTRA_BEACONS).getId());
        assertTrue(stored("1").getLastSeenTime() > 0);
    }

    @Test
    public void notificationSettingsAreOnByDefaultAndKept() throws Exception {
        runStartedSync();
        // Both settings are on before anything is changed.
        assertTrue(manager.isNotificationEnable() && manager.isNotificationSoundEnable());
        manager.enableNotificationSound(false);
        inRange(key(stored("1")));
        // With sound off the notification is still posted, only without a sound URI.
        assertNull(notifications.getNotification(1).sound);

        manager.enableNotification(false);
        forgetLastSeen("2");
        inRange(key(stored("2")));
        // With notifications off nothing is posted under id 2, yet the listener still fires (two
        // entries in all) and the last-seen time is still saved.
        assertNull(notifications.getNotification(2));
        assertEquals(2, entered.size());
        assertTrue(stored("2").getLastSeenTime() > 0);
        // The setting is kept in the proximate_sdk_preference shared preferences under
        // is_push_notification, so it outlives the manager object.
        assertFalse(app.getSharedPreferences("proximate_sdk_preference", 0).getBoolean("is_push_notification", true));
    }

    private void forgetLastSeen(String id) throws Exception {
        PMBeacon beacon = stored(id);
        beacon.setLastSeenTime(0);
        DataBaseManager.getInstance(app).updateBeacon(beacon);
    }

    @Test
    public void unknownBeaconOrStoppedMonitoringRaisesNothing() {
        runStartedSync();
        inRange(UNKNOWN);
        // After stopMonitoring even a stored beacon is ignored.
        manager.stopMonitoring();
        inRange(key(stored("1")));
        assertEquals(0, entered.size());
        assertEquals(0, notifications.size());
    }
}
