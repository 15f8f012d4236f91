/*
 * Shows a grid of pieces for the current edit mode, lets the user add an unlocked piece to the
 * puzzle, and unlocks a locked piece after a rewarded ad. Main.editMode picks which drawable list
 * and which item-state list every method reads, and both lists are indexed by the same grid
 * position. A tap on an unlocked cell passes the position to Main.puzzleView and closes the
 * screen. A tap on a locked cell stores the position, asks for confirmation and shows the
 * preloaded ad; earning the reward marks that item unlocked, saves through Main.saveDrawings and
 * closes the screen.
 */
package bradezo.bouquet.builder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import util.BitmapLoader;
import util.ScreenMetrics;

public class levels extends Activity {

    private GridView grid;
    private LevelAdapter adapter;
    private boolean busy;

    /**
     * Static so that code outside this activity can ask for a rebuild; onResume clears it, so one
     * set flag causes exactly one refresh.
     */
    public static boolean needsRefresh = false;

    private RewardedAd rewardedAd;
    /**
     * Position of the locked cell the user tapped, written before the unlock dialog and read by
     * onRewardEarned, so it must stay unchanged until the reward arrives.
     */
    int selectedIndex;

    /**
     * True from the start of loadRewardedAd until either load callback runs.
     */
    boolean adLoading;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.choose_book);

        // Loading starts when the screen opens so an ad can be ready by the time a locked cell is
        // tapped; until onAdLoaded runs, rewardedAd stays null and showRewardedAd does nothing.
        loadRewardedAd();

        busy = false;

        grid = findViewById(R.id.gridview);
        adapter = new LevelAdapter(this);
        grid.setAdapter(adapter);

        grid.setOnItemClickListener((parent, v, position, id) -> onLevelClicked(parent, v, position, id));
    }

    private void onLevelClicked(AdapterView<?> parent, View v, int position, long id) {
        // Only the exact state string "lock" counts as locked; any other state, or an edit mode
        // matching no case, leaves locked false and lets the piece be used.
        boolean locked = false;
        switch (Main.editMode){
            case leaf:
                locked = Main.leafItems.get(position).getState().equals("lock");
                break;
            case flower:
                locked = Main.flowerItems.get(position).getState().equals("lock");
                break;
            case other:
                locked = Main.otherItems.get(position).getState().equals("lock");
                break;
        }
        if (locked){
            // Saved here because neither the dialog callbacks nor the ad callbacks carry the
            // tapped position.
            selectedIndex = position;

            AlertDialog.Builder builder = new AlertDialog.Builder(levels.this);
            builder.setTitle(R.string.unlock_item_title);
            builder.setMessage(R.string.unlock_item_msg)
                    .setPositiveButton(R.string.yes_msg, (dialog, id1) -> onUnlockAccepted(dialog, id1))
                    .setNegativeButton(R.string.no_msg,(dialog, id1) -> onUnlockDeclined(dialog, id1));
            builder.show();
        }
        else {
            // Only the three listed modes add a piece and close the screen; any other mode falls
            // to default and the screen stays open.
            switch (Main.editMode) {
                case leaf:
                case flower:
                case other:
                    // If no puzzle view exists, the screen still closes without adding a piece.
                    if (Main.puzzleView != null) {
                        Main.puzzleView.addPieceFromResource(position);
                    }
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    private static void onUnlockDeclined(DialogInterface dialog, int id1) {

    }

    /**
     * Accepting only starts the ad; the item is unlocked later in onRewardEarned, and only if a
     * reward is earned.
     */
    private void onUnlockAccepted(DialogInterface dialog, int id1){
        showRewardedAd();
    }

    public class LevelAdapter extends BaseAdapter {
        private Context context;

        public LevelAdapter(Context context) {
            this.context = context;
        }

        /**
         * The count comes from the drawable list, while getView and clicks also index the
         * item-state list at the same position, so each item list needs at least as many entries
         * as its drawable list.
         */
        @Override
        public int getCount() {
            int count = 0;
            switch (Main.editMode){
                case leaf:
                    count = AnalyticsMainApp.leafDrawables.size();
                    break;
                case flower:
                    count = AnalyticsMainApp.flowerDrawables.size();
                    break;
                case other:
                    count = AnalyticsMainApp.otherDrawables.size();
                    break;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup group) {
            // Cells are square, a quarter of the screen width: on a 1080-pixel-wide screen each
            // cell is 270 by 270 pixels, and CENTER_CROP fills it from the 128-pixel tile.
            DisplayMetrics metrics = ScreenMetrics.getDisplayMetrics(getWindowManager());
            int screenWidth = metrics.widthPixels;
            int w = screenWidth/4;

            // A recycled view from the grid is reused as is; only a new cell gets its layout size,
            // scale type and padding set.
            if (convertView == null) {
                cellImage = new ImageView(context);
                cellImage.setLayoutParams(new GridView.LayoutParams(w, w));
                cellImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cellImage.setPadding(2, 2, 2, 2);
            } else {
                cellImage = (ImageView) convertView;
            }

            int drawableResourceId = 0;
            boolean locked = false;
            switch (Main.editMode){
                case leaf:
                    drawableResourceId = AnalyticsMainApp.leafDrawables.get(position);
                    locked = Main.leafItems.get(position).getState().equals("lock");
                    break;
                case flower:
                    drawableResourceId = AnalyticsMainApp.flowerDrawables.get(position);
                    locked = Main.flowerItems.get(position).getState().equals("lock");
                    break;
                case other:
                    drawableResourceId = AnalyticsMainApp.otherDrawables.get(position);
                    locked = Main.otherItems.get(position).getState().equals("lock");
                    break;
            }

            // The piece and the lock icon are decoded again every time a cell is bound, and the
            // piece is then scaled to exactly 128 by 128.
            Bitmap b = BitmapLoader.decodeSampledBitmap(Main.activity.getResources(), drawableResourceId, 128, 128);
            Bitmap c;
            c = Bitmap.createScaledBitmap(b, 128, 128, true);
            Bitmap lock = BitmapLoader.decodeSampledBitmap(Main.activity.getResources(), R.drawable.lock, 128, 128);
            // The lock icon is shrunk to 64 by 64 and drawn at 0,0, so it covers the top-left
            // quarter of the 128-pixel tile.
            Bitmap lockCell = Bitmap.createScaledBitmap(lock, 64, 64, true);

            Bitmap conf = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
            // The canvas is retargeted to conf before drawing, so the piece bitmap c is copied
            // into conf and c itself is not drawn on.
            Canvas temp = new Canvas(c);
            temp.setBitmap(conf);
            temp.drawBitmap(c, 0, 0, null);
            if (locked){
                temp.drawBitmap(lockCell, 0, 0, null);
            }

            cellImage.setImageDrawable(new BitmapDrawable(cellImage.getContext().getResources(), conf));
            return cellImage;
        }
    }

    /**
     * Holds the cell most recently bound; getView overwrites it on every call and onDestroy clears
     * it.
     */
    private ImageView cellImage;

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter = null;
        cellImage = null;
        GridView gridView = findViewById(R.id.gridview);
        // getCount is the adapter's item count, but getChildAt returns only views currently
        // attached to the grid, so positions without a view give null and are skipped.
        final int cells = gridView.getCount();
        for (int i = 0; i < cells; i++) {
            ImageView iv = (ImageView)gridView.getChildAt(i);
            if (iv != null) {
                final Drawable d = iv.getDrawable();
                if (d != null) {
                    // Clearing the callback stops the drawable from keeping a reference back to
                    // its view after the activity is destroyed.
                    d.setCallback(null);
                    iv.setImageDrawable(null);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        busy = false;
        // The adapter is notified and set again so every cell is rebuilt with the current lock
        // states.
        if (needsRefresh) {
            needsRefresh = false;
            adapter.notifyDataSetChanged();
            grid.setAdapter(adapter);
        }


    }


    private void loadRewardedAd() {
        adLoading = true;
        AdRequest adRequest = new AdRequest.Builder().build();

        // The ad unit id comes from Start, and only onAdLoaded makes rewardedAd non-null.
        RewardedAd.load(this, Start.rewardedAdUnitId,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        rewardedAd = ad;
                        Log.d(Main.adLogTag, "onAdLoaded");

                        adLoading = false;

                        Log.i(Main.adLogTag, "Rewarded Ad Loaded");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d(Main.adLogTag, loadAdError.getMessage());
                        // Clearing the field on failure makes showRewardedAd return early until a
                        // later load succeeds.
                        rewardedAd = null;

                        adLoading = false;

                        Log.i(Main.adLogTag, "Rewarded Ad failed toLoaded");
                    }
                });


    }

    private void showRewardedAd(){
        // Returns quietly when no ad is loaded, so tapping Yes then has no effect and the item
        // stays locked.
        if (rewardedAd == null) {
            Log.d("TAG", "The rewarded ad wasn't ready yet.");
            return;
        }
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Once the ad is dismissed, or fails to show, it is dropped and a new load starts,
                // so a later unlock request has an ad to show.
                rewardedAd = null;
                Log.d(Main.adLogTag, "onAdDismissedFullScreenContent");
                loadRewardedAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.d(Main.adLogTag, "onAdFailedToShowFullScreenContent");

                rewardedAd = null;
                loadRewardedAd();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                Log.d(Main.adLogTag, "onAdShowedFullScreenContent");
            }
        });
        // The reward callback is separate from dismissal, so onRewardEarned runs only when the ad
        // reports an earned reward.
        rewardedAd.show(this,  rewardItem -> onRewardEarned(rewardItem));
    }

    /**
     * Unlocks the item at selectedIndex in the current mode's list; with an unmatched mode no item
     * changes, but the state is still saved and the screen closed.
     */
    private void onRewardEarned(RewardItem rewardItem){
        Log.d("TAG", "The user earned the reward.");

        switch (Main.editMode){
            case leaf:
                Main.leafItems.get(selectedIndex).setState("unlock");
                break;
            case flower:
                Main.flowerItems.get(selectedIndex).setState("unlock");
                break;
            case other:
                Main.otherItems.get(selectedIndex).setState("unlock");
                break;
            default:
                break;
        }
        // Saving before finish stores the new "unlock" state, so the item stays unlocked when the
        // grid is next shown.
        Main.saveDrawings();
        finish();
    }
}
