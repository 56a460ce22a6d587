/*
 * Wraps the beacon-scanning service in one shared instance and turns region entries into
 * notifications and listener callbacks for stored beacons. connect binds the service; once it is
 * ready, the region list is rebuilt from the stored beacons, and monitoring restarts if it was
 * requested earlier. startMonitoring registers every region and installs a handler. For each
 * beacon seen on entry, the handler finds the stored row, posts a notification when the preference
 * allows, records the sighting and calls the listener. The monitoring flag survives connect and
 * disconnect, so a request made before the service is ready takes effect once it connects.
 */
package io.telbevo.proximatesdk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;
import com.estimote.sdk.Region;
import com.estimote.sdk.Utils;

import io.telbevo.proximatesdk.interfaces.PMBeaconDetectListener;
import io.telbevo.proximatesdk.models.PMBeacon;
import io.telbevo.proximatesdk.utils.BeaconsTimeUtil;
import io.telbevo.proximatesdk.utils.Constants;
import io.telbevo.proximatesdk.utils.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PMBeaconManager {

    private List<Region> mRegionList;
    private PMBeaconDetectListener mListener;
    private BeaconManager mBeaconManager;
    private Context mContext;
    private boolean isServiceRunning;
    protected DataBaseManager mDataBaseHelper;
    private boolean isMonitoringEnable;
    private static PMBeaconManager sInstance;

    /**
     * All state comes from the first context passed to getInstance; contexts passed in later calls
     * are ignored.
     */
    private PMBeaconManager(Context context) {
        mContext = context;
        mBeaconManager = new BeaconManager(context);
        mRegionList = new ArrayList<>();
        mDataBaseHelper = DataBaseManager.getInstance(mContext);
    }

    protected static synchronized PMBeaconManager getInstance(@NonNull Context context) {
        if (PMBeaconManager.sInstance == null) {
            PMBeaconManager.sInstance = new PMBeaconManager(context);
        }
        return PMBeaconManager.sInstance;
    }

    public void setPMBeaconDetectListener(@NonNull PMBeaconDetectListener listener) {
        mListener = listener;
    }

    /**
     * The flag is set before the size check. A call made while the region list is still empty is
     * therefore repeated by onServiceConnected after the regions load.
     */
    public void startMonitoring() {
        isMonitoringEnable = true;
        if (mRegionList.size() > 0) {
            for (int i = 0 ; i < mRegionList.size(); i++) {
                mBeaconManager.startMonitoring(mRegionList.get(i));
            }
            // The handler registers itself with the service in its constructor, so allocating it
            // is enough; the handler created last is the one registered.
            new BeaconDetectionHandler();
        } else {
            Log.e(Constants.TAG, "PMBeacons have not synced yet. Monitoring cannot start");
        }
    }

    /**
     * Clearing the flag also stops onServiceConnected from restarting monitoring on the next
     * connect.
     */
    public void stopMonitoring() {
        isMonitoringEnable = false;
        for (int i = 0 ; i < mRegionList.size(); i++) {
            mBeaconManager.stopMonitoring(mRegionList.get(i));
        }
    }

    public boolean isNotificationEnable() {
        return PMPreferenceUtil.getInstance(mContext).getPushNotification();
    }

    public boolean isNotificationSoundEnable() {
        return PMPreferenceUtil.getInstance(mContext).getPushSoundSetting();
    }

    public void enableNotification(boolean notificationEnable) {
        if (mContext != null) {
            PMPreferenceUtil.getInstance(mContext).setPushNotification(notificationEnable);
        }
    }

    public void enableNotificationSound(boolean notificationSoundEnable) {
        if (mContext != null) {
            PMPreferenceUtil.getInstance(mContext).setPushSoundSetting(notificationSoundEnable);
        }
    }

    /**
     * isServiceRunning stays false until the service reports that it is ready.
     */
    protected void connect() {
        mBeaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                isServiceRunning = true;
                onServiceConnected();
            }
        });
    }

    /**
     * isMonitoringEnable is left as it is, so a later connect resumes monitoring if it was on.
     */
    protected void disConnected() {
        mBeaconManager.disconnect();
        isServiceRunning = false;
    }

    protected boolean isServiceRunning() {
        return isServiceRunning;
    }

    /**
     * Only beacons that have a stored row are acted on. The uuid lookup is an exact text match,
     * and the sync stores uuids in lowercase, so the uuid of the seen beacon must be in that form
     * to match. Because the method is synchronized, entry events are handled one at a time.
     */
    private synchronized void notifyBeaconsAlert(List<Beacon> beaconCollection, Region region) throws SQLException {
       for (Beacon beacon :beaconCollection){
           Logger.LogInfo(Constants.TAG, "The  " +
                   beacon.getProximityUUID() + " I see is about power " + beacon.getMeasuredPower());
           String uuid = beacon.getProximityUUID().toString();
           PMBeacon mBeacon = mDataBaseHelper.getBeacon(uuid, String.valueOf(beacon.getMajor()), String.valueOf(beacon.getMinor()));
           // Checks again the fields the query matched on, this time comparing uuid without regard
           // to case.
           if((mBeacon != null) && (mBeacon.getMinor() == beacon.getMinor()) && (mBeacon.getMajor() == beacon.getMajor()
                   && mBeacon.getUuid().equalsIgnoreCase(beacon.getProximityUUID().toString()))){
               Logger.LogInfo(Constants.TAG, "The  " + mBeacon.getUuid() +
                       " distance " + Utils.computeAccuracy(beacon) + "  " + proximateDistance(beacon)
                       + " message " + mBeacon.getMessage());
               // Gets the stored last-seen time before sendNotification overwrites it; here the
               // result is only logged.
               BeaconsTimeUtil.calculateTime(mBeacon.getLastSeenTime());
               Logger.LogInfo(Constants.TAG, " H : " + BeaconsTimeUtil.getHours()+ " M " + BeaconsTimeUtil.getMinutes() + " S :" + BeaconsTimeUtil.getSeconds());
               sendNotification(mBeacon);
               notifySubscribers(mBeacon);
           }
       }
    }

    /**
     * The sighting is saved even when notifications are off: first-seen is cleared and last-seen
     * is set to now. A save error is printed, and the listener is still called afterwards.
     */
    private void sendNotification(PMBeacon beacon) {
        if (PMPreferenceUtil.getInstance(mContext).getPushNotification()) {
            PMNotificationUtil.getInstance(mContext).generateBeaconNotification(beacon);
        }
        beacon.setFirstTimeSeen(false);
        beacon.setLastSeenTime(System.currentTimeMillis());
        try {
            mDataBaseHelper.updateBeacon(beacon);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls the listener set most recently; if none was set, nothing happens.
     */
    private void notifySubscribers(PMBeacon beacon) {
        if (mListener != null) {
            mListener.onEnterBeaconRegion(beacon);
        }
    }

    /**
     * The region list is rebuilt from the stored beacons, named "Beacon 0", "Beacon 1" and so
     * on. A stored uuid that is not a valid UUID throws
     * IllegalArgumentException and ends the loop.
     */
    private void fetchSyncBeaconListFromDB() {

        DataBaseManager dataBaseHelper = DataBaseManager.getInstance(mContext);
        List<PMBeacon> beaconsList = dataBaseHelper.getBeaconsList();
        // Cleared first, so a reconnect rebuilds the list instead of adding to it.
        mRegionList.clear();
        for (int index =0;index <beaconsList.size(); index++) {
            PMBeacon beacon = beaconsList.get(index);
            Logger.LogInfo(Constants.TAG, "-> Beacons message " + beacon.getMessage());
            mRegionList.add(new Region("Beacon "+index, UUID.fromString(beacon.getUuid()),
                    beacon.getMajor(),
                    beacon.getMinor()));
        }
    }

    /**
     * Runs on each service-ready callback. Regions must be loaded before startMonitoring, which
     * does nothing except log while the list is empty.
     */
    private void onServiceConnected() {
        if(mBeaconManager != null) {
            fetchSyncBeaconListFromDB();
            if (isMonitoringEnable) {
                startMonitoring();
            }
        }
    }

    /**
     * Produces a label for logging only; any proximity other than the four named gets UNKNOWN.
     */
    private String proximateDistance(@NonNull Beacon beacon) {
        Utils.Proximity proximity  = Utils.computeProximity(beacon);
        String proximityString = "";
        switch (proximity) {
            case FAR:
                proximityString = "FAR";
                break;
            case NEAR:
                proximityString = "NEAR";
                break;
            case IMMEDIATE:
                proximityString = "IMMEDIATE";
                break;
            case UNKNOWN:
                proximityString = "UNKNOWN";
                break;
            default:
                proximityString = "UNKNOWN";
                break;
        }
        return proximityString;
    }

    /**
     * Entry events lead to notifications, while exit and scan events are only logged. SQL errors
     * from the lookup are printed and dropped.
     */
    private class BeaconDetectionHandler implements BeaconManager.MonitoringListener, BeaconManager.ScanStatusListener {

        public BeaconDetectionHandler() {
            mBeaconManager.setMonitoringListener(this);
            mBeaconManager.setScanStatusListener(this);
        }

        @Override
        public void onEnteredRegion(Region region, List<Beacon> list) {
            Logger.LogInfo(Constants.TAG, "onEnteredRegion " + region.getProximityUUID());
            try {
                notifyBeaconsAlert(list, region);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onExitedRegion(Region region) {
            Logger.LogInfo(Constants.TAG, "onExitedRegion " + region.getProximityUUID());
        }

        @Override
        public void onScanStart() {
            Log.v(Constants.TAG, " onScanStart ");
        }

        @Override
        public void onScanStop() {
            Log.v(Constants.TAG, " onScanStop " );
        }
    }

}
