/*
 * Shared Robolectric base for the editor tests on a 360 by 640 dp extra-high-density screen, 720
 * by 1280 pixels. startEditor goes through Start, as the launcher does, so Start's static
 * preferences and ad flags are set before Main runs. Helpers then send touch events to the
 * PuzzleView, draw frames, open pickers and press dialog buttons, idling the main looper where
 * posted work must finish.
 */
package bradezo.bouquet.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Starts the editor as the launcher does and works its screen as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class EditorTestBase {
    ActivityController<Main> editor;
    Main main;
    PuzzleView view;

    Main startEditor() {
        closeEditor();
        // Each call builds a fresh Start, so its preference reads, such as an ad-free start time a
        // test has just changed, are redone.
        Activity start = Robolectric.buildActivity(Start.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        editor = Robolectric.buildActivity(Main.class, next).setup();
        main = editor.get();
        view = Main.puzzleView;
        // Clearing the queue leaves only intents the test itself causes, for follow and later
        // checks.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Ends the editor, as the system does once it has finished, which stops its timer. */
    @After
    public void closeEditor() {
        if (editor != null) {
            editor.pause().stop().destroy();
        }
    }

    <T extends Activity> T follow(Activity from, Class<T> cls) {
        // Builds the activity of the intent most recently started by from, taking it off that
        // activity's queue.
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Events go straight to the view, with the same down and event time and metaState 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    void drag(int x, int y, int toX, int toY) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    /** Taps button n of the selected piece's row above the toolbar. */
    void tapSlot(int n) {
        // Slots are buttonSize-wide cells from x 0, in the band buttonSize high just above
        // toolbarY; with a buttonSize of 100, slot 2 is tapped at x 250, 50 above the toolbar.
        tap(Main.buttonSize * n + Main.buttonSize / 2, view.toolbarY - Main.buttonSize / 2);
    }

    /** The editor's screen as drawn, with the controls of the selected piece. */
    Bitmap frame() {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    /** Opens the picker with the category button and taps a cell; returns the picker. */
    levels pick(Button category, int position) {
        category.performClick();
        levels picker = follow(main, levels.class);
        tapCell(picker, position);
        return picker;
    }

    static void tapCell(levels picker, int position) {
        GridView grid = picker.findViewById(R.id.gridview);
        // Passes the cell's own child view, so the grid must already have laid it out.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    /** Sets the open colour picker to a corner of its square (hue kept) and presses OK. */
    static void pickColor(boolean saturated) {
        // Idling first lets the dialog show and measure; y 0 is full brightness, x 0 gives no
        // saturation, white, and the measured width gives the full saturation of the kept hue.
        idle();
        View square = dialog().findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        int x = saturated ? square.getMeasuredWidth() : 0;
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 0, 0));
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void answer(int button) {
        dialog().getButton(button).performClick();
        // Idling runs the work the button posts, such as dismissing the dialog and its listener's
        // effects.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
