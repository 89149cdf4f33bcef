/*
 * Stand-in for the i-mobile banner: a plain placeholder view naming its network; it fetches no ad.
 */
package jp.co.imobile.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdView(Context context) {
        super(context);
        showPlaceholder();
    }

    public static AdView create(Context context, int mediaId, int spotId) {
        return new AdView(context);
    }

    public void start() {
    }

    private void showPlaceholder() {
        setText("i-mobile");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFF2E7D32);
    }
}
