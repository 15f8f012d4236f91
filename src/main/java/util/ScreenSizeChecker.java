/*
 * Compares the current configuration's screen width in dp, which follows the orientation, against
 * a threshold.
 */
package util;

import android.content.res.Resources;

public class ScreenSizeChecker {

    /** Whether the screen is at least dp density-independent pixels wide. */
    public static boolean isWidthAtLeast(int dp, Resources resources) {
        return resources.getConfiguration().screenWidthDp >= dp;
    }
}
