package com.melmevel.song;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources of the app theme and of the toolbar theme.
 */
public final class ThemeUtils {

    /**
     * Returns the colour of a theme attribute, 0 when it is not set.
     */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * Returns the resource (a style, for instance) a theme attribute points to, 0 when it is not set.
     */
    public static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * Returns the theme's primary text colour, which the toolbar's title and icons use.
     */
    public static int getActiveColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /**
     * Returns the theme's secondary text colour, or the active colour when the theme has none.
     */
    public static int getInactiveColor(Context themed, int activeColor) {
        return getColor(themed, android.R.attr.textColorSecondary, activeColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, defaultColor);
        a.recycle();
        return color;
    }
}
