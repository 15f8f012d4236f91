/*
 * Reads the default display's metrics into a new DisplayMetrics through the given WindowManager.
 */
package util;

import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenMetrics {

    /** The size and density of the default display. */
    public static DisplayMetrics getDisplayMetrics(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
