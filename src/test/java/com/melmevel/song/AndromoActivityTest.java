/*
 * Robolectric tests of the toolbar setup that AndromoActivity performs for Screen, a minimal
 * subclass whose hooks supply a preferences layout and turn the toolbar on. One test checks the
 * title that Screen sets in onCreate, and checks that the swatch callback arrives after onCreate
 * has finished and with the expected background colour. The other test checks that the toolbar's
 * preferences item is handled and starts PodcastPreferences.
 */
package com.melmevel.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /**
     * Answers each abstract hook with the simplest value. Its fields record what onCreate and the
     * swatch callback did, so the tests can read them after setup.
     */
    public static class Screen extends AndromoActivity {
        boolean created;
        int swatchColor;
        boolean swatchAfterCreate;

        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.app_name);
            // Set only as the last step of onCreate, so the swatch callback can tell whether
            // creation had already finished.
            created = true;
        }
        @Override public boolean onCreateOptionsMenu(Menu menu) {
            return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
        }
        @Override protected void onToolbarSwatchReady(int bkColor, int accentColor) {
            swatchColor = bkColor;
            // True only if the swatch came after onCreate returned, because created was still
            // false during creation.
            swatchAfterCreate = created;
        }
        @Override protected void setContentView() { setContentView(R.layout.podcast_preferences_layout); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean isParentReachable() { return false; }
        @Override public String[] getParentClassNamesArray() { return new String[0]; }
        @Override protected String getActivityTitleForAnalytics() { return null; }
        @Override protected String getActivityTypeForAnalytics() { return null; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected boolean isDetailActivity() { return false; }
    }

    @Test
    public void contentToolbarTitleAndSwatchAfterCreate() {
        // setup() takes the screen through create, start and resume to visible, before the toolbar
        // is looked up.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals("Song", toolbar.getTitle().toString());
        assertTrue(screen.swatchAfterCreate);
        // The swatch background colour expected for this theme, compared as an ARGB int.
        assertEquals(0xFF3F51B5, screen.swatchColor);
    }

    @Test
    public void preferencesItemOpensPodcastPreferences() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.options_menu_preferences);
        assertEquals("Preferences", item.getTitle().toString());
        // true means the activity handled the item; the intent it started is then read from the
        // shadow, since nothing is really launched.
        assertTrue(screen.onOptionsItemSelected(item));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
