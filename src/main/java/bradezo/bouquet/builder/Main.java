/*
 * Runs the bouquet editing screen. The screen's layout, with or without a banner ad, is drawn
 * through a PuzzleView, and the toolbar buttons switch a shared static edit mode and open pickers,
 * color dialogs and confirmations. onCreate loads the three item lists from preferences and pads
 * them with lock entries. It then starts interstitial loading and a 500 ms timer that polls for a
 * pending font pick, and finally calls initViews, which sets the content view before it looks up
 * any view. Saving renders a snapshot of the pieces to a PNG file, and sharing sends that same
 * file to a chooser. Confirmed erases and returns from sharing may show an interstitial, throttled
 * by a countdown and a two-minute interval.
 */
package bradezo.bouquet.builder;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import util.ImageSharer;
import util.ScreenMetrics;
import util.ScreenSizeChecker;

import com.google.gson.Gson;

import com.google.gson.reflect.TypeToken;

import yuku.ambilwarna.AmbilWarnaDialog;

public class Main extends Activity {

	/**
	 * Swatch button whose background shows swatchColorValue; openColorPicker repaints it when a
	 * drawing color is chosen.
	 */
	public static Button firstColorButton;
	private static Button colorButton, previewButton;
	/**
	 * Pen width step, cycled 1→2→3→1 by the mode button with widths 5, 10 and 20.
	 */
	private static int penMode;

	private static Button newButton, shareButton;
	private Button modeButton;
	private int penWidth = 5;
	/**
	 * Starts at 64 but is replaced by the flower button's layout height in initViews.
	 */
	public static int buttonSize=64;
	/**
	 * Set in onCreate to the mc drawable scaled to the new button's layout width and height.
	 */
	private static Bitmap mcBitmap;
	public static boolean modified;
	private Configuration configuration;
	public static DisplayMetrics displayMetrics;
	private static HorizontalScrollView toolbarScroll;
	/**
	 * The three item lists are stored as JSON under the keys "leafs", "flowers" and "others" by
	 * saveDrawings and read back by loadDrawings.
	 */
	public static ArrayList<LevelItem> leafItems;
	public static ArrayList<LevelItem> flowerItems;
	public static ArrayList<LevelItem> otherItems;
	/**
	 * captureSnapshot rebuilds this bitmap each time it runs, and saveBouquetImage recycles it
	 * after writing the file.
	 */
	private static Bitmap snapshot;
	/**
	 * Pixel height of the banner container, set by setupBannerAd; 0 when ads are off.
	 */
	public static int  adHeight;
	public static int bottomBarHeight;
	public static Bitmap plusIcon, minusIcon, mcIcon,fontIcon, resizeIcon, rotateLeftIcon, rotateRightIcon, bringToFrontIcon, trashIcon;
	public static Context appContext;
	static Activity activity;
	public AdView adView;
	private static Dialog tipDialog;
	private static ImageView tipImage;
	static PuzzleView puzzleView; 
	public static EditMode editMode;
	/**
	 * True from the moment the share chooser starts until onActivityResult sees request code 1;
	 * while true, further share taps do nothing.
	 */
	private boolean sharePending=false;
	public static int backgroundColor;
	public static int swatchColorValue;
	/**
	 * openColorPicker writes to backgroundColor only in bcolor; every other mode writes
	 * swatchColorValue and repaints the first color button.
	 */
	public static enum EditMode {
		font, bcolor, flower, leaf, other, text, dcolor
	}

	/**
	 * Path of the most recently saved PNG; set before the file is written and reset to null if
	 * writing throws IOException.
	 */
	private static String savedPath;

	/**
	 * Polled every 500 ms through fontPickerTask; a value of 1 starts the font picker once.
	 */
	public static int pendingFontPick;
	public static Button flowerButton;
	public static Button leafButton;
	public static Button otherButton;
	private static Button textButton;

	static String[] storagePermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	static final int permissionRequestCode = 200;
	/**
	 * Starts true and changes only in onRequestPermissionsResult, so saving and sharing proceed
	 * until a denial is reported.
	 */
	public static boolean storageGranted = true;
	public static String adLogTag = "ADMOB::";

