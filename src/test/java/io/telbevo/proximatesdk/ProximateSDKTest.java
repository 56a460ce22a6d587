/*
 * Checks ProximateSDK's public entry points. initialize must start a sync at once and schedule an
 * hourly repeating alarm, and it must refuse a configuration without client id or token. The alarm
 * receiver must start a sync only for its own action. The user can be set and read only after
 * initialize, and the permission check asks for coarse location. Each test starts from fresh
 * singletons, because the base class clears them after every test.
 */
package io.telbevo.proximatesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import io.telbevo.proximatesdk.models.PMUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

public class ProximateSDKTest extends SdkTestBase {

    @Test
    public void initializeSyncsNowSchedulesHourlySyncAndConnectsAfterSync() throws Exception {
        ProximateSDK sdk = initialize();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        // The first alarm is due one hour from now; the one-minute slack absorbs the time the test
        // itself takes.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - AlarmManager.INTERVAL_HOUR) < 60_000);

        runStartedSync();
        assertEquals(Arrays.asList(true), syncResults);
        // Checked only after the sync has run and broadcast its result.
        assertTrue(sdk.getPMBeaconManager().isServiceRunning());
    }

    @Test
    public void initializeThrowsWithoutClientIdOrToken() {
        for (PMClientConfiguration configuration : Arrays.asList(
                new PMClientConfiguration(null, "token"), new PMClientConfiguration("client", null))) {
            try {
                ProximateSDK.getInstance(app).initialize(configuration);
                fail();
            } catch (IllegalStateException expected) {
                // A rejected configuration must not start the sync service.
                assertNull(shadowOf(app).getNextStartedService());
            }
        }
    }

    @Test
    public void hourlyAlarmStartsSyncAndOtherActionsDoNothing() throws Exception {
        initialize();
        runStartedSync();
        PendingIntent alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation;
        // The Intent saved in the alarm's PendingIntent is what Android would deliver when the
        // alarm fires.
        new AlarmReceiver().onReceive(app, shadowOf(alarm).getSavedIntent());
        assertEquals(PMBeaconSyncManager.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Any other action must start nothing.
        new AlarmReceiver().onReceive(app, new Intent("io.telbevo.proximate.other"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void userIsStoredAndUpdatedByIdOnlyAfterInitialize() {
        ProximateSDK sdk = ProximateSDK.getInstance(app);
        // Before initialize, setting and reading the user both throw IllegalStateException.
        try {
            sdk.setPMUser(new PMUser(7, "Ann"));
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            sdk.getPMUser();
            fail();
        } catch (IllegalStateException expected) {
        }
        initialize();
        sdk.setPMUser(new PMUser(7, "Ann"));
        // Id 7 twice: the second name replaces the first.
        sdk.setPMUser(new PMUser(7, "Anna"));
        assertEquals("Anna", sdk.getPMUser().getFirstName());
    }

    @Test
    public void permissionCheckAsksForLocation() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProximateSDK.checkUserPermissions(activity);
        // Coarse location is the only permission requested.
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
