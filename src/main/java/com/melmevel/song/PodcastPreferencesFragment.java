package com.melmevel.song;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Fragment which displays the preferences.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * The play mode list preference.
	 */
	private ListPreference playModePreference;

    /**
     * Builds the preference screen from XML and looks up the play mode preference.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        addPreferencesFromResource(R.xml.podcast_preferences);

        // onResume uses playModePreference without a null check, so a ListPreference must exist
        // under this key. Another preference type makes the cast throw.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");

    }
	
	@Override
	public void onPause() {

		// Pass to the super-class.
		super.onPause();

		// Get the preferences.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Did we get the preferences?
		if (preferences != null) {
			// Yes.

			// Unregister the change listener.
			preferences.unregisterOnSharedPreferenceChangeListener(this);

		}

	}

	/**
	 * The listener is registered here and unregistered in onPause. Changes are handled only while
	 * the fragment is resumed, and each registration has a matching unregistration.
	 */
	@Override
	public void onResume() {

		// Pass to the super-class.
		super.onResume();

    	// Refresh the play mode preference with its selected entry.
    	playModePreference.setSummary(playModePreference.getEntry().toString());
	  
		// Get the preferences.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Did we get the preferences?
		if (preferences != null) {
			// Yes.

			// Register a change listener.
			preferences.registerOnSharedPreferenceChangeListener(this);

		}

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Get the preference.
		Preference preference = findPreference(key);

		// Is this the right preference type?
		if (preference instanceof ListPreference) {
			// Yes.

			// Update the preference with the selected entry.
			ListPreference listPreference = (ListPreference) preference;
			// A lookup that finds nothing fails the instanceof test above, so keys without a
			// ListPreference are ignored.
			preference.setSummary(listPreference.getEntry());

		}

	}

}
