/*
 * Two static helpers: one writes three boolean browse extras into a bundle the caller owns, the
 * other checks a package name against a fixed pair.
 */
package com.tellador.ui;

import android.os.Bundle;

/**
 * Android Auto support: media-session extras and the media-browser clients that get the browsable
 * root.
 */
public class AutoHelper {

    private static final String EXTRA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED";
    private static final String EXTRA_RESERVE_SKIP_TO_NEXT =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT";
    private static final String EXTRA_RESERVE_SKIP_TO_PREVIOUS =
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS";

    private static final String ANDROID_AUTO_PACKAGE = "com.google.android.projection.gearhead";
    private static final String APP_PACKAGE = "com.tellador.radio";

    /**
     * Sets all three keys whatever their values, so a false overwrites an earlier true in the same
     * bundle.
     */
    public static void applyBrowseExtras(Bundle extras, boolean searchSupported,
                                         boolean reserveSkipToNext, boolean reserveSkipToPrevious) {
        extras.putBoolean(EXTRA_SEARCH_SUPPORTED, searchSupported);
        extras.putBoolean(EXTRA_RESERVE_SKIP_TO_NEXT, reserveSkipToNext);
        extras.putBoolean(EXTRA_RESERVE_SKIP_TO_PREVIOUS, reserveSkipToPrevious);
    }

    /** Android Auto and this app. */
    public static boolean isAllowedPackage(String packageName) {
        // Exact, case-sensitive match; a null name gives false, since equals is called on the
        // constants.
        return ANDROID_AUTO_PACKAGE.equals(packageName) || APP_PACKAGE.equals(packageName);
    }
}
