/*
 * Drives the SDK end to end the way a host app, Android and the radio would, printing each stage
 * as it goes. It starts the stub beacon server on a free port and points proximate.api.url at it.
 * Then it initializes the SDK, runs the sync service Android would have started, feeds beacons in
 * range, opens the newest notification and fires the hourly alarm to sync again. Everything is
 * shared through the Robolectric application: started services, posted notifications, scheduled
 * alarms and the SDK database are read back from it. The stages must run in this order because
 * each reads what the one before left behind.
 */
package io.telbevo.proximatesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.sun.net.httpserver.HttpServer;

import io.telbevo.proximatesdk.AlarmReceiver;
import io.telbevo.proximatesdk.PMBeaconSyncManager;
import io.telbevo.proximatesdk.PMClientConfiguration;
import io.telbevo.proximatesdk.ProximateSDK;
import io.telbevo.proximatesdk.R;
import io.telbevo.proximatesdk.interfaces.PMBeaconDetectListener;
import io.telbevo.proximatesdk.models.PMBeacon;
import io.telbevo.proximatesdk.models.PMUser;
import io.telbevo.proximatesdk.ui.ProximateNotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubs.BeaconServer;

/**
 * The example host app, not a test: it plays the app that calls the SDK, and Robolectric plays
 * Android, with the stub beacon server from stubs/ in process. Run it with
 * mvn -q test -Dtest=ExampleHostApp [-Dexample.beacons=uuid:major:minor,...] [-Dexample.data=stubs/beacons.tsv]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHostApp {

    /**
     * The Robolectric application used as the Context everywhere, so the services, notifications,
     * alarms and database read back below are the ones the SDK wrote.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port; the data file is stubs/beacons.tsv unless
        // example.data names another.
        HttpServer server = BeaconServer.start(0, Paths.get(System.getProperty("example.data", "stubs/beacons.tsv")));
        // Must be set before the sync service runs, because the Retrofit client reads this
        // property when it is built; Retrofit needs the trailing slash on a base URL.
        System.setProperty("proximate.api.url", "http://localhost:" + server.getAddress().getPort() + "/");
        // Reports each finished sync from the SDK's local broadcast; a missing is_beacon_synced
        // extra prints as false.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("   sync finished, is_beacon_synced = " + intent.getBooleanExtra("is_beacon_synced", false));
            }
        }, new IntentFilter("beacon_synced_complete"));

        System.out.println("1. As the app: permission check, initialize, user, listener, startMonitoring");
        // setup() creates and resumes a real activity, and its shadow records the permission
        // request made on it.
        Activity hostActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ProximateSDK.checkUserPermissions(hostActivity);
        System.out.println("   permissions asked: " + String.join(", ", shadowOf(hostActivity).getLastRequestedPermission().requestedPermissions));
        ProximateSDK sdk = ProximateSDK.getInstance(app);
        sdk.initialize(new PMClientConfiguration("example-client", "example-token"));
        sdk.setPMUser(new PMUser(1, "Ann"));
        System.out.println("   user stored: " + sdk.getPMUser().getFirstName());
        sdk.getPMBeaconManager().setPMBeaconDetectListener(new PMBeaconDetectListener() {
            @Override
            public void onEnterBeaconRegion(PMBeacon beacon) {
                System.out.println("   listener: entered beacon " + beacon.getId() + " \"" + beacon.getTitle() + "\"");
            }

            @Override
            public void onExitBeaconRegion(PMBeacon beacon) {
                System.out.println("   listener: left beacon " + beacon.getId());
            }
        });
        sdk.getPMBeaconManager().startMonitoring();

        System.out.println("2. As Android: run the sync service that initialize started");
        // initialize only asks Android to start the sync service; Robolectric records that request
        // without running it, so it is run by hand here.
        runStartedService();
        // The keys returned here choose the default beacons in range in step 3.
        List<String> stored = printStoredBeacons();

        System.out.println("3. As the radio: beacons in range");
        // A fixed UUID built from a text, heard next to the stored beacon so the run also shows a
        // beacon the SDK has not stored.
        String unknown = UUID.nameUUIDFromBytes("unknown".getBytes()) + ":1:1";
        // Defaults to the first stored beacon followed by the unknown one, as
        // "uuid:major:minor,uuid:1:1"; with nothing stored only the unknown one is heard.
        // -Dexample.beacons replaces the whole list.
        String inRange = System.getProperty("example.beacons", (stored.isEmpty() ? "" : stored.get(0) + ",") + unknown);
        List<Beacon> beacons = new ArrayList<>();
        for (String beacon : inRange.split(",")) {
            // Each entry must be uuid:major:minor: a missing part throws
            // ArrayIndexOutOfBoundsException, a bad number NumberFormatException and a bad UUID
            // IllegalArgumentException.
            String[] parts = beacon.trim().split(":");
            System.out.println("   in range: " + beacon.trim());
            beacons.add(new Beacon(UUID.fromString(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), -59, -65));
        }
        // Replaces the whole set of beacons heard; idling then runs whatever the main looper has
        // due now, so the SDK's reaction is done before notifications are read.
        BeaconManager.setBeaconsInRange(beacons);
        idle(Duration.ZERO);
        // Every notification posted so far; sound prints as off when the notification carries no
        // sound URI.
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        for (Notification notification : posted) {
            System.out.println("   notification: title \"" + notification.extras.getString(Notification.EXTRA_TITLE)
                    + "\", text \"" + notification.extras.getString(Notification.EXTRA_TEXT)
                    + "\", sound " + (notification.sound != null ? "on" : "off"));
        }

        System.out.println("4. As the user: open the latest notification");
        if (posted.isEmpty()) {
            System.out.println("   no notification was posted");
        } else {
            // The last notification in the list is taken as the newest; the Intent saved in its
            // content PendingIntent is what a tap would deliver.
            Intent tap = shadowOf(posted.get(posted.size() - 1).contentIntent).getSavedIntent();
            ProximateNotificationActivity screen = Robolectric.buildActivity(ProximateNotificationActivity.class, tap).setup().get();
            System.out.println("   screen title: " + ((TextView) screen.findViewById(R.id.activity_proximate_notification_title)).getText());
            System.out.println("   screen message: " + ((TextView) screen.findViewById(R.id.activity_proximate_notification_text)).getText());
            ImageView cover = (ImageView) screen.findViewById(R.id.activity_proximate_notification_img_cover);
            // The first drawable is taken as the placeholder. The loop sleeps real time so
            // background loading can finish and advances the looper so the result is applied, for
            // at most 100 rounds, then allows 300 ms more.
            Drawable placeholder = cover.getDrawable();
            for (int i = 0; i < 100 && cover.getDrawable() == placeholder; i++) {
                Thread.sleep(10);
                idle(Duration.ofMillis(100));
            }
            idle(Duration.ofMillis(300));
            System.out.println("   image " + (cover.getDrawable() != placeholder ? "loaded" : "not loaded: placeholder shown"));
            View decor = screen.getWindow().getDecorView();
            // The decor view has a size because setup() laid the activity out; a zero width or
            // height would make createBitmap throw. Native graphics mode, set on the class, makes
            // draw produce real pixels.
            Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(shot));
            // The path is relative to the working directory, so target/ must already exist, as it
            // does under a Maven build.
            try (OutputStream out = new FileOutputStream("target/example-screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screenshot: target/example-screen.png");
        }

        System.out.println("5. As Android again: the hourly alarm fires");
        // The repeating alarm that initialize scheduled; the Intent saved in its PendingIntent is
        // what Android would broadcast when it fires.
        Intent alarm = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        System.out.println("   alarm action: " + alarm.getAction());
        // Calling the receiver directly stands in for the broadcast; it starts the sync service
        // again, which the next line runs.
        new AlarmReceiver().onReceive(app, alarm);
        runStartedService();
        printStoredBeacons();
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    private void runStartedService() {
        // Takes the next recorded service start off Robolectric's list; it is null when none was
        // started, and the next line would then throw NullPointerException.
        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("   service started: " + service.getComponent().getShortClassName());
        // handleIntent calls onHandleIntent on this thread, so the whole sync, HTTP calls
        // included, finishes before idle delivers the broadcast it sends.
        Robolectric.buildIntentService(PMBeaconSyncManager.class, service).create().handleIntent();
        idle(Duration.ZERO);
    }

    private static void idle(Duration duration) {
        // Runs the main looper tasks that fall due within the given time and moves its clock
        // forward; Duration.ZERO runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    // Reads the SDK's database file as a tool on the device would; returns uuid:major:minor of each beacon.
    private List<String> printStoredBeacons() {
        List<String> keys = new ArrayList<>();
        // Opens the database by the name the SDK uses; if the SDK has not created its pmbeacon
        // table yet, the query throws.
        try (SQLiteDatabase database = app.openOrCreateDatabase("ProximateSDK", 0, null);
             Cursor rows = database.rawQuery("SELECT id, uuid, major, minor, title FROM pmbeacon", null)) {
            while (rows.moveToNext()) {
                // Column indexes follow the SELECT order: 0 id, 1 uuid, 2 major, 3 minor, 4 title.
                keys.add(rows.getString(1) + ":" + rows.getInt(2) + ":" + rows.getInt(3));
                System.out.println("   stored beacon " + rows.getString(0) + " \"" + rows.getString(4) + "\" " + keys.get(keys.size() - 1));
            }
        }
        return keys;
    }
}
