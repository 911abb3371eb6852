/*
 * A base adapter that passes initialization and consent calls to the delegate in field a, and
 * shows ads from map b, which is keyed by placement id. d looks up the placement. A miss is
 * reported to the listener in field d as an error built by b_2.f; a hit is stored in c and shown
 * from a Runnable handed to l_2.a.
 */
package com.unity3d.scar.adapter.common;

import android.app.Activity;
import android.content.Context;

import ads.AdOptions;
import ads.ScarAd;
import delegates.AdapterDelegate;
import delegates.InitializationListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class k_2 implements f_2 {

    /**
     * The listener that receives errors of this adapter.
     */
    protected d_2 d;

    /**
     * Loaded ads, keyed by placement id.
     */
    protected Map b = new ConcurrentHashMap<String, ScarAd>();

    /**
     * The ad that was last picked for showing.
     */
    protected ScarAd c;

    /**
     * The delegate that the first two calls are passed to.
     */
    protected AdapterDelegate a;

    public k_2(d_2 scarListener) {
        d = scarListener;
    }

    @Override
    public void a(
            Context context,
            String gameId,
            AdOptions testMode,
            InitializationListener initializationListener
    ) {
        // Field a must be set before this call, since the constructor leaves it null.
        a.initialize(context, gameId, testMode, initializationListener);
    }

    @Override
    public void b(
            Context context,
            boolean gdpr,
            InitializationListener initializationListener
    ) {
        a.setConsent(context, gdpr, initializationListener);
    }

    @Override
    public void d(Activity activity, String adUnitId, String placementId) {
        ScarAd adToShow = (ScarAd) b.get(placementId);
        // For placement "p1" the error message reads "Could not find ad for placement 'p1'.", and
        // nothing is shown.
        if (adToShow == null) {
            d.handleError(b_2.f(
                    placementId, adUnitId, "Could not find ad for placement '" + placementId + "'."
            ));
            return;
        }

        c = adToShow;
        l_2.a(new Runnable() {
            @Override
            public void run() {
                // Reads field c when the Runnable runs, not the local adToShow, so a later call to
                // d before then changes which ad is shown.
                c.show(activity);
            }
        });
    }

}
