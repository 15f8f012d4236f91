// Stand-in for Google Mobile Ads: a blank banner view.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

// Settings are ignored; nothing is fetched. It shows as a grey row.
public class AdView extends View {

    public AdView(Context context) {
        super(context);
        setBackgroundColor(android.graphics.Color.LTGRAY);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
