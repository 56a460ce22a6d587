/*
 * Stand-in for the Estimote SDK's BeaconManager (the real SDK is not served here, and it drives
 * the Bluetooth radio). The radio's part is setBeaconsInRange: a run says which beacons are in
 * range now, and every connected manager reports region entry and exit on the main looper.
 */
package com.estimote.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BeaconManager {

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface MonitoringListener {
        void onEnteredRegion(Region region, List<Beacon> beacons);

        void onExitedRegion(Region region);
    }

    public interface ScanStatusListener {
        void onScanStart();

        void onScanStop();
    }

    private static final Set<BeaconManager> CONNECTED = new CopyOnWriteArraySet<>();
    private static volatile List<Beacon> sBeaconsInRange = new ArrayList<>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // Regions by identifier: monitoring a region again under the same identifier replaces it.
    private final Map<String, Region> mRegions = new LinkedHashMap<>();
    private final Set<String> mEnteredRegions = new HashSet<>();
    private MonitoringListener mMonitoringListener;
    private ScanStatusListener mScanStatusListener;

    public BeaconManager(Context context) {
    }

    public static void setBeaconsInRange(List<Beacon> beacons) {
        sBeaconsInRange = new ArrayList<>(beacons);
        for (BeaconManager manager : CONNECTED) {
            manager.mHandler.post(manager::scan);
        }
    }

    public void connect(final ServiceReadyCallback callback) {
        CONNECTED.add(this);
        mHandler.post(callback::onServiceReady);
    }

    public void disconnect() {
        CONNECTED.remove(this);
        mRegions.clear();
        mEnteredRegions.clear();
    }

    public void setMonitoringListener(MonitoringListener listener) {
        mMonitoringListener = listener;
    }

    public void setScanStatusListener(ScanStatusListener listener) {
        mScanStatusListener = listener;
    }

    public void startMonitoring(Region region) {
        if (!CONNECTED.contains(this)) {
            return;
        }
        if (mRegions.isEmpty()) {
            mHandler.post(() -> {
                if (mScanStatusListener != null) {
                    mScanStatusListener.onScanStart();
                }
            });
        }
        mRegions.put(region.getIdentifier(), region);
        mHandler.post(this::scan);
    }

    public void stopMonitoring(Region region) {
        mEnteredRegions.remove(region.getIdentifier());
        if (mRegions.remove(region.getIdentifier()) != null && mRegions.isEmpty() && mScanStatusListener != null) {
            mHandler.post(mScanStatusListener::onScanStop);
        }
    }

    // One pass of the radio: a region goes from no beacon in range to some (entry) or back (exit).
    private void scan() {
        for (Region region : new ArrayList<>(mRegions.values())) {
            List<Beacon> inRegion = new ArrayList<>();
            for (Beacon beacon : sBeaconsInRange) {
                if (region.contains(beacon)) {
                    inRegion.add(beacon);
                }
            }
            if (!inRegion.isEmpty() && mEnteredRegions.add(region.getIdentifier())) {
                if (mMonitoringListener != null) {
                    mMonitoringListener.onEnteredRegion(region, inRegion);
                }
            } else if (inRegion.isEmpty() && mEnteredRegions.remove(region.getIdentifier())) {
                if (mMonitoringListener != null) {
                    mMonitoringListener.onExitedRegion(region);
                }
            }
        }
    }
}
