/*
 * Stand-in for the Estimote SDK's SystemRequirementsChecker (the real SDK is not served here):
 * asks for the location permission that beacon scanning needs.
 */
package com.estimote.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

public class SystemRequirementsChecker {

    private static final int REQUEST_CODE = 1;

    public static void checkWithDefaultDialogs(Activity activity) {
        String permission = Manifest.permission.ACCESS_COARSE_LOCATION;
        if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{permission}, REQUEST_CODE);
        }
    }
}
