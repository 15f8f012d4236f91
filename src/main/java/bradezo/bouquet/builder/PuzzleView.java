/*
 * Lets the user compose a picture from flower, leaf and other images plus text boxes, and paint
 * freehand strokes over it. Pieces sit in a z-ordered list and are rendered into an off-screen
 * paint bitmap; committed strokes go into a separate overlay bitmap drawn above it. Touches flow
 * from onTouchEvent into onPressAt, which hit-tests the selected piece, its toolbar and resize
 * handle, and then every piece from the topmost down; the move and up cases then drag or resize
 * activePiece, or extend and commit the stroke. The bounds rectangle carries the selected piece's
 * frame between the hit tests, the drawing code and the resize logic. onSizeChanged must run
 * before any drawing because it creates both bitmaps, and release recycles them.
 */
package bradezo.bouquet.builder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;

import bradezo.bouquet.builder.Main.EditMode;
import yuku.ambilwarna.AmbilWarnaDialog;

public class PuzzleView extends View {
    /**
     * Shared by both frame drawers, which reset its color and width on every call.
     */
    private  final Paint framePaint = new Paint();
    /**
     * Z-order list: index 0 is drawn first and the last element on top, and onPressAt scans from
     * the end so the topmost piece wins a tap.
     */
    final ArrayList<Piece> pieces = new ArrayList<>();
    /**
     * Piece whose frame and toolbar are shown; set to null by delete, by reset, and when
     * drawPieces discards it.
     */
    Piece selectedPiece;
    Bitmap backgroundBitmap = null;
    /**
     * Bottom edge of the toolbar row, set in reset; the row spans from toolbarY minus
     * Main.buttonSize up to toolbarY.
     */
    public int toolbarY;
    private float anchorBottom;
    private float anchorRight;
    /**
     * drag is set by the first move without a resize, zoom by a second pointer, resize by a tap on
     * the resize handle, and none again on ACTION_UP.
     */
    public enum TouchState {
        drag,
        zoom,
        resize,
        none
    }
    private boolean initialized = false;
    private TouchState touchState = TouchState.none;
    /**
     * Time of the last ACTION_DOWN, compared on ACTION_UP to recognise a short tap.
     */
    private long lastDownTime;
    /**
     * Draws into paintBitmap, which is rebuilt on every frame; overlayCanvas draws into
     * overlayBitmap, which keeps committed strokes until reset clears it.
     */
    private Canvas paintCanvas;
    private Canvas overlayCanvas;
    /**
     * Static, so one value for all instances; the color picker dialog replaces it on OK.
     */
    public static int textColor = Color.RED;
    /**
     * Smallest width and height in pixels that a text box can be resized to.
     */
    private final static int MIN_TEXT_DIMENSION = 30;
    /**
     * Pointer position relative to the piece's top-left corner at press time, so dragging keeps
     * the same spot under the finger: piece at (100,200), press at (130,260) gives offset (30,60);
     * a move to (300,400) puts the piece at (270,340).
     */
    private int grabOffsetX;
    private int grabOffsetY;
    /**
     * Piece that receives moves between ACTION_DOWN and ACTION_UP; null means moves do not drag or
     * resize anything.
     */
    private Piece activePiece = null;
    /**
     * Frame of the selected piece: for text pieces it is the geometry the touch code edits and
     * drawPieces copies back; for image pieces drawPieceFrame refreshes it from the piece.
     */
    private RectF bounds = new RectF();
    public static Paint strokePaint;
    private static Paint circlePaint;
    private static Path strokePath;
    /**
     * Accumulated in steps of 5 by the text toolbar, handed to the selected text piece on the next
     * draw, then zeroed.
     */
    private static int pendingRotation;
    /**
     * Shared by stroke smoothing and by the resize deltas in onTouchEvent, which both treat it as
     * the previous pointer position.
     */
    private float lastTouchX;
    private float lastTouchY;
    private int secondX;
    private int secondY;
    private float zoomDistance;
    private int selectedLeft;
    private int selectedTop;
    /**
     * Guards against opening a second color picker while one is showing.
     */
    private static boolean colorPickerOpen;
    public static Context appContext;
    private int screenWidth;
    /**
     * Static, like overlayBitmap: created once in onSizeChanged and recycled in release.
     */
    private static Bitmap paintBitmap;
    private static Bitmap overlayBitmap;
    public Typeface typeface;

    /**
     * Paints Main.firstColorButton's area as a disc in the current swatch color.
     */
    private void drawColorButton(Canvas canvas)	{
        drawCircle(Main.firstColorButton, canvas, true, Main.swatchColorValue);
    }

