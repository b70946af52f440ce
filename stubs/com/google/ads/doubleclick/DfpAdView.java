// Stand-in for the old Google AdMob SDK's DoubleClick view, which can't be had: only the members
// this app calls. It fetches no ad: it shows a plain placeholder box of its size and tells its
// listener the load's outcome; see README.md.
package com.google.ads.doubleclick;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;

public class DfpAdView extends TextView implements Ad {
    private final AdSize adSize;
    private final String adUnitId;
    private AdListener listener;
    private boolean destroyed;

    public DfpAdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        this.adSize = adSize;
        this.adUnitId = adUnitId;
        setBackgroundColor(Color.rgb(255, 236, 179));
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
        setText("Ad");
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Answers at once on the caller's thread, with no request made. The SDK's view loads an ad in
     * the background and tells its listener later.
     */
    public void loadAd(AdRequest request) {
        if (listener == null) {
            return;
        }
        if (destroyed || adUnitId == null || adUnitId.length() == 0) {
            listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.INVALID_REQUEST);
        } else {
            listener.onReceiveAd(this);
        }
    }

    public void destroy() {
        destroyed = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(adSize.getWidth() * density), widthMeasureSpec),
                resolveSize(Math.round(adSize.getHeight() * density), heightMeasureSpec));
    }
}
