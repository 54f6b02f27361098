package nz.co.jsalibrary.android.util;

import android.util.Log;

import java.util.Arrays;

/**
 * Replacement of the jsalibrary helper (no registry serves it): thin android.util.Log wrappers.
 * The two-argument i takes the message first and the tag second, as the app calls it.
 */
public class JSALogUtil {
    public static final String TAG = "JSA";

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void i(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void i(String message, String tag) {
        Log.i(tag, String.valueOf(message));
    }

    /**
     * Logs the calling class and method with the given arguments, e.g. "MYTGeoFenceUtil.addGeoFences [12]".
     */
    public static void currentMethod(Object... args) {
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        String className = caller.getClassName().substring(caller.getClassName().lastIndexOf('.') + 1);
        String message = className + "." + caller.getMethodName();
        if (args != null && args.length > 0) {
            message += " " + Arrays.toString(args);
        }
        Log.d(TAG, message);
    }
}