	/**
	 * Measured with SystemClock.elapsedRealtime, so wall-clock changes do not affect the
	 * two-minute ad interval.
	 */
	public static long lastAdShownTime = 0;
	public static long adIntervalMillis = 120000; // 2 minutes
	private Timer refreshTimer;

	private final int unitValue = 1;
	Date lastCheckTime;
	/**
	 * The flag is reset to 0 before the picker starts; otherwise the next 500 ms tick would start
	 * a second picker. The result returns with request code 2.
	 */
	private final Runnable fontPickerTask = new Runnable() {
		public void run() {
			if (pendingFontPick == 1) {
				pendingFontPick = 0;
				Intent fontIntent = new Intent(appContext, choose_font.class);
				startActivityForResult(fontIntent, 2);
			}
		}
	};

	/**
	 * Used by shareBouquet to ignore taps less than 1000 ms after the previous accepted one.
	 */
	private long lastClickTime = 0;
	
	/**
	 * Clears the view's pieces, releases it and recycles its background bitmap before finishing.
	 * The field is set to null after recycling so later code finds null, not a recycled bitmap.
	 */
	private void releaseAndFinish() {
        if (puzzleView != null) {
            puzzleView.pieces.clear();
            puzzleView.release();
            if (puzzleView.backgroundBitmap != null) {
                puzzleView.backgroundBitmap.recycle();
                puzzleView.backgroundBitmap = null;
            }
        }
        super.finish();
    }

    /**
     * Serializes each of the three lists with Gson and stores them through Start.prefsEditor under
     * the keys loadDrawings reads.
     */
    public static void saveDrawings() {
        Gson store = new Gson();
        String leafsJson = store.toJson(leafItems);
        Start.prefsEditor.putString("leafs", leafsJson);
        String flowersJson = store.toJson(flowerItems);
        Start.prefsEditor.putString("flowers", flowersJson);
        String othersJson = store.toJson(otherItems);
        Start.prefsEditor.putString("others", othersJson);
        Start.prefsEditor.apply();
    }

    /**
     * Pads list up to ids.size() and keeps any entries already present. Each new entry is named
     * "str" plus its 1-based index and is "unlock" for indexes below unlockCount, else "lock".
     * Example: 3 saved entries, 25 ids, unlockCount 20 adds str4 to str20 unlocked and str21 to
     * str25 locked. A list already longer than ids is left unchanged.
     */
    private void fillLockList(ArrayList<LevelItem> list, ArrayList<Integer> ids, String key, int unlockCount) {
        for (int i = 0; i < ids.size(); i++) {
            if (list.size() > i) continue;
            if (i < unlockCount) {
                list.add(new LevelItem("str" + Integer.toString(i + 1), "unlock"));
                continue;
            }
            list.add(new LevelItem("str" + Integer.toString(i + 1), "lock"));
        }
    }

    /**
     * setupBannerAd has to run first because it calls setContentView; every findViewById below
     * depends on that layout.
     */
    private void initViews() {
        setupBannerAd();
        puzzleView = findViewById(R.id.puzzle);
        flowerButton = findViewById(R.id.flower);
        leafButton = findViewById(R.id.leaf);
        otherButton = findViewById(R.id.other);
        textButton = findViewById(R.id.text);
        newButton = findViewById(R.id.newb);
        shareButton = findViewById(R.id.share);
        previewButton = findViewById(R.id.preview);
        colorButton = findViewById(R.id.color);
        firstColorButton = findViewById(R.id.col1);
        modeButton = findViewById(R.id.mode);

        // buttonSize takes the flower button's layout height in pixels, and every icon below is
        // scaled to a square of that size. The layout must give this button a fixed
        // height: createScaledBitmap rejects zero or negative sizes, and the exception ends the
        // activity through the catch in onCreate.
        buttonSize = flowerButton.getLayoutParams().height;
        // Depends on adHeight, which setupBannerAd has just set, so the ad setup must stay above
        // this line.
        bottomBarHeight = buttonSize + adHeight;

        Bitmap pb = BitmapFactory.decodeResource(this.getResources(), R.drawable.plus);
        plusIcon = Bitmap.createScaledBitmap(pb, buttonSize, buttonSize, true);

        Bitmap mb = BitmapFactory.decodeResource(this.getResources(), R.drawable.minus);
        minusIcon = Bitmap.createScaledBitmap(mb, buttonSize, buttonSize, true);

        Bitmap mibc = BitmapFactory.decodeResource(this.getResources(), R.drawable.mc);
        mcIcon = Bitmap.createScaledBitmap(mibc, buttonSize, buttonSize, true);

        Bitmap ficon = BitmapFactory.decodeResource(this.getResources(), R.drawable.font);
        fontIcon = Bitmap.createScaledBitmap(ficon, buttonSize, buttonSize, true);

        Bitmap resizeBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.resize);
        resizeIcon = Bitmap.createScaledBitmap(resizeBmp, buttonSize, buttonSize, true);

