/*
 * A user row for OrmLite with the app-supplied id as primary key, so setting a user with an
 * existing id replaces the stored name instead of adding a row.
 */
package io.telbevo.proximatesdk.models;

import com.j256.ormlite.field.DatabaseField;

/**
 * The app's user. The app gives the id, so setting a user with the same id updates it.
 */
public class PMUser {

    @DatabaseField(columnName = "id", id = true)
    private int id;
    @DatabaseField(columnName = "first_name")
    private String firstName;

    // Needed by OrmLite.
    public PMUser() {
    }

    public PMUser(int id, String firstName) {
        this.id = id;
        this.firstName = firstName;
    }

    public String getFirstName() {
        return firstName;
    }
}
