/*
 * Robolectric tests that drive the editor canvas through taps, drags and the row of buttons above
 * the toolbar, checking text boxes, image pieces, the pen, the colour pickers, clearing and the
 * preview. Assertions read Main's and PuzzleView's shared fields directly and call frame()
 * wherever drawing has to run before a value is checked.
 */
package bradezo.bouquet.builder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CanvasTest extends EditorTestBase {

    /**
     * Adds a text box with the text button and draws one frame, so any layout done while drawing
     * has run before the selected piece is returned.
     */
    Piece addText() {
        main.findViewById(R.id.text).performClick();
        frame();
        return view.selectedPiece;
    }

    @Test
    public void textIsEditedTurnedColouredAndTakesTheFontPicked() throws Exception {
        startEditor();
        Piece text = addText();
        assertEquals(main.getString(R.string.promt), text.getText());
        // A tap on the box opens an edit dialog whose field starts empty rather than holding the
        // prompt text.
        tap(200, 200);
        EditText field = (EditText) shadowOf(dialog()).getView();
        assertEquals("", field.getText().toString());
        field.setText("Roses");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Roses", text.getText());

        // Two taps of slot 1 and one of slot 2 leave a net text rotation of 5.
        tapSlot(1);
        frame();
        tapSlot(1);
        frame();
        tapSlot(2);
        frame();
        assertEquals(5, text.getRotation());

        tapSlot(0);
        pickColor(false);
        frame();
        assertEquals(Color.WHITE, text.getTextPaint().getColor());

        tapSlot(3);
        // The font picker may be started after a delay, so the loop idles the main looper every 20
        // ms for up to 5 s until the request appears.
        for (int waited = 0; waited < 5000 && shadowOf(main).peekNextStartedActivityForResult() == null; waited += 20) {
            Thread.sleep(20);
            idle();
        }
        Intent fontIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        choose_font fonts = org.robolectric.Robolectric.buildActivity(choose_font.class, fontIntent).setup().get();
        // Position 4 is Monospace in choose_font's list; the picked face reaches the piece only on
        // the frame drawn after the result arrives.
        fonts.getListView().performItemClick(null, 4, 4);
        assertTrue(fonts.isFinishing());
        shadowOf(main).receiveResult(fontIntent, android.app.Activity.RESULT_OK, null);
        frame();
        assertEquals(Typeface.MONOSPACE, text.getTypeface());
    }

    @Test
    public void theTextRowActsOnlyOnASelectedBoxStillOnTheCanvas() {
        startEditor();
        Piece kept = addText();
        // A tap on empty canvas deselects the box, so slot 5 must leave it in place.
        tap(650, 700);
        tapSlot(5);
        assertSame(kept, view.pieces.get(0));

        // With a second box selected, slot 5 removes it; slot 4 must then not act on the removed
        // box, leaving only the first.
        addText();
        tapSlot(5);
        tapSlot(4);
        frame();
        assertEquals(1, view.pieces.size());
        assertSame(kept, view.pieces.get(0));
    }

    @Test
    public void textFillsItsBoxAndTheBoxKeepsItsMinimumSize() {
        startEditor();
        Piece text = addText();
        // A new text box is 500 by 300 and its text size is the largest that fits: one point more
        // overflows the 300 height.
        assertEquals(500, text.getWidth());
        assertEquals(300, text.getHeight());
        float size = text.getTextPaint().getTextSize();
        assertTrue(layoutHeight(text) <= 300);
        text.getTextPaint().setTextSize(size + 1);
        assertTrue(layoutHeight(text) > 300);

        // Dragging the top-right corner down and left past the box clamps it at the 30 by 30
        // minimum; the bottom edge stays at 400, so the top moves to 370, and the text shrinks to
        // fit.
        touch(MotionEvent.ACTION_DOWN, 600, 100);
        touch(MotionEvent.ACTION_MOVE, 100, 1000);
        touch(MotionEvent.ACTION_UP, 100, 1000);
        frame();
        assertEquals(30, text.getWidth());
        assertEquals(30, text.getHeight());
        assertEquals(370, text.getY());
        assertTrue(text.getTextPaint().getTextSize() < size);
    }

    /**
     * Uses the same layout settings as Piece.updateTextLayout, so its height matches the fitting
     * check.
     */
    static int layoutHeight(Piece text) {
        return new StaticLayout(text.getText(), text.getTextPaint(), text.getWidth(),
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false).getHeight();
    }

    @Test
    public void imagePiecesAreSelectedMovedResizedTurnedRaisedDeletedAndDropped() {
        startEditor();
        // The second flower goes on top and covers the top-left corner; a tap there picks the
        // topmost piece and deselects the other.
        pick(Main.flowerButton, 0);
        Piece lower = view.selectedPiece;
        pick(Main.flowerButton, 1);
        Piece upper = view.selectedPiece;
        frame();
        tap(600, 600);
        assertFalse(upper.isSelected());
        tap(50, 50);
        assertTrue(upper.isSelected());
        assertFalse(lower.isSelected());

        // The piece was at the origin, so dragging by 100, 200 puts it at 100, 200.
        drag(50, 50, 150, 250);
        assertEquals(100, upper.getX());
        assertEquals(200, upper.getY());

        frame();
        int right = upper.getX() + upper.getWidth();
        // Pulling the right edge 40 right and 40 up grows the 256-pixel image to 296 both ways and
        // moves its top up 40, from 200 to 160.
        touch(MotionEvent.ACTION_DOWN, right, 200);
        touch(MotionEvent.ACTION_MOVE, right + 40, 160);
        touch(MotionEvent.ACTION_UP, right + 40, 160);
        assertEquals(296, upper.getWidth());
        assertEquals(296, upper.getHeight());
        assertEquals(160, upper.getY());

        // Slot 1 turns the piece, which draws it larger; slot 0 turns it back to exactly the
        // earlier size.
        tapSlot(1);
        assertTrue(upper.getWidth() > 296);
        tapSlot(0);
        assertEquals(296, upper.getWidth());

        // Point 20, 20 is now covered only by the lower piece; slot 2 raises it to the top of the
        // list and slot 3 deletes it.
        tap(20, 20);
        assertTrue(lower.isSelected());
        tapSlot(2);
        assertSame(lower, view.pieces.get(1));
        tapSlot(3);
        assertEquals(1, view.pieces.size());
        assertSame(upper, view.pieces.get(0));

        int top = upper.getY() + 5;
        tap(250, top);
        drag(250, top, 250, 1275);
        frame();
        assertTrue(view.pieces.isEmpty());
    }

    @Test
    public void imagesKeepAtLeastOnePixelAndDoNotGrowWithTurns() {
        startEditor();
        pick(Main.otherButton, 0);
        Piece piece = view.selectedPiece;
        int size = piece.getWidth();
        // After 36 turns the size is back to its start, because each render works from the
        // original and not from the last turned bitmap.
        for (int i = 0; i < 36; i++) {
            tapSlot(1);
        }
        assertEquals(size, piece.getWidth());
        assertEquals(size, piece.getHeight());

        // A turned piece given a corner touch that does not move, then turned back, keeps its
        // first width: a zero-length resize changes nothing.
        tapSlot(1);
        frame();
        int corner = piece.getX() + piece.getWidth();
        touch(MotionEvent.ACTION_DOWN, corner, piece.getY());
        touch(MotionEvent.ACTION_MOVE, corner, piece.getY());
        touch(MotionEvent.ACTION_UP, corner, piece.getY());
        tapSlot(0);
        assertEquals(size, piece.getWidth());

        frame();
        // Dragging the corner far past the opposite side clamps the image at 1 by 1 pixel rather
        // than zero or negative.
        touch(MotionEvent.ACTION_DOWN, piece.getX() + size, piece.getY());
        touch(MotionEvent.ACTION_MOVE, -500, 900);
        assertEquals(1, piece.getWidth());
        assertEquals(1, piece.getHeight());
    }

    @Test
    public void penCyclesItsWidthsAndDrawsInTheInkColour() {
        startEditor();
        Button mode = main.findViewById(R.id.mode);
        // The mode button steps the pen width through 5, 10 and 20, then wraps back to 5.
        float[] widths = { 5, 10, 20, 5 };
        for (float width : widths) {
            mode.performClick();
            assertEquals(width, PuzzleView.strokePaint.getStrokeWidth(), 0);
        }
        drag(100, 300, 300, 300);
        // The stroke at y 300 is drawn in the ink colour, while 20 pixels below stays the black
        // canvas.
        assertEquals(Main.swatchColorValue, frame().getPixel(200, 300));
        assertEquals(Color.BLACK, frame().getPixel(200, 320));
    }

    @Test
    public void colourPickersSetTheInkAndTheCanvasColour() {
        startEditor();
        Button ink = main.findViewById(R.id.col1);
        ink.performClick();
        pickColor(false);
        assertEquals(Color.WHITE, Main.swatchColorValue);
        assertEquals(Color.WHITE, ((ColorDrawable) ink.getBackground()).getColor());

        main.findViewById(R.id.color).performClick();
        // The saturated corner gives a red canvas and leaves the ink colour alone.
        pickColor(true);
        assertEquals(Color.RED, frame().getPixel(360, 600));
        assertEquals(Color.WHITE, Main.swatchColorValue);
    }

    @Test
    public void newClearsThePiecesAndMakesTheCanvasBlack() {
        startEditor();
        pick(Main.flowerButton, 0);
        // The canvas is set to blue first, so the check shows that New resets it to black.
        Main.backgroundColor = Color.BLUE;
        main.findViewById(R.id.newb).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(view.pieces.isEmpty());
        assertEquals(Color.BLACK, frame().getPixel(100, 100));
    }

    @Test
    public void previewShowsTheDrawingAreaAndATapClosesIt() {
        startEditor();
        pick(Main.flowerButton, 0);
        Piece piece = view.selectedPiece;
        main.findViewById(R.id.preview).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        ImageView image = preview.findViewById(R.id.Image1);
        Bitmap shot = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The preview is the drawing area above the toolbar; the new piece sits at the origin, so
        // a pixel inside it matches the piece's own bitmap.
        assertEquals(view.getWidth(), shot.getWidth());
        assertEquals(view.toolbarY, shot.getHeight());
        assertEquals(piece.getBitmap().getPixel(128, 128), shot.getPixel(128, 128));
        image.performClick();
        assertFalse(preview.isShowing());
    }
}
