package nz.co.jsalibrary.android.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Replacement of the jsalibrary helper (no registry serves it): device questions.
 */
public class JSADeviceUtil {

    public static boolean isOrientationLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
