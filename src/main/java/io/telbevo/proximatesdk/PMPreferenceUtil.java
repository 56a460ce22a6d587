/*
 * Stores the SDK's settings in one private SharedPreferences file through a lazily created
 * singleton: a login flag, an auth token, a client id and two push notification switches. Each
 * setter writes through the one shared editor and commits synchronously, so the value is on disk
 * before the setter returns. Each getter reads straight from the preferences and falls back to its
 * own default.
 */
package io.telbevo.proximatesdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Utility class to handle SDK preference retrieving and saving.
 */

public class PMPreferenceUtil {

    /**
     * Built from the context of the first getInstance call; the context passed to later calls is
     * not used.
     */
    private static PMPreferenceUtil mInstance = null;
    private final String PREFERENCE_NAME = "proximate_sdk_preference";
    private SharedPreferences mSharedPref;
    private SharedPreferences.Editor editor;
    private static final String KEY_IS_LOGIN = "is_login";
    private static final String KEY_TOKEN = "auth_token";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_IS_PUSH_SOUND = "is_push_notification_sound";
    private static final String KEY_IS_PUSH_NOTIFICATION = "is_push_notification";

    private PMPreferenceUtil(Context context) {
        mSharedPref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = mSharedPref.edit();
    }

    protected static PMPreferenceUtil getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PMPreferenceUtil(context);
        }
        return mInstance;
    }

    protected void setAuthToken(String authToken) {
        editor.putString(KEY_TOKEN, authToken);
        editor.commit();
    }

    protected String getAuthToken() {
        // Returns an empty string when no token has been saved.
        return mSharedPref.getString(KEY_TOKEN, "");
    }

    protected void setIsLogin(boolean isLogin) {
        editor.putBoolean(KEY_IS_LOGIN, isLogin);
        editor.commit();
    }

    protected boolean getIsLogin() {
        return mSharedPref.getBoolean(KEY_IS_LOGIN, false);
    }

    protected void setClientId(String id) {
        editor.putString(KEY_CLIENT_ID, id);
        editor.commit();
    }

    protected String getClientId() {
        // Returns "0" until a client id has been stored.
        return mSharedPref.getString(KEY_CLIENT_ID, "0");
    }

    protected void setPushSoundSetting(boolean value) {
        editor.putBoolean(KEY_IS_PUSH_SOUND, value);
        editor.commit();
    }

    protected boolean getPushSoundSetting() {
        // Push sound is treated as on until it is explicitly set to false.
        return mSharedPref.getBoolean(KEY_IS_PUSH_SOUND, true);
    }

    protected void setPushNotification(boolean value) {
        editor.putBoolean(KEY_IS_PUSH_NOTIFICATION, value);
        editor.commit();
    }

    protected boolean getPushNotification() {
        // Push notifications are likewise treated as on until set to false.
        return mSharedPref.getBoolean(KEY_IS_PUSH_NOTIFICATION, true);
    }
}
