/*
 * Holds one beacon in three forms. Gson maps the JSON keys through the SerializedName fields,
 * OrmLite stores the same fields as columns through DatabaseField, and Parcelable carries the
 * beacon inside an Intent, such as a notification's tap Intent. The Parcel constructor must read
 * the fields in exactly the order writeToParcel writes them, so a new field has to go at the same
 * place in both. id is the table's primary key.
 */
package io.telbevo.proximatesdk.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

/**
 * One beacon as the server sends it and as it is stored. last_seen_time and first_time_seen are
 * kept locally only.
 */
public class PMBeacon implements Parcelable {

    @SerializedName("id")
    @DatabaseField(columnName = "id", id = true)
    private String id;
    @SerializedName("uuid")
    @DatabaseField(columnName = "uuid")
    private String uuid;
    @SerializedName("major")
    @DatabaseField(columnName = "major")
    private int major;
    @SerializedName("minor")
    @DatabaseField(columnName = "minor")
    private int minor;
    @SerializedName("title")
    @DatabaseField(columnName = "title")
    private String title;
    @SerializedName("message")
    @DatabaseField(columnName = "message")
    private String message;
    @SerializedName("image_url")
    @DatabaseField(columnName = "image_url")
    private String imageUrl;
    @SerializedName("created_at")
    @DatabaseField(columnName = "created_at")
    private String createdAt;
    @SerializedName("updated_at")
    @DatabaseField(columnName = "updated_at")
    private String updateAt;
    /**
     * Not in the JSON, so Gson leaves it at 0 for beacons fresh from the server; the tests expect
     * it to turn positive once the beacon has been entered.
     */
    @DatabaseField(columnName = "last_seen_time")
    private long lastSeenTime;
    /**
     * Stored only: the class has a setter for it but no getter.
     */
    @DatabaseField(columnName = "first_time_seen")
    private boolean firstTimeSeen;

    // Needed by OrmLite and Gson.
    public PMBeacon() {
    }

    /**
     * Reads back in writeToParcel's order; a mismatch would shift every later field.
     */
    protected PMBeacon(Parcel in) {
        id = in.readString();
        uuid = in.readString();
        major = in.readInt();
        minor = in.readInt();
        title = in.readString();
        message = in.readString();
        imageUrl = in.readString();
        createdAt = in.readString();
        updateAt = in.readString();
        lastSeenTime = in.readLong();
        // The boolean travels as a byte; any nonzero value reads as true.
        firstTimeSeen = in.readByte() != 0;
    }

    /**
     * Android uses CREATOR to rebuild the beacon when an Intent extra holding it is unparceled.
     */
    public static final Creator<PMBeacon> CREATOR = new Creator<PMBeacon>() {
        @Override
        public PMBeacon createFromParcel(Parcel in) {
            return new PMBeacon(in);
        }

        @Override
        public PMBeacon[] newArray(int size) {
            return new PMBeacon[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(uuid);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(imageUrl);
        dest.writeString(createdAt);
        dest.writeString(updateAt);
        dest.writeLong(lastSeenTime);
        dest.writeByte((byte) (firstTimeSeen ? 1 : 0));
    }

    public String getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdateAt() {
        return updateAt;
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }

    /**
     * Setting 0 makes the beacon look never seen; the tests do this before entering a beacon to
     * show that the time is saved again.
     */
    public void setLastSeenTime(long lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }

    public void setFirstTimeSeen(boolean firstTimeSeen) {
        this.firstTimeSeen = firstTimeSeen;
    }
}
