/*
 * Checks that the frame, linear and relative scrim layouts each paint their insets in the
 * insetForeground color once fitSystemWindows hands them insets. Each layout is drawn at a fixed
 * 100x100 into a bitmap, which is then sampled inside and between the inset bands.
 */
package com.melmevel.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes drawing into a Canvas fill real pixels that getPixel can read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AttributeSet scrimAttributes() {
        return Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
    }

    /** Draws the view at 100x100 and returns the pixels it painted. */
    private Bitmap render(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A layout starts out marked as not drawing and must switch drawing on when insets arrive, so
     * that its own onDraw runs and paints the scrim.
     */
    private void assertScrimDrawnAfterInsets(View view, boolean applied) {
        assertTrue(applied);
        assertFalse(view.willNotDraw());
        Bitmap bitmap = render(view);
        // With insets of 10 at top and bottom, y=5 falls in the top band (0..9) and y=95 in the
        // bottom band (90..99), so both are red. y=50 lies between the bands and stays 0, the
        // transparent value a new ARGB_8888 bitmap starts with.
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.RED, bitmap.getPixel(50, 95));
        assertEquals(0, bitmap.getPixel(50, 50));
    }

    @Test
    public void eachScrimLayoutPaintsItsInsets() {
        Rect insets = new Rect(0, 10, 0, 10);
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(activity, scrimAttributes());
        assertTrue(frame.willNotDraw());
        assertScrimDrawnAfterInsets(frame, frame.fitSystemWindows(insets));
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(activity, scrimAttributes());
        assertScrimDrawnAfterInsets(linear, linear.fitSystemWindows(insets));
        ScrimInsetsRelativeLayout relative = new ScrimInsetsRelativeLayout(activity, scrimAttributes());
        assertScrimDrawnAfterInsets(relative, relative.fitSystemWindows(insets));
    }
}
