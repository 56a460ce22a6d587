/*
 * Detail screen that shows a beacon's title and message and loads its image, taking the PMBeacon
 * from the launching intent. onCreate inflates the layout, looks up the views and then fills them,
 * so the views are found before setBeaconDetail uses them.
 */
package io.telbevo.proximatesdk.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.telbevo.proximatesdk.PMNotificationUtil;
import io.telbevo.proximatesdk.R;
import io.telbevo.proximatesdk.models.PMBeacon;

/**
 * Shows the title, message and image of the beacon passed as extra.
 */

public class ProximateNotificationActivity extends AppCompatActivity {

    private TextView txtNotificationDetail;
    private TextView txtNotificationTitle;
    private ImageView imgNotificationCover;
    /**
     * Kept as a field so setBeaconDetail can set the title after initializeXmlView has enabled the
     * up button.
     */
    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proximate_notification);
        initializeXmlView();
        setBeaconDetail();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow finishes this screen and returns to the previous one, and the call
            // still passes on to super.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initializeXmlView() {
        mActionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so this screen needs
        // a theme that provides one.
        mActionBar.setDisplayHomeAsUpEnabled(true);

        txtNotificationDetail = (TextView) findViewById(R.id.activity_proximate_notification_text);
        txtNotificationTitle = (TextView) findViewById(R.id.activity_proximate_notification_title);
        imgNotificationCover = (ImageView) findViewById(R.id.activity_proximate_notification_img_cover);
    }

    private void setBeaconDetail() {

        // The launching intent must carry a PMBeacon parcelable under EXTRA_BEACONS.
        PMBeacon mPMBeacon = getIntent().getExtras().getParcelable(PMNotificationUtil.EXTRA_BEACONS);

        txtNotificationDetail.setText(mPMBeacon.getMessage());
        txtNotificationTitle.setText(mPMBeacon.getTitle());
        mActionBar.setTitle(mPMBeacon.getTitle());

        // Picasso loads the image asynchronously and shows the placeholder both while loading and
        // on failure. RGB_565 uses 2 bytes per pixel rather than 4, which halves memory but drops
        // alpha.
        Picasso.with(this)
                .load(mPMBeacon.getImageUrl())
                .placeholder(R.drawable.ic_offer_placeholder)
                .error(R.drawable.ic_offer_placeholder)
                .config(Bitmap.Config.RGB_565)
                .into(imgNotificationCover);
    }

}
