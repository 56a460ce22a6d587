/*
 * Gives every SDK test a fresh stub server and fresh SDK state. Before each test it copies the
 * beacon data and image to a temporary directory, starts the server on the copy, points the API
 * URL there and records every sync result. After each test it stops the server, disconnects the
 * beacon manager, clears the beacons in range and nulls each singleton, so getInstance builds new
 * ones next time. The helpers play the rest of the world: runStartedSync is Android running the
 * service, inRange is the radio, stored reads the SDK's database and editData changes the server's
 * data.
 */
package io.telbevo.proximatesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.sun.net.httpserver.HttpServer;

import io.telbevo.proximatesdk.interfaces.PMBeaconDetectListener;
import io.telbevo.proximatesdk.models.PMBeacon;
import io.telbevo.proximatesdk.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import stubs.BeaconServer;

/** Starts the stub server on a copy of stubs/beacons.tsv and resets the SDK's singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected Application app;
    protected Path data;
    protected HttpServer server;
    /**
     * One entry per finished sync, in order, taken from the completion broadcast's extra; false
     * when the extra is absent.
     */
    protected final List<Boolean> syncResults = new ArrayList<>();
    /**
     * Every beacon passed to onEnterBeaconRegion, in order; exits are not recorded.
     */
    protected final List<PMBeacon> entered = new ArrayList<>();
    protected final PMBeaconDetectListener listener = new PMBeaconDetectListener() {
        @Override
        public void onEnterBeaconRegion(PMBeacon beacon) {
            entered.add(beacon);
        }

        @Override
        public void onExitBeaconRegion(PMBeacon beacon) {
        }
    };

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Path dir = Files.createTempDirectory("beacons");
        // A copy per test, so editData never changes stubs/beacons.tsv itself.
        data = Files.copy(Paths.get("stubs/beacons.tsv"), dir.resolve("beacons.tsv"));
        // Copied next to the data file, whose rows name offer.png as a beacon image.
        Files.copy(Paths.get("stubs/offer.png"), dir.resolve("offer.png"));
        server = BeaconServer.start(0, data);
        pointAt(server);
        // Registered before any sync runs, so no completion broadcast is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncResults.add(intent.getBooleanExtra(Constants.EXTRA_IS_SYNCED, false));
            }
        }, new IntentFilter(Constants.SYNC_BEACON_COMPLETED));
    }

    @After
    public void resetSingletons() throws Exception {
        server.stop(0);
        // Read by reflection because the field is not public; it is null when the test never
        // created a manager.
        PMBeaconManager manager = (PMBeaconManager) instanceField(PMBeaconManager.class).get(null);
        if (manager != null) {
            // The old manager is disconnected before its field is cleared, so it stops listening
            // before the next test makes a new one.
            manager.disConnected();
        }
        // The beacons in range are held statically, so without this they would carry over into the
        // next test.
        BeaconManager.setBeaconsInRange(Collections.<Beacon>emptyList());
        // LocalBroadcastManager is cleared too, so receivers registered here, which write into
        // this test's lists, get no broadcasts from the next test.
        for (Class<?> type : Arrays.asList(ProximateSDK.class, PMBeaconManager.class, DataBaseManager.class,
                PMPreferenceUtil.class, PMNotificationUtil.class, ScheduleSyncingUtil.class, LocalBroadcastManager.class)) {
            instanceField(type).set(null, null);
        }
    }

    // The static field that holds the type's singleton.
    private static Field instanceField(Class<?> type) {
        // Returns the first declared field whose type is the class itself, taken as its singleton;
        // a class without one fails with an AssertionError naming it.
        for (Field field : type.getDeclaredFields()) {
            if (field.getType() == type) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new AssertionError(type);
    }

    protected static void pointAt(HttpServer server) {
        // Retrofit clients created after this call use this port; the trailing slash is needed for
        // a base URL.
        System.setProperty(ServiceGenerator.API_URL_PROPERTY, "http://localhost:" + server.getAddress().getPort() + "/");
    }

    protected ProximateSDK initialize() {
        ProximateSDK sdk = ProximateSDK.getInstance(app);
        sdk.initialize(new PMClientConfiguration("client", "token"));
        return sdk;
    }

    /** Does Android's part: runs the sync service that was last started and delivers its broadcast. */
    protected void runStartedSync() {
        Intent intent = shadowOf(app).getNextStartedService();
        // onHandleIntent runs on the test thread, so the sync's HTTP calls finish before idle
        // delivers its broadcast.
        Robolectric.buildIntentService(PMBeaconSyncManager.class, intent).create().handleIntent();
        idle();
    }

    protected static void idle() {
        // Runs every task queued on the main looper, such as local broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does the radio's part: these beacons (uuid:major:minor) are in range now. */
    protected static void inRange(String... beacons) {
        List<Beacon> heard = new ArrayList<>();
        for (String beacon : beacons) {
            // Only uuid, major and minor come from the key; every beacon gets the same two
            // trailing values.
            String[] parts = beacon.split(":");
            heard.add(new Beacon(UUID.fromString(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), -59, -65));
        }
        // Replaces, rather than adds to, the beacons heard; idle then lets the SDK react.
        BeaconManager.setBeaconsInRange(heard);
        idle();
    }

    protected PMBeacon stored(String id) {
        // Scans all stored beacons and returns null when none has the id, such as after a sync
        // deleted it.
        for (PMBeacon beacon : DataBaseManager.getInstance(app).getBeaconsList()) {
            if (beacon.getId().equals(id)) {
                return beacon;
            }
        }
        return null;
    }

    /** The beacon as the radio names it: uuid:major:minor. */
    protected static String key(PMBeacon beacon) {
        // Produces the same format inRange parses.
        return beacon.getUuid() + ":" + beacon.getMajor() + ":" + beacon.getMinor();
    }

    /** Replaces text in the server's data file. */
    protected void editData(String from, String to) throws Exception {
        // Plain text replace over the whole file, using the platform charset both ways; a from
        // text that is not present leaves the file unchanged without any error.
        Files.write(data, new String(Files.readAllBytes(data)).replace(from, to).getBytes());
    }
}
