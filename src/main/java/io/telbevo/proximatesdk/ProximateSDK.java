package io.telbevo.proximatesdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.estimote.sdk.SystemRequirementsChecker;

import io.telbevo.proximatesdk.models.PMUser;
import io.telbevo.proximatesdk.utils.Constants;

import java.sql.SQLException;

/**
 * The beacon manager to handle beacon monitoring in the background, should be ideally initialized in Application Class,
 * call {@link ProximateSDK#initialize(PMClientConfiguration)} to initialise beacon manager after you have PMClientConfiguration
 * details to start beacon services. Once initialized beacon manager will sync beacon details once every hour and listen
 * for beacon, when beacon found it triggers the user while in the beacon region unless and until you stop beacon service
 * with {@code ProximateSDK#getPMBeaconManager().disConnected()} so don't forget to destroy it! its running on background services.
 */
public class ProximateSDK {

    /**
     * Static, and assigned before initialize runs its checks, so they keep the passed values even
     * when initialize throws.
     */
    private static String sClientID = null;
    private static String sAuthToken = null;
    private static ProximateSDK sharedInstance = null;
    private Context mContext;
    private PMBeaconManager mPMBeaconManager;

    // Prevent direct instantiation.
    private ProximateSDK(Context context) {
        mContext = context;
    }

    /**
     * Get an instance of beacon manager.
     *
     * @param context A non-null context that will be used to resolve resources.
     * @return An instance of beacon manager.
     */
    public static synchronized ProximateSDK getInstance(@NonNull Context context) {
        if (sharedInstance == null) {
            sharedInstance = new ProximateSDK(context);
        }
        return sharedInstance;
    }

    /**
     * Initialize the beacon manager before use it. This method needs to be called before any other
     * method in this instance of beacon manager can be used.
     *
     * @param clientConfiguration A non null {@link PMClientConfiguration} object contain client id and token.
     * @throws IllegalStateException if you are not set client id or auth token
     */
    public void initialize(@NonNull PMClientConfiguration clientConfiguration) {

        sClientID = clientConfiguration.getClientID();
        sAuthToken = clientConfiguration.getAuthToken();

        // The client id and token have already been stored at this point, even if this or a later
        // check throws.
        if (mContext == null) {
            throw new IllegalStateException("context should be initialized");
        }

        if (sClientID == null) {
            throw new IllegalStateException("clientID should should be initialized");
        }

        if (sAuthToken == null) {
            throw new IllegalStateException("authToken should should be initialized");
        }

        init();
    }

    private void init() {

        // Must be set before the receiver below is registered, because onReceive uses
        // mPMBeaconManager without a null check.
        mPMBeaconManager = PMBeaconManager.getInstance(mContext);

        // Order: start a sync now, schedule hourly syncs, then listen for sync results so
        // monitoring can be restarted.
        PMBeaconSyncManager.syncBeacon(mContext);

        ScheduleSyncingUtil.getIntance(mContext).setSyncingSchedule();

        // A repeated initialize registers the receiver only once.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mSyncCompleteBroadcast);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mSyncCompleteBroadcast,
                new IntentFilter(Constants.SYNC_BEACON_COMPLETED));
    }

    // Provide instance of PMBeaconManager currently running to handle beacon monitoring.
    public PMBeaconManager getPMBeaconManager() {
        return mPMBeaconManager;
    }

    public static void checkUserPermissions(@NonNull Activity activity) {
        SystemRequirementsChecker.checkWithDefaultDialogs(activity);
    }

    // Set PMUser object to database.
    public void setPMUser(@NonNull PMUser pmUser) {
        // Users are stored through the beacon manager's database helper, so this works only after
        // initialize.
        if (mPMBeaconManager != null) {
            try {
                mPMBeaconManager.mDataBaseHelper.insertOrUpdateProximateUser(pmUser);
            } catch (SQLException e) {
                throw new IllegalStateException("PMUser could not be saved", e);
            }
        } else {
            throw new IllegalStateException("Please call  initialize() method before call this method");
        }
    }

    // Get PMUser object from database.
    public PMUser getPMUser() {
        if (mPMBeaconManager != null) {
            try {
                return mPMBeaconManager.mDataBaseHelper.getProximateUser();
            } catch (SQLException e) {
                e.printStackTrace();
                // Null here means the read failed.
                return null;
            }
        } else {
            throw new IllegalStateException("Please call  initialize() method before call this method");
        }
    }

    private BroadcastReceiver mSyncCompleteBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a successful sync restarts monitoring. A running service is disconnected first
            // so connect() always starts from a stopped state.
            if (intent.getExtras().getBoolean(Constants.EXTRA_IS_SYNCED)) {
                if (mPMBeaconManager.isServiceRunning()) {
                    mPMBeaconManager.disConnected();
                }
                mPMBeaconManager.connect();
            }
        }
    };
}
