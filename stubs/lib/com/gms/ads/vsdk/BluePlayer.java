package com.gms.ads.vsdk;

import android.content.Context;

/**
 * Stand-in for the ad SDK's entry point (an ad service is not rebuilt here). It only keeps what it
 * was set up with; no ad is ever served.
 */
public class BluePlayer {
    public final String placement;
    public final String store;

    public BluePlayer(Context context, String placement, String store) {
        this.placement = placement;
        this.store = store;
    }
}
