/*
 * Tests of saving and sharing the drawing and of interstitial timing. Pictures go to a MakeBouquet
 * folder in external storage and are counted there; sharing goes through a chooser with a content
 * URI from the app's file provider. The main looper's clock is moved on with later before share
 * clicks and to pass the two-minute interstitial gap, and shown ads are counted from the app's
 * log.
 */
package bradezo.bouquet.builder;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SaveShareTest extends EditorTestBase {

    static File[] saved() {
        // listFiles gives null when the folder is missing or is a plain file, taken here as no
        // saved pictures.
        File[] files = new File(Environment.getExternalStorageDirectory(), "MakeBouquet").listFiles();
        return files == null ? new File[0] : files;
    }

    static void later(int seconds) {
        // Runs the main looper's posted work with its clock moved ahead by the given seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @After
    public void grantStorage() {
        // Main.storageGranted is static and outlives one editor, so it is set back after every
        // test, whichever way the permission went.
        Main.storageGranted = true;
    }

    @Test
    public void shareSavesAPngAndOffersItThroughTheFileProviderOnce() throws Exception {
        startEditor();
        File folder = new File(Environment.getExternalStorageDirectory(), "MakeBouquet");
        // A plain file with the folder's name keeps the folder from being made, so share starts
        // nothing.
        assertTrue(folder.createNewFile());
        later(2);
        main.findViewById(R.id.share).performClick();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertTrue(folder.delete());
        later(2);
        main.findViewById(R.id.share).performClick();
        // With the name free, share saves one PNG and starts a chooser wrapping a SEND of it.
        assertEquals(1, saved().length);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The picture is handed out as a content URI through the provider's authority, not as a
        // file path.
        assertEquals("bradezo.bouquet.builder.provider", uri.getAuthority());
        try (java.io.InputStream in = main.getContentResolver().openInputStream(uri)) {
            Bitmap shared = BitmapFactory.decodeStream(in);
            assertEquals(view.getWidth(), shared.getWidth());
            assertEquals(view.toolbarY, shared.getHeight());
        }

        // While the chooser is still open, a further share starts nothing and saves nothing.
        main.findViewById(R.id.share).performClick();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(1, saved().length);

        // Once the chooser's result is back, share works again and saves a second file.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        later(2);
        main.findViewById(R.id.share).performClick();
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(2, saved().length);
    }

    @Test
    public void backAsksToSaveYesSavesWithAToastNoJustLeaves() {
        startEditor();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Yes on the back dialog saves a readable PNG, passes its path to the media scanner, shows
        // the saved toast and closes the editor.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, saved().length);
        assertNotNull(BitmapFactory.decodeFile(saved()[0].getPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved()[0].getAbsolutePath()));
        assertEquals(main.getString(R.string.img_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());

        startEditor();
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // No closes the editor too but adds no file; the one from the first half is still there.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        assertEquals(1, saved().length);
    }

    @Test
    public void withStorageRefusedShareAndSaveExplainAndAskAgain() {
        startEditor();
        Object asked = shadowOf(main).getLastRequestedPermission();
        // The editor asks for storage on start with its own request code; a result of -1,
        // PERMISSION_DENIED, is then delivered.
        assertEquals(Main.permissionRequestCode, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(Main.permissionRequestCode, Main.storagePermissions, new int[] { -1 });

        later(2);
        main.findViewById(R.id.share).performClick();
        assertEquals(main.getString(R.string.request_write_permission), shadowOf(dialog()).getMessage());
        // Share with storage refused shows the first explanation, and Yes issues a new permission
        // request.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(asked, asked = shadowOf(main).getLastRequestedPermission());

        // Saving directly shows the second explanation; Yes asks again and nothing is written.
        main.saveBouquetImage("MakeBouquet", false);
        assertEquals(main.getString(R.string.request_write_permission2), shadowOf(dialog()).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(asked, shadowOf(main).getLastRequestedPermission());
        assertEquals(0, saved().length);
    }

    /**
     * Running total of logged ad shows, kept between calls to adsShown.
     */
    static int shown;

    void erase() {
        main.findViewById(R.id.newb).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** Interstitials shown since the last call, as the app's own callback logs them. */
    static int adsShown() {
        int all = 0;
        // Counts every logged show message for the tag; only the ones since the previous call are
        // returned.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG")) {
            if (item.msg.equals("The interstitial ad was shown.")) all++;
        }
        int since = all - shown;
        shown = all;
        return since;
    }

    @Test
    public void interstitialsWaitForTheAdFreeDayThenShowOnTheThirdCallOrAfterTwoMinutes() {
        // shown is static, so it is reset before this test starts counting.
        shown = 0;
        startEditor();
        // Inside the ad-free day, three erasures show no interstitial.
        for (int i = 0; i < 3; i++) {
            erase();
        }
        assertEquals(0, adsShown());

        Start.prefs.edit().putLong("adFreeStartTime", System.currentTimeMillis() - 2 * Start.adFreeDuration).commit();
        startEditor();
        // adCountdown is static and may carry over from earlier editors, so it is set back to 3.
        Start.adCountdown = 3;
        erase();
        erase();
        assertEquals(0, adsShown());
        erase();
        // The third erase after the reset shows one ad; the next erase shows none.
        assertEquals(1, adsShown());

        erase();
        assertEquals(0, adsShown());
        // After more than two minutes of looper time, the next erase shows an ad without waiting
        // for the count.
        later(121);
        erase();
        assertEquals(1, adsShown());
    }
}
