/*
 * Tests of the launch path, the lock states and the picker: which screen the launcher opens, when
 * the banner shows, how the first twenty items of each category start unlocked and are saved, how
 * an open cell adds a scaled image, and how a locked cell is unlocked.
 */
package bradezo.bouquet.builder;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class LaunchTest extends EditorTestBase {

    @Test
    public void launcherOpensTheEditorWithABannerOnlyAfterTheAdFreeDay() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The package's launch intent must name Start, so every launch goes through its ad-free
        // check.
        assertEquals(Start.class.getName(), app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        startEditor();
        assertFalse(main.isFinishing());
        assertNull(main.findViewById(R.id.ad));
        assertEquals(view.getHeight() - Main.bottomBarHeight, view.toolbarY);

        // Moving the stored start two days back makes the next Start see the ad-free day as over.
        Start.prefs.edit().putLong("adFreeStartTime", System.currentTimeMillis() - 2 * Start.adFreeDuration).commit();
        startEditor();
        assertFalse(main.isFinishing());
        assertEquals(100, Main.adHeight);
        assertEquals(Main.adHeight, main.findViewById(R.id.ad).getLayoutParams().height);
        // The toolbar position is the same with the banner as without, so the ad's height does not
        // come out of the canvas view.
        assertEquals(view.getHeight() - Main.bottomBarHeight, view.toolbarY);
    }

    @Test
    public void firstTwentyItemsAreOpenLocksShowAndStatesAreReadBack() {
        startEditor();
        for (List<LevelItem> items : Arrays.asList(Main.flowerItems, Main.leafItems, Main.otherItems)) {
            // Each category has 24 items: indexes 0 to 19 start unlocked, 20 to 23 locked.
            assertEquals(24, items.size());
            for (int i = 0; i < 24; i++) {
                assertEquals(i < 20 ? "unlock" : "lock", items.get(i).getState());
            }
        }
        Bitmap lock = BitmapFactory.decodeResource(main.getResources(), R.drawable.lock);
        // A centred pixel three quarters down the lock image serves as the lock's colour; a cell
        // shows the lock when its pixel at 32, 48 matches it.
        int lockColor = lock.getPixel(lock.getWidth() / 2, lock.getHeight() * 3 / 4);
        Main.flowerButton.performClick();
        levels picker = follow(main, levels.class);
        android.widget.GridView grid = picker.findViewById(R.id.gridview);
        for (int i = 0; i < 24; i++) {
            Bitmap cell = ((BitmapDrawable) ((ImageView) grid.getChildAt(i)).getDrawable()).getBitmap();
            assertEquals("cell " + i, i >= 20, cell.getPixel(32, 48) == lockColor);
        }

        Main.leafItems.get(22).setState("unlock");
        Main.flowerItems.get(3).setState("lock");
        // States changed in memory are written by saveDrawings and must be read back by the next
        // editor; untouched neighbours keep their own states.
        Main.saveDrawings();
        startEditor();
        assertEquals("unlock", Main.leafItems.get(22).getState());
        assertEquals("lock", Main.leafItems.get(23).getState());
        assertEquals("lock", Main.flowerItems.get(3).getState());
        assertEquals("unlock", Main.flowerItems.get(4).getState());
    }

    @Test
    @Config(qualifiers = "w160dp-h480dp-xhdpi")
    public void anOpenCellAddsItsImageAtMostHalfTheScreenWideAndClosesThePicker() {
        startEditor();
        // Cell 5 is drawable leaf6, since the numbered names start at 1.
        levels picker = pick(Main.leafButton, 5);
        assertTrue(picker.isFinishing());
        assertEquals(1, view.pieces.size());
        Piece piece = view.selectedPiece;
        assertEquals(Main.EditMode.leaf, piece.getKind());
        Bitmap art = BitmapFactory.decodeResource(main.getResources(), R.drawable.leaf6);
        // On this narrow screen the art is wider than half the view, so the piece is cut down to
        // exactly half; its centre pixel on the frame matches the art's centre.
        assertTrue(art.getWidth() > view.getWidth() / 2);
        assertEquals(view.getWidth() / 2, piece.getWidth());
        assertEquals(art.getPixel(art.getWidth() / 2, art.getHeight() / 2),
                frame().getPixel(piece.getWidth() / 2, piece.getY() + piece.getHeight() / 2));
    }

    @Test
    public void aLockedCellIsUnlockedByTheRewardedAdAfterYesOnly() {
        startEditor();
        levels picker = pick(Main.otherButton, 21);
        // No on the locked cell's dialog keeps the lock and leaves the picker open.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("lock", Main.otherItems.get(21).getState());
        assertFalse(picker.isFinishing());

        tapCell(picker, 21);
        // Yes unlocks the item, closes the picker and adds no piece; the new state survives a
        // restart, while cell 20 stays locked.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("unlock", Main.otherItems.get(21).getState());
        assertTrue(picker.isFinishing());
        assertTrue(view.pieces.isEmpty());
        startEditor();
        assertEquals("unlock", Main.otherItems.get(21).getState());
        assertEquals("lock", Main.otherItems.get(20).getState());
    }
}
