/*
 * Models one item placed on the editor canvas: its kind, position, drawn size and selection, plus
 * either a bitmap with its unturned size and angle, or a string with its paint, typeface and
 * accumulated rotation. Image edits go through setImageSize and rotateBy, which both rebuild the
 * drawn bitmap in render. Text pieces get their box from outside through setTextWidth and
 * setTextHeight and must then call updateTextLayout to fit the font. Text colour and typeface are
 * read from the editor's shared static state at each layout.
 */
package bradezo.bouquet.builder;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import bradezo.bouquet.builder.Main.EditMode;

/**
 * One piece on the canvas: an image (flower, leaf, other) or a text box. An image piece keeps its
 * original bitmap, and every resize or turn is made again from it, so the picture neither blurs
 * nor grows. New pieces start selected.
 */
public class Piece {
    private final EditMode kind;
    private int x;
    private int y;
    private int width;
    private int height;
    private boolean selected = true;

    private Bitmap original;
    private Bitmap bitmap;
    // size of the unturned image, and its angle
    private float imageWidth;
    private float imageHeight;
    private float angle;

    private String text;
    private final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private Typeface typeface = Typeface.DEFAULT;
    private int rotation;

    public Piece(Bitmap image, Point pos, EditMode kind) {
        this.kind = kind;
        x = pos.x;
        y = pos.y;
        original = image;
        bitmap = image;
        imageWidth = width = image.getWidth();
        imageHeight = height = image.getHeight();
    }

    /**
     * A text piece starts with zero width and height and a size-40 paint; until its box is set,
     * updateTextLayout falls back to size 1.
     */
    public Piece(String text, Point pos, EditMode kind) {
        this.kind = kind;
        this.text = text;
        x = pos.x;
        y = pos.y;
        textPaint.setColor(PuzzleView.textColor);
        textPaint.setTextSize(40);
    }

    public EditMode getKind() { return kind; }

    public int getX() { return x; }
    public int getY() { return y; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setWidth(int width) { this.width = width; }
    public void setHeight(int height) { this.height = height; }
    public void setTextWidth(int width) { this.width = width; }
    public void setTextHeight(int height) { this.height = height; }

    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }

    public Bitmap getBitmap() { return bitmap; }

    /**
     * Resizes the image as drawn to height by width. A turned image is drawn larger than its
     * unturned size, so the unturned size is scaled by the same factors.
     */
    public void setImageSize(int height, int width) {
        // Scales the unturned size by the ratio of asked to current drawn size. Example: an
        // unturned 100-wide image at 45 degrees is drawn about 141 wide; asking for 282 gives
        // imageWidth 100 * 282 / 141 = 200, and render then draws the 200-wide image turned, about
        // 282 wide again. Sizes below 1 are taken as 1.
        imageWidth = imageWidth * Math.max(1, width) / bitmap.getWidth();
        imageHeight = imageHeight * Math.max(1, height) / bitmap.getHeight();
        render();
    }

    /** Turns the image about its centre. */
    public void rotateBy(float degrees) {
        // The remainder keeps the angle within one turn either way. The centre is taken before
        // render changes width and height, then x and y are moved so the new bitmap keeps it; e.g.
        // x 100 and width 200 give centre 200, and a new width of 282 moves x to 59.
        angle = (angle + degrees) % 360;
        int centreX = x + width / 2;
        int centreY = y + height / 2;
        render();
        x = centreX - width / 2;
        y = centreY - height / 2;
    }

    private void render() {
        // Each render starts from the original bitmap, so repeated turns and resizes never
        // resample an already resampled image, and the drawn size depends only on the unturned
        // size and the current angle.
        Bitmap scaled = Bitmap.createScaledBitmap(original, Math.max(1, Math.round(imageWidth)),
                Math.max(1, Math.round(imageHeight)), true);
        Bitmap turned = scaled;
        if (angle != 0) {
            Matrix m = new Matrix();
            m.setRotate(angle);
            turned = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), m, true);
            // The intermediate scaled copy is freed once the turned copy exists, but never when
            // the scale call handed back the original itself.
            if (scaled != original) scaled.recycle();
        }
        // The previous drawn bitmap is freed unless it is the original, which later renders still
        // need, or the very bitmap just produced.
        if (bitmap != original && bitmap != turned) bitmap.recycle();
        bitmap = turned;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    /** Frees the bitmaps of a piece taken off the canvas, which is then no longer selected. */
    public void recycle() {
        selected = false;
        if (bitmap != null) bitmap.recycle();
        if (original != null) original.recycle();
    }

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public TextPaint getTextPaint() { return textPaint; }
    public Typeface getTypeface() { return typeface; }
    public int getRotation() { return rotation; }
    public void setPendingRotation(int delta) { rotation += delta; }

    /**
     * Takes the current text colour and font, and the largest text size whose wrapped text still
     * fits the height of the box.
     */
    public void updateTextLayout() {
        textPaint.setColor(PuzzleView.textColor);
        if (Main.puzzleView != null) typeface = Main.puzzleView.typeface;
        textPaint.setTypeface(typeface);
        // Binary search over text sizes from 1 to the box height: the midpoint rounds up so low
        // always advances, a size whose wrapped layout fits becomes the lower bound, and one that
        // overflows lowers the upper bound. With height 300 the first try is 151; the loop ends on
        // the largest fitting size, or 1 when nothing fits.
        int low = 1;
        int high = Math.max(1, height);
        while (low < high) {
            int size = (low + high + 1) / 2;
            textPaint.setTextSize(size);
            if (new StaticLayout(text, textPaint, Math.max(1, width), Layout.Alignment.ALIGN_NORMAL,
                    1.0f, 1.0f, false).getHeight() <= height) {
                low = size;
            } else {
                high = size - 1;
            }
        }
        textPaint.setTextSize(low);
    }
}
