/*
 * Helpers for runtime permissions: one checks a request's grant results, the other builds an
 * intent that opens this app's settings page.
 */
package com.alsanix.android.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

public class MYTPermissionUtil {

    /**
     * True only when there is at least one result and every one was granted.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // An empty array, which Android delivers when the request is interrupted, counts as a
        // denial.
        if (grantResults.length < 1) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens this app's page in the system settings, where a permanently denied permission can
     * still be granted.
     */
    public static Intent getAppSettingsIntent(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI picks which app's details page opens.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        return intent;
    }
}
