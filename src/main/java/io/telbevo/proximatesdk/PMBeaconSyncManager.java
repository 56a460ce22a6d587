/*
 * Downloads beacon changes from the server on a background worker, applies them to the local
 * database and then broadcasts whether the sync finished. syncBeacon must run first, because it
 * stores the context and the database helper in static fields that onHandleIntent and sendIntent
 * read. Each sync sends the updated_at of the last stored beacon as a cursor and requests pages
 * until it reaches the server's last page. For each page it inserts or updates the returned
 * beacons and deletes the listed ids. A reply other than 200, or an I/O error, ends the sync with
 * a false result.
 */
package io.telbevo.proximatesdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import io.telbevo.proximatesdk.models.PMBeacon;
import io.telbevo.proximatesdk.utils.Constants;
import io.telbevo.proximatesdk.utils.Logger;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/*
* Local Broacast sender on Beacon synced
*
* */
public class PMBeaconSyncManager extends IntentService {

    private static DataBaseManager dataBaseManager;
    /**
     * The page counters belong to the service instance and are reset when each sync starts.
     */
    private int mCurrentPage = 1;
    private int mLastPage = 0;
    private static Context sContext;
    private static final String ACTION_UPDATE_BEACONS = "io.telbevo.proximatesdk.services.action.update.beacons";

    public PMBeaconSyncManager() {
        super("PMBeaconSyncManager");
    }

    protected static void syncBeacon(Context context) {
        sContext = context;
        dataBaseManager = DataBaseManager.getInstance(sContext);
        Intent intent = new Intent(context, PMBeaconSyncManager.class);
        intent.setAction(ACTION_UPDATE_BEACONS);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPDATE_BEACONS.equals(action)) {
                // Reset because one service instance can handle several queued intents, and page
                // state left over from the previous sync would otherwise carry into this one.
                mCurrentPage = 1;
                // get Last updated beacons data
                List<PMBeacon> beaconsList = dataBaseManager.getBeaconsList();
                if(beaconsList.size() > 0) {
                    // The cursor is the updated_at of whichever row queryForAll returns last; an
                    // empty table sends an empty string.
                    sendBeaconCollectionRequest(beaconsList.get(beaconsList.size()-1).getUpdateAt());
                } else {
                    sendBeaconCollectionRequest("");
                }
            }
        }
    }

    private void sendBeaconCollectionRequest(String updateAt) {
        BeaconsCollectionsClient beaconsCollectionsClient = ServiceGenerator.createService(BeaconsCollectionsClient.class, "");
        Call<BeaconsCollectionResponse> beaconCollections = beaconsCollectionsClient.getBeaconCollections(updateAt, mCurrentPage);
        try {
            // execute blocks until the reply arrives; this runs on the IntentService worker
            // thread.
            Response<BeaconsCollectionResponse> response = beaconCollections.execute();
            Logger.LogInfo(Constants.TAG, "beacons list response -> " + response.raw());
            if (response.code() == 200) {
                BeaconsCollectionResponse beaconsCollectionResponse = response.body();
                // The next page is one past the page the server reports. Example: current page 1
                // with last_page 3 gives 2, which is at most 3, so another request follows; after
                // page 3 the next value is 4 and the sync reports success.
                mCurrentPage = beaconsCollectionResponse.currentPage;
                mLastPage = beaconsCollectionResponse.last_page;
                mCurrentPage++;
                List<PMBeacon> beaconsList = beaconsCollectionResponse.data.beaconsList;
                List<String> deletedList = beaconsCollectionResponse.data.deletedBeaconList;
                // Deletions run after insertions for each page.
                insertNewBeacons(beaconsList);
                deleteBeacons(deletedList);
                List<PMBeacon> beaconListFromDb = dataBaseManager.getBeaconsList();
                for (int index = 0; index < beaconListFromDb.size(); index++) {
                    Logger.LogInfo(Constants.TAG, "-> Beacons " + beaconListFromDb.get(index).getMessage() + " uuid "
                            + beaconListFromDb.get(index).getUuid() + " major " + beaconListFromDb.get(index).getMajor() +
                            "minor " + beaconListFromDb.get(index).getMinor());
                }
                if (mCurrentPage <= mLastPage) {
                    Logger.LogInfo(Constants.TAG, "-> Beacons Call again mCurrentPage " + mCurrentPage + "mLastPage " + mLastPage);
                    // Each further page recurses, adding a stack frame. Every page of one sync
                    // asks with the same cursor.
                    sendBeaconCollectionRequest(updateAt);
                } else {
                    sendIntent(true);
                }
            } else {
                sendIntent(false);
            }
        } catch (IOException e) {
            Logger.LogInfo(Constants.TAG, " error on get beacons -> " + e.getMessage());
            e.printStackTrace();
            sendIntent(false);
        }
    }

    /**
     * A failed delete is logged and skipped, so the rest of the list is still processed.
     */
    private void deleteBeacons(List<String> deletedList ) {
        for (int index = 0; index < deletedList.size(); index ++) {
            try {
                dataBaseManager.deleteBeacon(deletedList.get(index));
            } catch (SQLException e) {
                e.printStackTrace();
                Logger.LogInfo(Constants.TAG, "Error while deleting beacons " + e );
            }
        }
    }

    /**
     * Uuids are lowercased to match the form PMBeaconManager looks up on a sighting. Last-seen and
     * first-seen are set here, but they reach only newly created rows, since the update path in
     * insertBeacons writes only its listed columns. A failure on one beacon does not stop the
     * others.
     */
    private void insertNewBeacons(List<PMBeacon> beaconsList) {

        for (int index = 0; index < beaconsList.size(); index++) {
            Logger.LogInfo(Constants.TAG, "-> Beacons message " + beaconsList.get(index).getMessage());
            try {
                beaconsList.get(index).setUuid(beaconsList.get(index).getUuid().toLowerCase());
                beaconsList.get(index).setLastSeenTime(System.currentTimeMillis());
                beaconsList.get(index).setFirstTimeSeen(true);
                dataBaseManager.insertBeacons(beaconsList.get(index));
                Logger.LogInfo(Constants.TAG, " Beacons inserted");
            } catch (SQLException e) {
                e.printStackTrace();
                Logger.LogInfo(Constants.TAG, "Beacons not inserted " + e);
            }
        }
    }

    /**
     * Uses the context stored by syncBeacon; the broadcast stays within this app's process.
     */
    private void sendIntent(Boolean isSynced) {
        Intent intent = new Intent(Constants.SYNC_BEACON_COMPLETED);
        intent.putExtra(Constants.EXTRA_IS_SYNCED, isSynced);
        LocalBroadcastManager.getInstance(sContext).sendBroadcast(intent);
    }
}
