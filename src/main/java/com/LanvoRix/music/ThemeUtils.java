package com.LanvoRix.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/** Reads colours and resources from a context's theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * Gives 0, transparent black, when the theme doesn't set the attribute.
     */
    static int resolveColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    /** The resource an attribute points to, 0 when it is unset. */
    static int resolveResourceId(Context context, int attr) {
        // The array is recycled right after reading and must not be used afterwards.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    static int primaryTextColor(Context context) {
        return color(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * fallback is returned when the theme lacks textColorSecondary.
     */
    static int secondaryTextColor(Context context, int fallback) {
        return color(context, android.R.attr.textColorSecondary, fallback);
    }

    static Context themedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** A colour state list gives its default colour. */
    private static int color(Context context, int attr, int fallback) {
        // Same read-and-recycle order as resolveResourceId.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
