/*
 * Declares the Retrofit GET /beacons call, which sends an updated_at cursor and a page number as
 * query parameters.
 */
package io.telbevo.proximatesdk;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

interface BeaconsCollectionsClient {

    @GET("/beacons")
    Call<BeaconsCollectionResponse>
    getBeaconCollections(@Query("updated_at") String lastUpdatedAt,
                         @Query("page") int page);

}
