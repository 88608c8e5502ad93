package com.ixravio.ion.util;

import android.content.Context;

/**
 * Utilities for display transformations
 */
public class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * helper to convert density-independent pixels to pixels
     *
     * @param dip The value in density-independent pixels
     * @param c   The context to get the correct screen density from
     * @return the value in pixels, rounded up
     */
    public static int pixelsFromDip(int dip, Context c) {
        final float density = c.getResources().getDisplayMetrics().density;
        // Rounds up, so the result is never smaller than the exact value. For example, 3 dip at
        // density 1.5 is 4.5, giving 5 px.
        return (int) Math.ceil(dip * density);
    }


}
