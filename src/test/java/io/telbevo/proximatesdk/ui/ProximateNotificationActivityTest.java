/*
 * Checks the screen opened from a notification. The test enters beacon 3, takes the tap Intent of
 * notification 3, sends it through a Parcel as Android would, and starts the activity with it. The
 * screen must show the beacon's title in the action bar and title view and its message in the text
 * view. It must show the placeholder cover first and replace it with an orange image once loaded,
 * and it must finish when home is pressed.
 */
package io.telbevo.proximatesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.widget.ImageView;
import android.widget.TextView;

import io.telbevo.proximatesdk.R;
import io.telbevo.proximatesdk.SdkTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

/**
 * Native graphics, so the decoded image's pixels can be read back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProximateNotificationActivityTest extends SdkTestBase {

    @Test
    public void tappedNotificationShowsBeaconWithItsImageAndHomeCloses() throws Exception {
        initialize().getPMBeaconManager().startMonitoring();
        runStartedSync();
        inRange(key(stored("3")));
        Intent tap = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3).contentIntent).getSavedIntent();
        // Android hands the intent over in a parcel.
        Parcel parcel = Parcel.obtain();
        tap.writeToParcel(parcel, 0);
        // Rewinds so createFromParcel reads from the start; without it the read would begin after
        // the written data.
        parcel.setDataPosition(0);
        ProximateNotificationActivity activity = Robolectric
                .buildActivity(ProximateNotificationActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();

        assertEquals("Shoe store", activity.getSupportActionBar().getTitle());
        assertEquals("Shoe store", ((TextView) activity.findViewById(R.id.activity_proximate_notification_title)).getText());
        assertEquals("\"Two for one\" on running shoes",
                ((TextView) activity.findViewById(R.id.activity_proximate_notification_text)).getText().toString());
        ImageView cover = (ImageView) activity.findViewById(R.id.activity_proximate_notification_img_cover);
        assertEquals("placeholder", 0xFFAAAAAA, coverColour(cover));
        // Polls up to 200 times, each round sleeping 10 ms of real time and advancing the looper
        // 100 ms, until pixel (1, 1) leaves the placeholder colour.
        for (int i = 0; i < 200 && coverColour(cover) == 0xFFAAAAAA; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        int colour = coverColour(cover);
        // A loose colour check: red above 200 and blue below 60, so small decoding differences
        // still pass.
        assertTrue("orange image", Color.red(colour) > 200 && Color.blue(colour) < 60);

        // The action bar's home item must close the screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    private static int coverColour(ImageView cover) {
        // Reads pixel (1, 1); it throws ClassCastException if the drawable is not a
        // BitmapDrawable.
        return ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(1, 1);
    }
}
