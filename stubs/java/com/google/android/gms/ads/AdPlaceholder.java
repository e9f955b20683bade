// Stand-in for Google Mobile Ads (not served here): draws the plain "Ad" placeholders used by the
// stand-in AdView, InterstitialAd and AppOpenAd. Not an SDK class.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.TextView;

final class AdPlaceholder {

    static final int BACKGROUND = Color.rgb(0xDD, 0xDD, 0xDD);
    static final int TEXT = Color.rgb(0x66, 0x66, 0x66);

    private AdPlaceholder() {
    }

    /** A light-grey box with the word "Ad". */
    static TextView box(Context context, String description, String adUnitId) {
        TextView tv = new TextView(context);
        tv.setText("Ad");
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(TEXT);
        tv.setBackgroundColor(BACKGROUND);
        tv.setContentDescription(description);
        tv.setTag(adUnitId);
        return tv;
    }

    static int dp(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Shows a cancelable placeholder dialog on the activity. Returns null (and shows nothing) when
     * the activity is gone or the window cannot be shown.
     */
    static Dialog showDialog(Activity activity, String description, String adUnitId,
                             final FullScreenContentCallback callback) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        try {
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            TextView box = box(activity, description, adUnitId);
            box.setMinimumWidth(dp(activity, 300));
            box.setMinimumHeight(dp(activity, 250));
            dialog.setContentView(box);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    if (callback != null) {
                        callback.onAdDismissedFullScreenContent();
                    }
                }
            });
            dialog.show();
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
            return dialog;
        } catch (RuntimeException e) {
            Log.w("AdPlaceholder", "cannot show " + description, e);
            return null;
        }
    }
}
