/*
 * An error type in the "GMA" domain whose static factories each pair one c_2 code with a message
 * and an argument list. Most factories pass the placement id, the ad unit id and then the message
 * as arguments, while b passes none and e passes only the message. Both constructors forward to
 * m_2, the first with a null description.
 */
package com.unity3d.scar.adapter.common;

import ads.AdMetadata;

public class b_2 extends m_2 {
    public b_2(c_2 fundamentalError, Object... args) {
        super(fundamentalError, null, args);
    }

    public b_2(c_2 fundamentalError, String description, Object... args) {
        super(fundamentalError, description, args);
    }

    @Override
    public String getDomain() {
        return "GMA";
    }

    /**
     * For placement "p1" the text is "Cannot show ad that is not loaded for placement p1"; it is
     * used both as the description and as the last argument.
     */
    public static b_2 a(AdMetadata scarAd) {
        String errorMessage =
                String.format("Cannot show ad that is not loaded for placement %s", scarAd.getPlacementId());
        return new b_2(
                c_2.AD_NOT_LOADED_ERROR,
                errorMessage,
                scarAd.getPlacementId(),
                scarAd.getAdUnitId(),
                errorMessage);
    }

    public static b_2 b(String message) {
        return new b_2(c_2.SCAR_UNSUPPORTED, message);
    }

    public static b_2 c(AdMetadata scarAd, String message) {
        return new b_2(
                c_2.INTERNAL_LOAD_ERROR, message, scarAd.getPlacementId(), scarAd.getAdUnitId(), message);
    }

    public static b_2 d(AdMetadata scarAd, String message) {
        return new b_2(
                c_2.INTERNAL_SHOW_ERROR, message, scarAd.getPlacementId(), scarAd.getAdUnitId(), message);
    }

    public static b_2 e(String message) {
        // No placement or ad unit is involved; the message is both the description and the only
        // argument.
        return new b_2(c_2.INTERNAL_SIGNALS_ERROR, message, message);
    }

    public static b_2 f(String placementId, String adUnitId, String message) {
        // Takes the ids directly rather than from ad metadata; k_2.d uses it when no ad is stored
        // under a placement.
        return new b_2(c_2.NO_AD_ERROR, message, placementId, adUnitId, message);
    }

    public static b_2 g(AdMetadata scarAd) {
        // Built like the factory a, but with the QUERY_NOT_FOUND_ERROR code and a message about
        // missing query info.
        String errorMessage = String.format("Missing queryInfoMetadata for ad %s", scarAd.getPlacementId());
        return new b_2(
                c_2.QUERY_NOT_FOUND_ERROR,
                errorMessage,
                scarAd.getPlacementId(),
                scarAd.getAdUnitId(),
                errorMessage);
    }
}
