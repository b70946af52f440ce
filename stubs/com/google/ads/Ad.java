// Stand-in for the old Google AdMob SDK (com.google.ads), which can't be had: only the members
// this app calls. No ad network is contacted; see README.md.
package com.google.ads;

/**
 * An ad, as handed to an AdListener.
 */
public interface Ad {
}
