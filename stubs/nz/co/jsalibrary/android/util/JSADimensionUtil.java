package nz.co.jsalibrary.android.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * Replacement of the jsalibrary helper (no registry serves it): display sizes.
 */
public class JSADimensionUtil {

    /**
     * The default display's width in pixels.
     */
    public static int getDefaultDisplayWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size.x;
    }
}