    /**
     * Copies the piece's rectangle into bounds, and that rectangle is what handleFrameTap uses to
     * place the resize handle's hit area for image pieces.
     */
    private void drawPieceFrame(Canvas canvas, Piece piece) {
        int dim = Main.buttonSize;
        framePaint.setColor(Color.RED);
        framePaint.setStrokeWidth(3f);
        framePaint.setAntiAlias(true);


        bounds.left = piece.getX();
        bounds.top = piece.getY();
        bounds.right = bounds.left + piece.getWidth();
        bounds.bottom = bounds.top + piece.getHeight();

        canvas.drawLine(bounds.left ,bounds.top , bounds.right, bounds.top, framePaint);
        canvas.drawLine(bounds.left ,bounds.bottom , bounds.right, bounds.bottom, framePaint);
        canvas.drawLine(bounds.left ,bounds.top , bounds.left, bounds.bottom, framePaint);
        canvas.drawLine(bounds.right ,bounds.top , bounds.right, bounds.bottom, framePaint);

        // The resize icon is centred on the top-right corner: with dim 100 and a corner at
        // (600,100) it is drawn from (550,50); dim/2 is integer division.
        float  bX =  bounds.right - dim/2;
        float  bY = bounds.top - dim/2;
        canvas.drawBitmap(Main.resizeIcon, bX, bY, null);

        // Four buttons from x 0 in the same slot order handleFrameTap checks: rotate left, rotate
        // right, bring to front, trash.
        float  btX =  0;
        float  btY = toolbarY - dim;
        canvas.drawBitmap(Main.rotateLeftIcon, btX, btY, null);
        canvas.drawBitmap(Main.rotateRightIcon, btX + dim, btY, null);
        canvas.drawBitmap(Main.bringToFrontIcon, btX + dim * 2, btY, null);
        canvas.drawBitmap(Main.trashIcon, btX + dim * 3, btY, null);
    }

    /**
     * Draws bounds unchanged, because for text pieces the touch handlers edit bounds directly and
     * drawPieces then copies it back to the piece.
     */
    private void drawTextFrame(Canvas canvas) {
        int dim = Main.buttonSize;
        framePaint.setColor(Color.RED);
        framePaint.setStrokeWidth(3f);


        canvas.drawLine(bounds.left ,bounds.top , bounds.right, bounds.top, framePaint);
        canvas.drawLine(bounds.left ,bounds.bottom , bounds.right, bounds.bottom, framePaint);
        canvas.drawLine(bounds.left ,bounds.top , bounds.left, bounds.bottom, framePaint);
        canvas.drawLine(bounds.right ,bounds.top , bounds.right, bounds.bottom, framePaint);

        float  bX =  bounds.right - dim/2;
        float  bY = bounds.top - dim/2;
        canvas.drawBitmap(Main.resizeIcon, bX, bY, null);

        // Six buttons in the slot order handleToolbarTap checks.
        float  btX =  0;
        float  btY = toolbarY - dim;
        canvas.drawBitmap(Main.mcIcon, btX, btY, null);
        canvas.drawBitmap(Main.plusIcon, btX + dim, btY, null);
        canvas.drawBitmap(Main.minusIcon, btX + dim * 2, btY, null);
        canvas.drawBitmap(Main.fontIcon, btX + dim * 3, btY, null);
        canvas.drawBitmap(Main.bringToFrontIcon, btX + dim * 4, btY, null);
        canvas.drawBitmap(Main.trashIcon, btX + dim * 5, btY, null);
    }

