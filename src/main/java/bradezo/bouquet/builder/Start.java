/*
 * Launcher activity that keeps the app's shared preferences and ad settings in static fields,
 * records the first start time, and decides whether ads show before opening Main and finishing
 * itself. The editor and the tests read these statics after this activity has run.
 */
package bradezo.bouquet.builder;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * Launcher: opens the preferences, works out whether ads show, then opens the editor. It has no
 * screen of its own.
 */
public class Start extends Activity {

    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    public static boolean showAds;
    public static String bannerAdUnitId = "banner";
    public static String interstitialAdUnitId = "interstitial";
    public static String rewardedAdUnitId = "rewarded";
    public static long adFreeStartTime;
    public static long adFreeDuration;
    public static int adCountdown = 3;
    public static InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("bouquet", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        long now = System.currentTimeMillis();
        // The ad-free period counts from the first start.
        adFreeStartTime = prefs.getLong("adFreeStartTime", 0);
        if (adFreeStartTime == 0) {
            adFreeStartTime = now;
            prefsEditor.putLong("adFreeStartTime", now).apply();
        }
        adFreeDuration = 24 * 60 * 60 * 1000L;
        // Ads show once a full day, 86,400,000 ms, has passed since the first start; the absolute
        // value makes a clock moved back by a day or more count as well.
        showAds = Math.abs(now - adFreeStartTime) >= adFreeDuration;
        startActivity(new Intent(this, Main.class));
        // Finishing leaves the editor as the only screen, so Back from it does not return here.
        finish();
    }
}
