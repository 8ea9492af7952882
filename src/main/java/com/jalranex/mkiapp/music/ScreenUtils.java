/*
 * Reads two facts from resources: a boolean configuration flag and the display width in physical
 * pixels, not dp.
 */
package com.jalranex.mkiapp.music;

import android.content.Context;

/**
 * Screen facts that ColumnGridLayoutManager adapts its columns to.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    static boolean shouldAdaptColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adapt_columns);
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
