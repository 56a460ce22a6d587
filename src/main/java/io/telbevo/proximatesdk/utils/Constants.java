/*
 * Log tag, the sync-completed broadcast action and the extra key carrying its result.
 */
package io.telbevo.proximatesdk.utils;

public class Constants {
    public static final String TAG = "ProximateSDK";
    public static final String SYNC_BEACON_COMPLETED = "beacon_synced_complete";
    public static final String EXTRA_IS_SYNCED = "is_beacon_synced";
}
