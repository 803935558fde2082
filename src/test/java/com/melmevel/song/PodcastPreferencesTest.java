/*
 * Drives the preferences activity under Robolectric and checks the play mode preference end to
 * end: the toolbar title, the summary the fragment shows, the PlayerType that
 * PodcastPreferences.getDefaultPlayMode reads back, and finishing on Up. The second test stores a
 * value before the activity exists, to check that the summary is filled from it when the screen is
 * created.
 */
package com.melmevel.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingAPlayModeIsShownAndReturnedAndUpCloses() {
        // setup() takes the activity through create, start and resume, so the fragment and its
        // preferences already exist when they are looked up below.
        ActivityController<PodcastPreferences> controller =
                Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());

        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored yet, both the summary and the mode read back show the stream
        // default.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // setValue stores the new value, so the summary and getDefaultPlayMode must follow it
        // without the screen being reopened.
        playMode.setValue("DOWNLOAD");
        assertEquals("Download", playMode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        MenuItem up = new RoboMenuItem(android.R.id.home);
        activity.onOptionsItemSelected(up);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedEntryIsTheSummaryWhenTheScreenOpens() {
        // commit writes synchronously, so the value is in place before the activity below is built
        // and reads it.
        PreferenceManager.getDefaultSharedPreferences(
                org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        assertEquals("Download", fragment.findPreference("DEFAULT_PLAY_MODE").getSummary().toString());
    }
}
