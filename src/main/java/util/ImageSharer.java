/*
 * Asks the media scanner to index one saved PNG file.
 */
package util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Hands a saved picture to the media scanner, so it shows in the gallery and to other apps.
 */
public class ImageSharer {

    public ImageSharer(Context context, File image) {
        // The scan starts when the object is built; the null callback means no notice when it
        // finishes.
        MediaScannerConnection.scanFile(context, new String[] { image.getAbsolutePath() },
                new String[] { "image/png" }, null);
    }
}
