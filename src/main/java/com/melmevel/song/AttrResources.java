package com.melmevel.song;

/**
 * Attribute resources used by the custom views.
 */
public final class AttrResources {

    public static final class Styleable {

        // Index 0: the insets scrim drawable or colour.
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
