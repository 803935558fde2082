package com.melmevel.song;

import android.content.Context;

/**
 * Labels the screens show when nothing else is known.
 */
public final class ResourceHelper {

    /**
     * Returns the string resource of the label for an unknown track: the app's name.
     */
    public static int getUnknownLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelRes) {
        return context.getString(labelRes);
    }
}