   /**
    * Decides what a press hits and sets activePiece, the grab offsets and the selection for the
    * following moves; eventManaged stays false when the selected piece and its controls were
    * missed, which triggers the full scan.
    */
   private void onPressAt(int x, int y) {
        boolean eventManaged = false;
        // First branch: a selected piece while in text mode; a press inside it starts a drag, a
        // press elsewhere goes to its controls.
        if(selectedPiece != null && selectedPiece.isSelected() && Main.editMode == EditMode.text) {
            // Strict comparisons, so a press exactly on an edge pixel counts as outside.
            if (x > selectedPiece.getX() && x < selectedPiece.getX() + selectedPiece.getWidth()
                    && y > selectedPiece.getY() &&  y < selectedPiece.getY() + selectedPiece.getHeight()) {
                activePiece = selectedPiece;
                selectedLeft = selectedPiece.getX();
                selectedTop = selectedPiece.getY();
                grabOffsetX = x - selectedLeft;
                grabOffsetY = y - selectedTop;
                // For a text piece bounds is re-synced from the piece, so a later drag or resize
                // starts from its current geometry.
                if (selectedPiece.getKind() == EditMode.text) {
                    bounds.left = selectedPiece.getX();
                    bounds.top = selectedPiece.getY();
                    bounds.bottom = selectedPiece.getY() + selectedPiece.getHeight();
                    bounds.right = selectedPiece.getX() + selectedPiece.getWidth();
                }
                anchorBottom = bounds.bottom;
                anchorRight = bounds.right;
                selectedPiece.setSelected(true);
                eventManaged = true;
            } else {
                int btn;
                // Text pieces use the six-button toolbar, image pieces the four-button frame.
                if (selectedPiece.getKind() == EditMode.text) {
                    btn = handleToolbarTap(x, y);
                } else {
                    btn = handleFrameTap(x, y);
                }
                // 4 is the resize handle: touchState is already resize, and making the piece
                // active lets ACTION_MOVE resize it.
                if (btn == 4) {
                    activePiece = selectedPiece;
                    eventManaged = true;
                } else if (btn != -1 && selectedPiece != null && selectedPiece.isSelected()) {
                    eventManaged = true;
                }
            }
        } else if (selectedPiece != null && selectedPiece.isSelected()) {
            if (x > selectedPiece.getX() && x < selectedPiece.getX() + selectedPiece.getWidth()
                    && y > selectedPiece.getY() &&  y < selectedPiece.getY() + selectedPiece.getHeight()) {
                activePiece = selectedPiece;
                selectedLeft = selectedPiece.getX();
                selectedTop = selectedPiece.getY();
                grabOffsetX = x - selectedLeft;
                grabOffsetY = y - selectedTop;
                anchorBottom = bounds.bottom;
                anchorRight = bounds.right;
                selectedPiece.setSelected(true);
                eventManaged = true;
            } else {
                int btn  = handleFrameTap(x, y);
                if (btn == 4) {
                    activePiece = selectedPiece;
                    eventManaged = true;
                } else if(btn != -1 && selectedPiece != null && selectedPiece.isSelected()) {
                    eventManaged = true;
                }
            }
        }

        if(!eventManaged) {
            // Scans from the end of the list so the topmost piece under the pointer is taken
            // first; the break stops the scan there.
            for (int i = pieces.size() - 1; i >= 0; i--) {
                Piece p = pieces.get(i);
                if (p != null) {
                    if (x > p.getX() && x < p.getX() + p.getWidth()
                            && y > p.getY() && y < p.getY() + p.getHeight()) {
                        activePiece = p;
                        selectedLeft = p.getX();
                        selectedTop = p.getY();
                        grabOffsetX = x - selectedLeft;
                        grabOffsetY = y - selectedTop;
                        // Only one piece stays selected: the previous one is cleared before the
                        // new one is marked.
                        if (selectedPiece != null) {
                            selectedPiece.setSelected(false);
                        }
                        if (p.getKind() == EditMode.text) {
                            bounds.left = p.getX();
                            bounds.top = p.getY();
                            bounds.bottom = p.getY() + p.getHeight();
                            bounds.right = p.getX() + p.getWidth();
                            selectedPiece = p;
                        }
                        // Edit mode follows the kind of the tapped piece, so the next press takes
                        // the matching branch and toolbar above.
                        Main.editMode = p.getKind();
                        p.setSelected(true);
                        selectedPiece = p;
                        anchorBottom = bounds.bottom;
                        anchorRight = bounds.right;
                        break;
                    } else {
                        // A selected piece that was not hit still gets its controls tested; a miss
                        // (-1) deselects it and a hit on the resize handle (4) makes it active.
                        if (p.isSelected()) {
                            int btn;
                            if (p.getKind() == EditMode.text) {
                                btn = handleToolbarTap(x, y);
                            } else {
                                btn = handleFrameTap(x, y);
                            }
                            if (btn == 4) {
                                activePiece = p;
                            }
                            if (btn == -1) {
                                // unselect object
                                p.setSelected(false);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rotates the first selected piece in list order by 10 in either direction; text pieces are
     * rotated through pendingRotation instead.
     */
    private void rotateSelected(boolean clockwise) {
        for(int i = 0; i < pieces.size(); i++) {
            Piece sel = pieces.get(i);
            if(sel.isSelected()) {
                if(sel.getKind() != EditMode.text) {
                    if(clockwise) {
                        sel.rotateBy(10);
                    } else {
                        sel.rotateBy(-10);
                    }
                }
                // Stops at the first selected piece whatever its kind, so a selected text piece
                // ends the loop without any rotation.
                break;
            }
        }
    }

    /**
     * Insets the button's layout rectangle by 2 pixels on every side and fills it as a disc in the
     * given color.
     */
    private void drawCircle(Button b, Canvas canvas, boolean fill, int color) {
        RectF oval = new RectF();
        oval.top = b.getTop() + 2;
        oval.left = b.getLeft() + 2;
        oval.bottom = b.getTop() + b.getHeight() - 2;
        oval.right = b.getLeft() + b.getWidth() - 2;
        circlePaint.setColor(color);
        // A 360-degree sweep with useCenter true covers the whole oval, drawn with circlePaint's
        // default fill style.
        canvas.drawArc(oval,0,360, true, circlePaint);
    }

    /**
     * The stroke path and both static paints are recreated on each construction; the stroke uses
     * round joins and caps at width 12.
     */
    public  PuzzleView(Context context, AttributeSet as) {
        super(context, as);
        appContext = context;
        setFocusable(true);
        setFocusableInTouchMode(true);
        strokePath = new Path();
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.RED);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(12);
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        typeface = Typeface.DEFAULT;
    }

    private static void openColorPicker() {
        // The flag is cleared in both onOk and onCancel, so a new picker can open only after the
        // previous one is closed.
        if(!colorPickerOpen) {
            colorPickerOpen = true;
            new AmbilWarnaDialog(appContext, textColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    // The chosen color is stored in the static textColor and the view is redrawn
                    // through Main.puzzleView.
                    textColor = color;
                    Main.puzzleView.invalidate();
                    colorPickerOpen = false;
                }

                @Override
                public void onCancel(AmbilWarnaDialog dialog) {
                    colorPickerOpen = false;
                }
            }).show();
        }
    }

    // Returns 4 for the resize handle, 5 for a rotation, 3 for other buttons and -1 when nothing was hit.
    private int handleFrameTap(int x, int y) {
        // Main.buttonSize serves as the side length of one toolbar button and of the resize icon,
        // here and in the draw methods, so hit areas and icons line up.
        int dim = Main.buttonSize;
        // The resize handle is tested before the toolbar. Its hit square has side dim and is
        // centred on the top-right of bounds; x is inclusive on both sides, y excludes the lower
        // edge.
        float  resizeButtonX = bounds.right;
        float  resizeButtonY = bounds.top;
        if(x >= resizeButtonX - dim/2 && x <= resizeButtonX + dim/2) {
            if(y >= resizeButtonY - dim/2 && y < resizeButtonY + dim/2) {
                touchState = TouchState.resize;
                invalidate();
                return 4;
            }
        }

        // Every toolbar range starts at x 0, so only the order of the checks gives each button its
        // own slot: with dim 100, x 250 fails the first two tests and hits the third, bring to
        // front. Reordering these blocks would shift the buttons.
        float  btX =  0;
        float  btY = toolbarY - dim;
        if(x >= btX && x < dim + btX) {
            if(y >= btY && y < dim + btY) {
                // First slot: rotateSelected(false) turns the piece by -10.
                rotateSelected(false);
                invalidate();
                return 5;
            }
        }
        if(x >= btX && x < dim * 2 + btX) {
            if(y >= btY && y < dim + btY) {
                rotateSelected(true);
                invalidate();
                return 5;
            }
        }
        if(x >= btX && x < dim * 3 + btX) {
            if(y >= btY && y < dim + btY) {
                // Removing and re-adding moves the piece to the end of the list, so it is drawn
                // last and found first by onPressAt.
                pieces.remove(selectedPiece);
                pieces.add(selectedPiece);
                invalidate();
                return 3;
            }
        }
        if(x >= btX && x < dim * 4 + btX) {
            if(y >= btY && y < dim + btY) {
                // Delete: the piece leaves the list, recycle is called on it, and the selection is
                // cleared.
                pieces.remove(selectedPiece);
                selectedPiece.recycle();
                selectedPiece = null;
                invalidate();
                return 3;
            }
        }
        return -1;
    }

    // Toolbar of a text piece; returns 4 for the resize handle and -1 when nothing was hit.
    private int handleToolbarTap(int x, int y) {
        // Also returns 1 for the color button, 2 for the second slot and 3 for the other buttons.
        // The toolbar is tested before the resize handle here, the reverse of handleFrameTap, so
        // where the two overlap the button wins.
        int dim = Main.buttonSize;
        float  btX =  0;
        float  btY = toolbarY - dim;
        if(x >= btX && x < dim + btX) {
            if(y >= btY && y < dim + btY) {
                // Returns without invalidating; the dialog's onOk triggers the redraw.
                openColorPicker();
                return 1;
            }
        }
        if(x >= btX && x < dim * 2 + btX) {
            if(y >= btY && y < dim + btY) {
                // Only the stored value changes here; drawPieces hands it to the selected text
                // piece on the next frame.
                pendingRotation = pendingRotation + 5;
                invalidate();
                return 2;
            }
        }
        if(x >= btX && x < dim * 3 + btX) {
            if(y >= btY && y < dim + btY) {
                pendingRotation = pendingRotation - 5;
                invalidate();
                return 3;
            }
        }
        if(x >= btX && x < dim * 4 + btX) {
            if(y >= btY && y < dim + btY) {
                // Only sets Main.pendingFontPick to 1 and redraws; no font is changed in this
                // view.
                Main.pendingFontPick = 1;
                invalidate();
                return 3;
            }
        }
        if(x >= btX && x < dim * 5 + btX) {
            if(y >= btY && y < dim + btY) {
                pieces.remove(selectedPiece);
                pieces.add(selectedPiece);
                invalidate();
                return 3;
            }
        }
        if(x >= btX && x < dim * 6 + btX) {
            if(y >= btY && y < dim + btY) {
                pieces.remove(selectedPiece);
                selectedPiece.recycle();
                selectedPiece = null;
                invalidate();
                return 3;
            }
        }

        // Same hit square as in handleFrameTap, centred on the top-right of bounds.
        float  resizeButtonX = bounds.right;
        float  resizeButtonY = bounds.top;
        if(x >= resizeButtonX - dim/2 && x <= resizeButtonX + dim/2) {
            if(y >= resizeButtonY - dim/2 && y < resizeButtonY + dim/2) {
                touchState = TouchState.resize;
                invalidate();
                return 4;
            }
        }
        return -1;
    }

    /**
     * Euclidean distance between pointers 0 and 1, e.g. (0,0) and (30,40) give 50; the event must
     * carry at least two pointers.
     */
    private float pointerDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(x * x + y * y);
    }

    /**
     * Moves shorter than 4 pixels on both axes are ignored and lastTouchX and lastTouchY stay put,
     * so small moves add up until one axis reaches the threshold.
     */
    private void extendStroke(float x, float y) {
        float dx = Math.abs(x - lastTouchX);
        float dy = Math.abs(y - lastTouchY);
        if (dx >= 4 || dy >= 4) {
            // Smooths the line by using the previous point as control and the midpoint as end:
            // last (10,10) and new (20,10) add quadTo(10,10,15,10).
            strokePath.quadTo(lastTouchX, lastTouchY, (x + lastTouchX)/2, (y + lastTouchY)/2);
            lastTouchX = x;
            lastTouchY = y;
        }
    }

    /**
     * Also sets lastTouchX and lastTouchY, which the resize code in onTouchEvent uses as the
     * starting pointer position.
     */
    private void startStroke(float x, float y) {
        strokePath.reset();
        strokePath.moveTo(x, y);
        lastTouchX = x;
        lastTouchY = y;
        // The color is taken once per stroke, so changing the swatch mid-stroke does not affect
        // the stroke in progress.
        strokePaint.setColor(Main.swatchColorValue);
    }

    private void finishStroke() {
        strokePath.lineTo(lastTouchX, lastTouchY);
        // Committing into the overlay bitmap keeps the stroke across frames; until then onDraw
        // draws the live path directly.
        overlayCanvas.drawPath(strokePath, strokePaint);
        strokePath.reset();
    }

    /**
     * Does nothing while Main.flowerButton is null, because toolbarY needs its layout height.
     */
    public void reset() {
        if (Main.flowerButton != null) {
            backgroundBitmap = null;
            for (Piece p : pieces) {
                // Each piece is recycled before the list is cleared.
                p.recycle();
            }
            pieces.clear();
            selectedPiece = null;
            if(overlayCanvas != null) {
                Paint p = new Paint();
                // CLEAR mode wipes the overlay to transparent, erasing all committed strokes.
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                overlayCanvas.drawRect(0, 0, overlayCanvas.getWidth(), overlayCanvas.getHeight(), p);
            }
            ViewGroup.LayoutParams lay = Main.flowerButton.getLayoutParams();
            // e.g. heightPixels 1920, button height 200 and adHeight 150 give toolbarY 1570, so
            // with buttonSize 100 the toolbar row spans y 1470 to 1570.
            toolbarY = Main.displayMetrics.heightPixels - lay.height - Main.adHeight;
            screenWidth = Main.displayMetrics.widthPixels;
        }
    }

    /**
     * initialized stays true, so onSizeChanged will not recreate the bitmaps for this instance; no
     * drawing should follow this call.
     */
    public void release() {
        strokePath.reset();
        strokePath = null;
        strokePaint = null;
        paintCanvas = null;
        bounds = null;
        if(paintBitmap != null) {
            paintBitmap.recycle();
            paintBitmap = null;
        }
        if(overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
        circlePaint = null;
    }

    /**
     * Adds a new piece of the current edit mode and makes it the selection; index selects an image
     * from the mode's id list in AnalyticsMainApp.
     */
    public void addPieceFromResource(int index) {
        switch (Main.editMode) {
            case flower:
                Resources flowerRes = appContext.getResources();
                Bitmap flower = BitmapFactory.decodeResource(flowerRes, AnalyticsMainApp.flowerImageIds.get(index));
                flower = Bitmap.createBitmap(flower);
                float flowerAspectRatio = (float)flower.getWidth()/flower.getHeight();
                int flowerMaxWidth = Main.displayMetrics.widthPixels/2;
                // Images wider than half the screen are scaled to that width keeping the aspect
                // ratio: 1000x800 on a 1080-pixel screen gives width 540 and height
                // (int)(540/1.25) = 432; the unscaled bitmap is then recycled.
                if(flower.getWidth() > flowerMaxWidth) {
                    Bitmap scaledFlower = Bitmap.createScaledBitmap(flower, flowerMaxWidth,
                            (int)(flowerMaxWidth/flowerAspectRatio), true);
                    flower.recycle();
                    flower = scaledFlower;
                }
                Point flowerPos = new Point();
                flowerPos.x = 0;
                // New images start at x 0 and y Main.adHeight.
                flowerPos.y = Main.adHeight;
                if(selectedPiece != null) {
                    selectedPiece.setSelected(false);
                }
                // The previous selection is cleared first, so only the new piece is the selection.
                selectedPiece = new Piece(flower, flowerPos, Main.editMode);
                pieces.add(selectedPiece);
                break;
            case leaf:
                Resources leafRes = appContext.getResources();
                Bitmap leaf = BitmapFactory.decodeResource(leafRes, AnalyticsMainApp.leafImageIds.get(index));
                leaf = Bitmap.createBitmap(leaf);
                float leafAspectRatio = (float)leaf.getWidth()/leaf.getHeight();
                int leafMaxWidth = Main.displayMetrics.widthPixels/2;
                if(leaf.getWidth() > leafMaxWidth) {
                    Bitmap scaledLeaf = Bitmap.createScaledBitmap(leaf, leafMaxWidth,
                            (int)(leafMaxWidth/leafAspectRatio), true);
                    leaf.recycle();
                    leaf = scaledLeaf;
                }
                Point leafPos = new Point();
                leafPos.x = 0;
                leafPos.y = Main.adHeight;
                if(selectedPiece != null) {
                    selectedPiece.setSelected(false);
                }
                selectedPiece = new Piece(leaf, leafPos, Main.editMode);
                pieces.add(selectedPiece);
                break;
            case other:
                Resources otherRes = appContext.getResources();
                Bitmap other = BitmapFactory.decodeResource(otherRes, AnalyticsMainApp.otherImageIds.get(index));
                other = Bitmap.createBitmap(other);
                float otherAspectRatio = (float)other.getWidth()/other.getHeight();
                int otherMaxWidth = Main.displayMetrics.widthPixels/2;
                if(other.getWidth() > otherMaxWidth) {
                    Bitmap scaledOther = Bitmap.createScaledBitmap(other, otherMaxWidth,
                            (int)(otherMaxWidth/otherAspectRatio), true);
                    other.recycle();
                    other = scaledOther;
                }
                Point otherPos = new Point();
                otherPos.x = 0;
                otherPos.y = Main.adHeight;
                if(selectedPiece != null) {
                    selectedPiece.setSelected(false);
                }
                selectedPiece = new Piece(other, otherPos, Main.editMode);
                pieces.add(selectedPiece);
                break;

            case text:
                framePaint.setAntiAlias(true);
                framePaint.setColor(textColor);

                // Text boxes start as a fixed 500 by 300 rectangle at (100,100), and bounds
                // becomes their geometry.
                bounds.left = 100;
                bounds.top = 100;
                bounds.right = 600;
                bounds.bottom = 400;
                anchorBottom = 400;
                anchorRight = 600;
                touchState = TouchState.none;

                Point txtPoint = new Point();
                txtPoint.x = (int)bounds.left;
                txtPoint.y = (int)bounds.top;

                if(selectedPiece != null) {
                    selectedPiece.setSelected(false);
                }
                // The prompt string is the initial text, sized to the bounds rectangle.
                selectedPiece = new Piece(Main.appContext.getString(R.string.promt), txtPoint, Main.editMode);
                selectedPiece.setTextWidth((int)(bounds.right - bounds.left));
                selectedPiece.setTextHeight((int)(bounds.bottom - bounds.top));
                pieces.add(selectedPiece);
                break;
        }
    }

    /**
     * Needs onSizeChanged to have created paintCanvas, and Main.flowerButton for the discard
     * limit. With ctrls false no frames are drawn and text pieces do not take over bounds or
     * pendingRotation.
     */
    public void drawPieces(Canvas canvas, boolean ctrls) {
        // The paint layer is refilled with Main.backgroundColor and the optional background before
        // the pieces. The overlay with finished strokes is drawn above everything.
        paintCanvas.drawColor(Main.backgroundColor);
        if(backgroundBitmap != null) {
            paintCanvas.drawBitmap(backgroundBitmap, 0, 0, null);
        }
        for(int i = 0; i < pieces.size(); i++) {
            Piece p = pieces.get(i);
            float pX = p.getX();
            float pY = p.getY();
            // pieces dragged down onto the bottom bar are discarded
            if (pY > Main.displayMetrics.heightPixels - Main.flowerButton.getHeight() - 20) {
                p.recycle();
                // remove(i--) keeps the index on the next piece so it is not skipped. Example
                // limit: height 1920 and a 200-pixel button discard pieces with y above 1700.
                pieces.remove(i--);
                if (p == selectedPiece) {
                    selectedPiece = null;
                }
            } else {
                // A piece with no bitmap is treated as a text piece and rendered from its text on
                // every frame.
                if (p.getBitmap() != null) {
                    paintCanvas.drawBitmap(p.getBitmap(), pX, pY, null);
                    if (p.isSelected() && ctrls) {
                        drawPieceFrame(paintCanvas, p);
                    }
                } else {
                    // Only while selected with controls shown: bounds, edited by the touch code,
                    // is copied into the piece's size and position before its layout is updated.
                    if (p.isSelected() && ctrls) {
                        drawTextFrame(paintCanvas);
                        p.setTextWidth((int) (bounds.right - bounds.left));
                        p.setTextHeight((int) (bounds.bottom - bounds.top));
                        p.setX((int) bounds.left);
                        p.setY((int) bounds.top);
                        p.updateTextLayout();
                        // Zeroing after handing over makes each toolbar tap apply once.
                        p.setPendingRotation(pendingRotation);
                        pendingRotation = 0;
                    }
                    // A fresh bitmap the size of the piece is made on every draw, and its canvas
                    // is rotated about its top-left corner.
                    Bitmap textBitmap = Bitmap.createBitmap(p.getWidth(), p.getHeight(), Bitmap.Config.ARGB_8888);
                    final Canvas textCanvas = new Canvas(textBitmap);
                    textCanvas.rotate(p.getRotation());
                    TextPaint tp = p.getTextPaint();
                    tp.setTypeface(p.getTypeface());
                    // The layout wraps the text at the piece's width.
                    DynamicLayout dynamicLayout = new DynamicLayout(p.getText(), tp, p.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);
                    dynamicLayout.draw(textCanvas);
                    paintCanvas.drawBitmap(textBitmap, p.getX(), p.getY(), null);
                }
            }
        }

        // The overlay is drawn last, so committed strokes appear above every piece.
        canvas.drawBitmap(paintBitmap, 0, 0, null);
        canvas.drawBitmap(overlayBitmap, 0, 0, null);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        // Any exception while drawing triggers System.gc() and another redraw instead of
        // propagating.
        if(canvas != null) {
            try {
                drawColorButton(canvas);
                drawPieces(canvas, true);
                // The live stroke is drawn above the overlay until finishStroke commits it.
                canvas.drawPath(strokePath, strokePaint);
            } catch (Exception ex) {
                System.gc();
                invalidate();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs only on the first size change; later size changes keep the bitmaps first created.
        if(!initialized) {
            // Both bitmaps leave out Main.bottomBarHeight at the bottom; h minus that value must
            // be positive or createBitmap throws.
            paintBitmap = Bitmap.createBitmap(w, h - Main.bottomBarHeight, Bitmap.Config.ARGB_8888);
            paintCanvas = new Canvas(paintBitmap);

            overlayBitmap = Bitmap.createBitmap(w, h - Main.bottomBarHeight, Bitmap.Config.ARGB_8888);
            overlayCanvas = new Canvas(overlayBitmap);

            Paint p = new Paint();
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paintCanvas.drawRect(0, 0, w, h - Main.bottomBarHeight, p);

            initialized = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This switch compares the raw action, so pointer down and pointer up events that carry a
        // pointer index are handled only by the masked switch below.
        int action = event.getAction();
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        switch(action)	{
            case MotionEvent.ACTION_DOWN:
                lastDownTime = System.currentTimeMillis();
                onPressAt(eventX, eventY);
                // Every listed mode starts a stroke, but only dcolor extends and commits it; in
                // the others startStroke mainly supplies lastTouchX and lastTouchY for resizing.
                if(Main.editMode == EditMode.dcolor || Main.editMode == EditMode.flower || Main.editMode == EditMode.leaf
                        || Main.editMode == EditMode.other || Main.editMode == EditMode.text) {
                    startStroke(eventX, eventY);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(Main.editMode == EditMode.dcolor) {
                    extendStroke(eventX, eventY);
                }
                if(activePiece != null) {
                    // Neither none nor drag means resize or zoom; zoom changes nothing in this
                    // branch.
                    if(touchState != TouchState.none && touchState != TouchState.drag) {
                        if((touchState == TouchState.resize) && activePiece.getKind() == EditMode.text) {
                            // Text resize moves only the top and right edges, so the bottom-left
                            // corner stays fixed: bounds (100,100)-(600,400) and a move 50 up and
                            // 20 right give (100,50)-(620,400).
                            bounds.top += (eventY - lastTouchY);
                            bounds.right += (eventX - lastTouchX);

                            // Clamping keeps the box at least 30 pixels: if the top is dragged to
                            // 390 with bottom 400, it is set to 370.
                            if(bounds.bottom - bounds.top < MIN_TEXT_DIMENSION) {
                                bounds.top = bounds.bottom - MIN_TEXT_DIMENSION;
                            }

                            if(bounds.right - bounds.left < MIN_TEXT_DIMENSION) {
                                bounds.right = bounds.left + MIN_TEXT_DIMENSION;
                            }
                            lastTouchY = eventY;
                            lastTouchX = eventX;
                            // Only y is set here; the width, height and x of the text piece are
                            // copied from bounds in drawPieces.
                            activePiece.setY((int)bounds.top);
                        } else if(touchState == TouchState.resize && (activePiece.getKind() == EditMode.flower
                                || activePiece.getKind() == EditMode.leaf || activePiece.getKind() == EditMode.other)) {
                            // For images bounds is rebuilt from the piece on every move, then the
                            // top and right edges follow the pointer; setImageSize takes height
                            // first, and no minimum size is enforced.
                            bounds.left = activePiece.getX();
                            bounds.top = activePiece.getY();
                            bounds.right = bounds.left + activePiece.getWidth();
                            bounds.bottom = bounds.top + activePiece.getHeight();
                            bounds.top += (eventY - lastTouchY);
                            bounds.right += (eventX - lastTouchX);
                            lastTouchY = eventY;
                            lastTouchX = eventX;
                            activePiece.setY((int)bounds.top);
                            activePiece.setImageSize((int)(bounds.bottom - bounds.top), (int)(bounds.right - bounds.left));
                        }
                    } else {
                        // Position is pointer minus grab offset, so the grabbed spot stays under
                        // the finger.
                        touchState = TouchState.drag;
                        activePiece.setX(eventX - grabOffsetX);
                        activePiece.setY(eventY - grabOffsetY);

                        // For text pieces bounds follows the drag, since drawPieces copies bounds
                        // back into the piece.
                        if(activePiece.getKind() == EditMode.text) {
                            bounds.left = eventX - grabOffsetX;
                            bounds.top = eventY - grabOffsetY;
                            bounds.right = bounds.left + activePiece.getWidth();
                            bounds.bottom = bounds.top + activePiece.getHeight();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if(Main.editMode == EditMode.dcolor) {
                    finishStroke();
                }
                if(activePiece != null) {
                    // a short tap on the selected text piece opens the text editor
                    if (System.currentTimeMillis() - lastDownTime <= 500) {
                        // Scans in list order and opens the editor for the first selected text
                        // piece under the pointer.
                        for(int i = 0; i < pieces.size(); i++) {
                            Piece p = pieces.get(i);
                            if (p != null && eventX > p.getX() && eventX < p.getX() + p.getWidth()
                                    && eventY > p.getY() && eventY < p.getY() + p.getHeight()
                                    && p.isSelected() && p.getKind() == EditMode.text) {
                                Main.showTextEditDialog(p);
                                break;
                            }
                        }
                    }
                    // Ending the gesture clears the state, so the next press starts fresh.
                    touchState = TouchState.none;
                    activePiece = null;
                }
                break;
        }
        // Masked, so pointer down and pointer up match for any pointer index.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if(activePiece != null) {
                    // A second finger while a piece is active switches to zoom and records the
                    // finger distance and the second pointer's position.
                    touchState = TouchState.zoom;
                    zoomDistance = pointerDistance(event);
                    secondX = (int)event.getX(1);
                    secondY = (int)event.getY(1);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if(activePiece != null) {
                    // Lifting one finger resets image pieces to their bitmap's size and clears
                    // activePiece, so the remaining finger does not move the piece.
                    touchState = TouchState.drag;
                    if(activePiece.getKind() == EditMode.flower || activePiece.getKind() == EditMode.leaf ||
                            activePiece.getKind() == EditMode.other) {
                        activePiece.setWidth(activePiece.getBitmap().getWidth());
                        activePiece.setHeight(activePiece.getBitmap().getHeight());
                    }
                    activePiece = null;
                }
                break;
        }

        // Every event triggers a redraw and is consumed, which keeps the following move and up
        // events coming to this view.
        invalidate();
        return true;
    }
}
