/*
 * Gson fills this from each page of the beacon list: the page numbers tell the caller whether more
 * pages follow, and data holds the beacons to store and the deleted entries as strings.
 */
package io.telbevo.proximatesdk;

import com.google.gson.annotations.SerializedName;

import io.telbevo.proximatesdk.models.PMBeacon;

import java.util.List;

/**
 * One page of the server's beacon list: {"current_page", "last_page", "data": {"beacons", "deleted_beacons"}}.
 */
class BeaconsCollectionResponse {

    @SerializedName("current_page")
    int currentPage;
    /**
     * Has no annotation, so Gson matches it to last_page by the field name.
     */
    int last_page;
    Data data;

    static class Data {
        @SerializedName("beacons")
        List<PMBeacon> beaconsList;
        @SerializedName("deleted_beacons")
        List<String> deletedBeaconList;
    }
}
