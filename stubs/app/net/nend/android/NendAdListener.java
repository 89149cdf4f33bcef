/*
 * Stand-in for nend's NendAdListener.
 */
package net.nend.android;

/**
 * Callbacks for an ad received, failed to load, or clicked.
 */
public interface NendAdListener {
    void onReceiveAd(NendAdView adView);

    void onFailedToReceiveAd(NendAdView adView);

    void onClick(NendAdView adView);
}
