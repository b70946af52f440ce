// Stand-in for the old Google AdMob SDK (com.google.ads), which can't be had: only the members
// this app calls. No ad network is contacted; see README.md.
package com.google.ads;

/**
 * Told the outcome of an ad's load and what the user does with it.
 */
public interface AdListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

    void onPresentScreen(Ad ad);

    void onDismissScreen(Ad ad);

    void onLeaveApplication(Ad ad);
}
