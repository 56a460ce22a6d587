/*
 * Holds a client ID and auth token that are set once in the constructor and can only be read
 * afterwards.
 */
package io.telbevo.proximatesdk;

import android.support.annotation.NonNull;

public class PMClientConfiguration {

    private String clientID;
    private String authToken;

    public PMClientConfiguration(@NonNull  String clientID, @NonNull String authToken) {
        this.clientID = clientID;
        this.authToken = authToken;
    }

    public String getClientID() {
        return clientID;
    }

    public String getAuthToken() {
        return authToken;
    }
}
