package io.telbevo.proximatesdk.interfaces;

import io.telbevo.proximatesdk.models.PMBeacon;

/**
 * This interface should be implemented by any class whose instances are intended to be notified by
 * beacon manager when a beacon region is entered or exited.
 */
public interface PMBeaconDetectListener {

    /**
     * Called with the beacon whose region was just entered or exited.
     */
    void onEnterBeaconRegion(PMBeacon beacon);

    void onExitBeaconRegion(PMBeacon beacon);
}