        Bitmap lrBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.rotatel);
        rotateLeftIcon = Bitmap.createScaledBitmap(lrBmp, buttonSize, buttonSize, true);

        Bitmap rrBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.rotater);
        rotateRightIcon = Bitmap.createScaledBitmap(rrBmp, buttonSize, buttonSize, true);

        Bitmap btfBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.bring_to_front);
        bringToFrontIcon = Bitmap.createScaledBitmap(btfBmp, buttonSize, buttonSize, true);
        Bitmap trBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.trash);

        trashIcon = Bitmap.createScaledBitmap(trBmp, buttonSize, buttonSize, true);
        // Shows the initial red set in onCreate.
        firstColorButton.setBackgroundColor(swatchColorValue);
        firstColorButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                editMode = EditMode.dcolor;
                openColorPicker();
                puzzleView.invalidate();
            }
        });
        // A tap outside drawing mode only switches to drawing mode. Taps while already drawing
        // advance the pen width. Either way the selected piece is deselected.
        modeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (editMode == EditMode.dcolor) {
                    // Example: penMode 1 switches to the pencil2 icon and width 10, then penMode
                    // becomes 2; the next tap goes to 20, and the one after back to 5.
                    switch (penMode) {
                        case 1: {
                            modeButton.setBackgroundResource(R.drawable.pencil2);
                            penWidth = 10;
                            PuzzleView.strokePaint.setStrokeWidth(penWidth);
                            penMode = 2;
                            break;
                        }
                        case 2: {
                            modeButton.setBackgroundResource(R.drawable.pencil3);
                            penWidth = 20;
                            PuzzleView.strokePaint.setStrokeWidth(penWidth);
                            penMode = 3;
                            break;
                        }
                        // Case 3 is last in the switch, so it needs no break.
                        case 3: {
                            modeButton.setBackgroundResource(R.drawable.pencil1);
                            penMode = 1;
                            penWidth = 5;
                            PuzzleView.strokePaint.setStrokeWidth(penWidth);
                        }
                    }
                }
                editMode = EditMode.dcolor;
                Piece selected = puzzleView.selectedPiece;
                if (selected != null) {
                    selected.setSelected(false);
                }
            }
        });
        // editMode records the chosen category before the level picker opens. The intent uses
        // FLAG_ACTIVITY_NEW_TASK.
        flowerButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                editMode = EditMode.flower;
                Intent levelIntent = new Intent(v.getContext(), levels.class);
                levelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(levelIntent);
                puzzleView.invalidate();
            }
        });
        leafButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                editMode = EditMode.leaf;
                Intent levelIntent = new Intent(v.getContext(), levels.class);
                levelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(levelIntent);
                puzzleView.invalidate();
            }
        });
        otherButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                editMode = EditMode.other;
                Intent levelIntent = new Intent(v.getContext(), levels.class);
                levelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(levelIntent);
                puzzleView.invalidate();
            }
        });
        // Adds a piece built from resource index 0 and repaints.
        textButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                editMode = EditMode.text;
                puzzleView.addPieceFromResource(0);
                puzzleView.invalidate();
            }
        });
        newButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                confirmErase();
            }
        });
        shareButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                shareBouquet();
            }
        });
        previewButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showTip();
            }
        });
        colorButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                editMode = EditMode.bcolor;
                openColorPicker();
            }
        });
        toolbarScroll = findViewById(R.id.horizontalScrollView1);
        // The permission is requested only on API 23 and up, and only when it is not already held;
        // the result arrives in onRequestPermissionsResult.
        if (needsRuntimePermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !hasPermission(storagePermissions[0])) {
            this.requestPermissions(storagePermissions, permissionRequestCode);
        }
    }

    /**
     * Yes resets the background to black, marks the drawing modified, clears the view and may show
     * an interstitial; No only closes the dialog.
     */
    private void confirmErase() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String erasePrompt = getString(R.string.erase_msg);
        builder.setMessage(erasePrompt);
        builder.setPositiveButton(getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                backgroundColor = Color.BLACK;
                modified = true;
                puzzleView.reset();
                puzzleView.invalidate();
                maybeShowInterstitial();
            }
        });
        builder.setNegativeButton(getString(R.string.no_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Both answers finish the activity through releaseAndFinish; Yes first saves a PNG with the
     * saved toast shown.
     */
    private void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String exitPrompt = getString(R.string.exit_msg_coloring);
        builder.setMessage(exitPrompt);
        builder.setPositiveButton(getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveBouquetImage("MakeBouquet", false);
                Main.this.releaseAndFinish();
            }
        });
        builder.setNegativeButton(getString(R.string.no_msg), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Main.this.releaseAndFinish();
            }
        });
        builder.create().show();
    }

    /**
     * Draws the pieces into a new ARGB bitmap as wide as the screen and as tall as the view's
     * toolbarY. On OutOfMemoryError or NullPointerException the trace is printed, gc is requested
     * and snapshot keeps whatever it held before.
     */
    private static void captureSnapshot() {
        try {
            snapshot = Bitmap.createBitmap(displayMetrics.widthPixels, puzzleView.toolbarY, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(snapshot);
            puzzleView.drawPieces(canvas, false);
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            Runtime.getRuntime().gc();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            Runtime.getRuntime().gc();
        }
    }

    /**
     * Chooses the layout with or without an ad container; any exception while building the banner
     * finishes the activity.
     */
    private void setupBannerAd() {
        if (Start.showAds) {
            try {
                // The container is 50, 60 or 90 dp tall depending on the width checks, for example
                // 100 px at 50 dp on a density of 2.0. The AdView itself is always requested at
                // AdSize.BANNER.
                adHeight = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 50.0f, this.getResources().getDisplayMetrics());
                if (ScreenSizeChecker.isWidthAtLeast(728, this.getResources())) {
                    adHeight = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 90.0f, this.getResources().getDisplayMetrics());
                } else if (ScreenSizeChecker.isWidthAtLeast(480, this.getResources())) {
                    adHeight = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 60.0f, this.getResources().getDisplayMetrics());
                }
                this.setContentView(R.layout.puzzle_layout_admob);
                adView = new AdView(this);
                adView.setAdSize(AdSize.BANNER);
                adView.setAdUnitId(Start.bannerAdUnitId);
                LinearLayout adContainer = findViewById(R.id.ad);
                adContainer.addView(adView);
                // The container's layout params are resized after the AdView is added so the
                // banner area takes adHeight pixels.
                adContainer.getLayoutParams().height = adHeight;
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } catch (Exception e) {
                this.finish();
            }
        } else {
            this.setContentView(R.layout.puzzle_layout_admob_noad);
            adHeight = 0;
        }
    }

    /**
     * Takes a fresh snapshot each time, so the preview shows the current pieces; tapping the image
     * dismisses the dialog.
     */
    private void showTip() {
        captureSnapshot();
        tipImage.setImageBitmap(snapshot);
        tipDialog.show();
    }

    /**
     * Ads stay off while less than adFreeDuration has passed since adFreeStartTime; the difference
     * is absolute, so a clock set earlier still counts as elapsed time. When ads are on, the
     * interstitial shows if the countdown reaches 0 or two minutes have passed since the last
     * show.
     */
    private void maybeShowInterstitial() {
        this.lastCheckTime = Calendar.getInstance().getTime();
        long elapsedTime = Math.abs(this.lastCheckTime.getTime() - Start.adFreeStartTime);
        if (elapsedTime < Start.adFreeDuration) {
            Start.showAds = false;
        } else {
            Start.showAds = true;
        }
        if (Start.showAds) {
            // The decrement runs on every call because it comes first in the condition. Example:
            // countdown 3 with the last ad 30 s ago: the first two calls leave it at 2 and 1 and
            // return, and the third reaches 0 and shows.
            if (--Start.adCountdown != 0 && SystemClock.elapsedRealtime() - lastAdShownTime < adIntervalMillis) {
                return;
            }
            // The timer and countdown restart even when no interstitial is loaded.
            lastAdShownTime = SystemClock.elapsedRealtime();
            Start.adCountdown = 3;
            if (Start.interstitialAd != null) {
                Start.interstitialAd.show(this);
            } else {
                Log.i(adLogTag, "Interstitial Ad did not load");
            }
        }
    }

    /**
     * The timer runs on its own thread, so the task is posted to the UI thread before it starts an
     * activity.
     */
    private void postFontPickerCheck() {
        runOnUiThread(this.fontPickerTask);
    }

    /**
     * The field starts empty when the piece still holds the placeholder prompt and otherwise shows
     * the current text. OK stores the new text and repaints; the negative button leaves the piece
     * unchanged.
     */
    public static void showTextEditDialog(final Piece piece) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PuzzleView.appContext);
        final EditText input = new EditText(PuzzleView.appContext);
        String prompt = appContext.getString(R.string.promt);
        if (!prompt.equals(piece.getText())) {
            input.setText(piece.getText());
        } else {
            input.setText("");
        }
        builder.setTitle(appContext.getString(R.string.greeting_msg));
        builder.setMessage(null);
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                piece.setText(input.getText().toString());
                puzzleView.invalidate();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.create().show();
    }

    /**
     * True on API 23 and later, where dangerous permissions are granted at run time.
     */
    private boolean needsRuntimePermission() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * The picker always opens on backgroundColor, even when choosing the drawing color. The result
     * goes to the background only in bcolor mode.
     */
    private void openColorPicker() {
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, backgroundColor,
                new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        if (editMode == EditMode.bcolor) {
                            backgroundColor = color;
                        } else {
                            swatchColorValue = color;
                            firstColorButton.setBackgroundColor(swatchColorValue);
                        }
                        puzzleView.invalidate();
                    }

                    public void onCancel(AmbilWarnaDialog dialog) {
                    }
                });
        dialog.show();
    }

    /**
     * Counts the permission as held on releases without run-time permissions; otherwise asks the
     * system.
     */
    private boolean hasPermission(String permission) {
        return !needsRuntimePermission() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || this.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A missing key yields a null string, for which Gson returns null, so each list falls back to
     * an empty ArrayList instead of staying null.
     */
    private void loadDrawings() {
        Gson store = new Gson();

        String leafsJson = Start.prefs.getString("leafs", null);
        ArrayList<LevelItem> result =
                store.fromJson(leafsJson, new TypeToken<ArrayList<LevelItem>>() {}.getType());
        if (result == null) result = new ArrayList<LevelItem>();
        leafItems = result;

        String flowersJson = Start.prefs.getString("flowers", null);
        ArrayList<LevelItem> result2 =
                store.fromJson(flowersJson, new TypeToken<ArrayList<LevelItem>>() {}.getType());
        if (result2 == null) result2 = new ArrayList<LevelItem>();
        flowerItems = result2;

        String othersJson = Start.prefs.getString("others", null);
        ArrayList<LevelItem> result3 =
                store.fromJson(othersJson, new TypeToken<ArrayList<LevelItem>>() {}.getType());
        if (result3 == null) result3 = new ArrayList<LevelItem>();
        otherItems = result3;
    }

	/**
	 * Stores the loaded ad in Start.interstitialAd, where maybeShowInterstitial looks for it. A
	 * failed load leaves the field null until loadInterstitialAd is called again.
	 */
	public void loadInterstitialAd() {
		AdRequest request = new AdRequest.Builder().build();
		InterstitialAd.load(this, Start.interstitialAdUnitId, request,
				new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						Start.interstitialAd = interstitialAd;
						Log.i(adLogTag, "Interstitial Ad Loaded");
						interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
							@Override
							public void onAdDismissedFullScreenContent() {
								// Called when fullscreen content is dismissed.
								// Make sure to set your reference to null so you don't
								// show it a second time.
								Start.interstitialAd = null;
								Log.d("TAG", "The interstitial ad was dismissed.");
								// Loads the next interstitial right away, so a later show has one
								// ready; a failure to show does not trigger this reload.
								loadInterstitialAd();
							}

							@Override
							public void onAdFailedToShowFullScreenContent(AdError adError) {
								// Called when fullscreen content failed to show.
								// Make sure to set your reference to null so you don't
								// show it a second time.
								Start.interstitialAd = null;
								Log.d("TAG", "The interstitial ad failed to show.");
							}

							@Override
							public void onAdShowedFullScreenContent() {
								// Called when fullscreen content is shown.
								Log.d("TAG", "The interstitial ad was shown.");
							}
						});
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						Log.i(adLogTag,loadAdError.getMessage());
						Start.interstitialAd = null;

						String error = String.format("domain: %s, code: %d, message: %s",
								loadAdError.getDomain(),
								loadAdError.getCode(), loadAdError.getMessage());
						Log.d("TAG", "The interstitial ad failed to load with error:" + error);
					}
				});
	}
	

		
	/**
	 * Debounced to one accepted tap per second. Without storage permission it asks the user and
	 * then requests the permission on API 23 and up.
	 */
	public void shareBouquet() {
        if (SystemClock.elapsedRealtime() - this.lastClickTime < 1000L) {
			return;
		}
		this.lastClickTime = SystemClock.elapsedRealtime();
		if (Main.storageGranted) {
			if (!this.sharePending) {
				// This save sets savedPath, and the share below points at that same file, so it
				// must come first; a failed save leaves it null and nothing is shared. Passing true
				// suppresses the saved toast.
				this.saveBouquetImage("BouquetMaker", true);
				if (savedPath == null) {
					return;
				}

				File shareFile = new File(savedPath);
				// The authority string has to match the FileProvider authority declared for the
				// app, or getUriForFile throws.
				Uri shareUri = FileProvider.getUriForFile(this, "bradezo.bouquet.builder.provider", shareFile);
                this.sharePending = true;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpg");
                intent.putExtra(Intent.EXTRA_STREAM, shareUri);
                // Request code 1 lets onActivityResult clear sharePending and consider an
                // interstitial once the chooser returns.
                startActivityForResult(Intent.createChooser(intent, ""), 1);
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String permissionMsg = getString(R.string.request_write_permission);
			builder.setMessage(permissionMsg);
			builder.setPositiveButton(getString(R.string.yes_msg), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						Main.this.requestPermissions(Main.storagePermissions, Main.permissionRequestCode);
					}
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Writes a PNG named title plus the current milliseconds, for example "BouquetMaker12345.png",
	 * into a MakeBouquet folder on external storage. The silent flag hides the saved toast.
	 * Without permission it asks and requests the permission instead of saving.
	 */
	public void saveBouquetImage(String title, boolean silent) {
		if (Main.storageGranted) {
			try {
				File storageDir = new File(
						Environment.getExternalStorageDirectory().getPath()
								+ "/MakeBouquet");
				// mkdirs creates missing parent folders and does nothing when the folder already
				// exists.
				storageDir.mkdirs();
				String fileName = title + System.currentTimeMillis();
				// Set before the stream opens, so the IOException handler below is what turns a
				// failed write into null.
				savedPath = storageDir.toString() + "/" + fileName + ".png";
				try (FileOutputStream outputStream = new FileOutputStream(
						storageDir.toString() + "/" + fileName + ".png")) {
					// The snapshot is captured while the stream is open and written at quality
					// 100; PNG is lossless and ignores the quality value.
					captureSnapshot();
					snapshot.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
					outputStream.flush();
				}

				if (!silent) {
					String savedMsg = getString(R.string.img_saved);
					Toast.makeText(this.getBaseContext(), savedMsg, Toast.LENGTH_SHORT).show();
				}

				File imageFile = new File(
						storageDir.toString() + "/" + fileName + ".png");
				new ImageSharer(this, imageFile);
				// Frees the pixels after writing; captureSnapshot allocates a new bitmap for the
				// next save or preview.
				snapshot.recycle();
			} catch (IOException e) {
				e.printStackTrace();
				savedPath = null;
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String permissionMsg = getString(R.string.request_write_permission2);
			builder.setMessage(permissionMsg);
			builder.setPositiveButton(getString(R.string.ok_msg), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						Main.this.requestPermissions(Main.storagePermissions, Main.permissionRequestCode);
					}
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Code 1 is the share chooser returning; code 2 is the font picker returning, after which the
	 * view is repainted.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			this.sharePending = false;
			this.maybeShowInterstitial();
		} else if (requestCode == 2) {
			puzzleView.invalidate();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Order matters here: window features before content, list loading before padding, and
	 * initViews before any view or button field is used.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar must be turned off before any content view is set, which happens later in
		// initViews. Full screen hides the status bar.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Main.backgroundColor = Color.BLACK;
		Main.swatchColorValue = Color.RED;
		appContext = this.getApplicationContext();
		this.configuration = this.getResources().getConfiguration();

		System.gc();
		displayMetrics = ScreenMetrics.getDisplayMetrics(this.getWindowManager());
		Main.modified = true;
		editMode = EditMode.font;
		activity = Main.this;
		Main.tipDialog = new Dialog(this);
		tipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Main.tipDialog.setContentView(R.layout.show_tip);
		Main.tipImage = Main.tipDialog.findViewById(R.id.Image1);
		loadDrawings();
		// In each category the first 20 entries start unlocked.
		fillLockList(leafItems, AnalyticsMainApp.leafIds, "leafs", 20);
		fillLockList(flowerItems, AnalyticsMainApp.flowerIds, "flowers", 20);
		fillLockList(otherItems, AnalyticsMainApp.otherIds, "others", 20);
		loadInterstitialAd();
		tipImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tipDialog.dismiss();
			}
		});
		// The timer starts immediately and fires every 500 ms on a background thread until
		// onDestroy cancels it.
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				postFontPickerCheck();
			}
		}, 0, 500);
		try {
			initViews();
			// Starts the pen at width 5 and step 1, the same state the mode button's third case
			// returns to.
			penWidth = 5;
			PuzzleView.strokePaint.setStrokeWidth(penWidth);
			penMode = 1;
			ViewGroup.LayoutParams colorParams = newButton.getLayoutParams();
			Bitmap decoded = BitmapFactory.decodeResource(getResources(), R.drawable.mc);
			mcBitmap = Bitmap.createScaledBitmap(decoded, colorParams.width, colorParams.height, true);
			puzzleView.reset();
		} catch (Exception e) {
			Runtime.getRuntime().gc();
			this.releaseAndFinish();
		}
	}

	/**
	 * Cancelling the timer stops further font-picker posts after the activity is gone.
	 */
	@Override
	public void onDestroy() {
		if (this.adView != null) {
			this.adView.destroy();
		}
		super.onDestroy();
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, and the exit dialog decides whether the activity
		// finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		if (this.adView != null) {
			this.adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			final String[] permissions, final int[] grantResults) {
		// Only the storage request code updates storageGranted; other codes are ignored.
		switch (requestCode) {
		case permissionRequestCode:
			// An empty result counts as denied.
			storageGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.adView != null) {
			this.adView.resume();
		}
	}
}
