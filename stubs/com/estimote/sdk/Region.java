/*
 * Stand-in for the Estimote SDK's Region (the real SDK is not served here): the beacons of one
 * UUID, narrowed by major and minor where they are not null.
 */
package com.estimote.sdk;

import java.util.UUID;

public class Region {

    private final String identifier;
    private final UUID proximityUUID;
    private final Integer major;
    private final Integer minor;

    public Region(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    public String getIdentifier() {
        return identifier;
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }

    boolean contains(Beacon beacon) {
        return proximityUUID.equals(beacon.getProximityUUID())
                && (major == null || major == beacon.getMajor())
                && (minor == null || minor == beacon.getMinor());
    }
}
