/*
 * Stand-in for the AdMob banner: a plain placeholder view naming its network; it fetches no ad.
 */
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(android.app.Activity activity, AdSize size, String adUnitId) {
        super(activity);
        showPlaceholder();
    }

    public void loadAd(AdRequest request) {
    }

    private void showPlaceholder() {
        setText("AdMob");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFF1565C0);
    }
}
