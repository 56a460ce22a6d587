/*
 * Keeps the local SQLite store of beacons and of the user record through ORMLite, behind one
 * shared instance that other classes get from getInstance. Both tables are created when the
 * database is first opened, and each DAO is built on first use and then cached. Sync code feeds
 * server beacons into insertBeacons, which matches on uuid, major and minor rather than id.
 * Detection code finds beacons with getBeacon and saves sighting state with updateBeacon. Most
 * helpers pass SQLException on to the caller, but getBeaconsList catches it and returns an empty
 * list.
 */
package io.telbevo.proximatesdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import io.telbevo.proximatesdk.models.PMBeacon;
import io.telbevo.proximatesdk.models.PMUser;
import io.telbevo.proximatesdk.utils.Constants;
import io.telbevo.proximatesdk.utils.Logger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DataBaseManager extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "ProximateSDK";
    private static final int VERSION = 1;

    private Dao<PMUser, Integer> proximateUserDao = null;
    private Dao<PMBeacon, Integer> proixmateBeaconsDao = null;
    private static DataBaseManager mInstance;
    private static Context mContext;

    /**
     * Every call stores the given context, but only the first call builds the instance, so the
     * helper keeps the context it was opened with.
     */
    protected static DataBaseManager getInstance(Context context) {
        mContext = context;
        if (mInstance == null) {
           mInstance = new DataBaseManager();
        }
        return mInstance;
    }

    /**
     * Reads the static mContext, so getInstance has to assign it before this constructor runs.
     */
    private DataBaseManager() {
        super(mContext, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Errors while creating a table are printed and not rethrown.
        try {
            TableUtils.createTable(connectionSource, PMBeacon.class);
            TableUtils.createTable(connectionSource, PMUser.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }

    protected Dao<PMBeacon, Integer> getBeaconsDao() throws SQLException {
        if (proixmateBeaconsDao == null) {
            proixmateBeaconsDao = getDao(PMBeacon.class);
        }
        return proixmateBeaconsDao;
    }

    protected Dao<PMUser, Integer> getProximateUserDao() throws SQLException {
        if (proximateUserDao == null) {
            proximateUserDao = getDao(PMUser.class);
        }
        return proximateUserDao;
    }

    /**
     * Upserts one server beacon, found by its uuid, major and minor. If a row matches and its
     * updated_at text differs, ignoring case, the listed columns are copied onto that row. An
     * equal timestamp writes nothing, and columns left out of the list keep their stored values.
     * With no match, the beacon is saved with createOrUpdate, which keys on its own id.
     */
    protected void insertBeacons(PMBeacon beacons) throws SQLException {
        PMBeacon localBeacon = getBeacon(beacons.getUuid(), String.valueOf(beacons.getMajor()), String.valueOf(beacons.getMinor()));
        if (localBeacon != null){
            Logger.LogInfo(Constants.TAG, "Beacons already Exist " + beacons.getId());
            if (!beacons.getUpdateAt().equalsIgnoreCase(localBeacon.getUpdateAt())) {
                Logger.LogInfo(Constants.TAG, "Beacon need to  update");
                UpdateBuilder<PMBeacon, Integer> updateBuilder = getBeaconsDao().updateBuilder();
                // The update is keyed by the id of the matched row.
                updateBuilder.where().eq("id", localBeacon.getId());
                updateBuilder.updateColumnValue("minor", beacons.getMinor());
                updateBuilder.updateColumnValue("major", beacons.getMajor());
                updateBuilder.updateColumnValue("uuid", beacons.getUuid());
                updateBuilder.updateColumnValue("title", beacons.getTitle());
                updateBuilder.updateColumnValue("message", beacons.getMessage());
                updateBuilder.updateColumnValue("image_url", beacons.getImageUrl());
                updateBuilder.updateColumnValue("updated_at", beacons.getUpdateAt());
                updateBuilder.updateColumnValue("created_at", beacons.getCreatedAt());
                int rowUpdatedCount = updateBuilder.update();
                if (rowUpdatedCount > 0) {
                    Logger.LogInfo(Constants.TAG, "Beacons updated");
                }
            } else {
                Logger.LogInfo(Constants.TAG, "No need to update Beacons");
            }
        } else {
            Logger.LogInfo(Constants.TAG, "Beacons already not Exist " + beacons.getId());
            getBeaconsDao().createOrUpdate(beacons);
        }
    }

    /**
     * Writes all fields of the beacon to the row with the same id and returns ORMLite's count of
     * changed rows.
     */
    protected int updateBeacon(PMBeacon beacons) throws SQLException {
        return getBeaconsDao().update(beacons);
    }

    /**
     * Matches on the id column and returns the number of rows removed, which is 0 when no row has
     * that id; only a count of exactly 1 is logged.
     */
    protected int deleteBeacon(String beaconId) throws SQLException {
        DeleteBuilder<PMBeacon, Integer> deleteBuilder =
                getBeaconsDao().deleteBuilder();
        deleteBuilder.where().eq("id",
                beaconId);
        int status = deleteBuilder.delete();
        if (status == 1) {
            Logger.LogDebug(Constants.TAG," Deleted Beacons -> " + beaconId);
        }
        return status;
    }

    /**
     * If the query throws, the empty list created above is returned, so an error looks the same as
     * an empty table.
     */
    protected List<PMBeacon> getBeaconsList() {
        List<PMBeacon> beaconsList = new ArrayList<>();
        try {
            beaconsList = getBeaconsDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return beaconsList;
    }

    /**
     * Major and minor are compared as strings, and uuid uses exact SQL equality, so the argument
     * must have the same letter case as the stored value. Returns the first match, or null.
     */
    protected PMBeacon getBeacon(String uuid, String major, String minor) throws SQLException {
        return getBeaconsDao().queryBuilder().where()
                .eq("minor", minor).and()
                .eq("major", major).and().eq("uuid", uuid)
                .queryForFirst();
    }

    protected void insertOrUpdateProximateUser(PMUser proximateUser) throws SQLException {
        getProximateUserDao().createOrUpdate(proximateUser);
    }

    /**
     * Returns the first row of the user table, or null when the table is empty.
     */
    protected PMUser getProximateUser() throws SQLException {
        return getProximateUserDao().queryBuilder().queryForFirst();
    }
}
