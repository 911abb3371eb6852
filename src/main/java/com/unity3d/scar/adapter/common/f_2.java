/*
 * The contract for an ad adapter. Implementations initialize with a game id and options, pass a
 * GDPR consent flag, take ad metadata with a listener (one variant also takes a parent view, width
 * and height), and show an ad for an ad unit and placement in an activity. k_2 implements a, b and
 * d.
 */
package com.unity3d.scar.adapter.common;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import ads.AdMetadata;
import ads.AdOptions;
import delegates.InitializationListener;

public interface f_2 {

    void a(
            Context context,
            String gameId,
            AdOptions testMode,
            InitializationListener initializationListener
    );

    void b(
            Context context,
            boolean gdpr,
            InitializationListener initializationListener
    );

    void c(
            Context context,
            RelativeLayout parentView,
            AdMetadata scarAd,
            int width,
            int height,
            g_2 iLoadListener
    );

    void e(
            Context context,
            AdMetadata scarAd,
            i_2 iLoadListener
    );

    void f(
            Context context,
            AdMetadata scarAd,
            h_2 iLoadListener
    );


    void d(
            Activity activity, String adUnitId, String placementId
    );

}
