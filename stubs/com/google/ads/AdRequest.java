// Stand-in for the old Google AdMob SDK (com.google.ads), which can't be had: only the members
// this app calls. No ad network is contacted; see README.md.
package com.google.ads;

/**
 * A request for one ad.
 */
public class AdRequest {

    /**
     * Why a load failed.
     */
    public enum ErrorCode {
        INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
    }

    public AdRequest() {
    }
}
