package com.melmevel.song;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Fragment which displays the preferences.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * The play mode list preference.
	 */
	private ListPreference playModePreference;

    /**
     * Fails fast unless the manager field is already set. The play mode preference is looked up
     * last, after the new screen has been stored.
     */
    @Override
    public final void a() {

        final android.support.v7.preference.d preferenceManager = this.a_4;
        if (preferenceManager == null) {
        	
            // The field is null until the super class's onCreate has run, and every line below
            // dereferences it.
            throw new RuntimeException("This should be called after super.onCreate.");
            
        }
        
        final PreferenceScreen newPreferenceScreen = preferenceManager.a(this.d_3, preferenceManager.c);
        final android.support.v7.preference.d currentPreferenceManager = this.a_4;
        boolean xmlLoaded = false;
        final PreferenceScreen oldPreferenceScreen = currentPreferenceManager.c;
        // The old screen is released only when a different screen was built. The same screen
        // leaves xmlLoaded false, so no new bind is requested.
        if (newPreferenceScreen != oldPreferenceScreen) {
        	
            if (oldPreferenceScreen != null) {
            	
                oldPreferenceScreen.l();
                
            }
            currentPreferenceManager.c = newPreferenceScreen;
            xmlLoaded = true;
            
        }

        // Request binding of the new preference screen.
        if (xmlLoaded) {
        	
            if (newPreferenceScreen != null) {
            	
                this.b = true;
                // The hasMessages check stops repeated calls from queueing the same message twice.
                if (c_3 && !e.hasMessages(1)) {
                	
                    e.obtainMessage(1).sendToTarget();
                    
                }
                
            }
            
        }
        
        // onResume uses playModePreference without a null check, so a ListPreference must exist
        // under this key. Another preference type makes the cast throw.
        playModePreference = (ListPreference) this.a_4.c.b("DEFAULT_PLAY_MODE");

    }
	
	@Override
	public void onPause() {

		// Pass to the super-class.
		super.onPause();

		// Get the preferences.
		SharedPreferences preferences = android.support.v7.preference.d.a(getActivity());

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
    	playModePreference.a(playModePreference.f().toString());
	  
		// Get the preferences.
		SharedPreferences preferences = android.support.v7.preference.d.a(getActivity());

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
		Preference preference = a(key);

		// Is this the right preference type?
		if (preference instanceof ListPreference) {
			// Yes.

			// Update the preference with the selected entry.
			ListPreference listPreference = (ListPreference) preference;
			// A lookup that finds nothing fails the instanceof test above, so keys without a
			// ListPreference are ignored.
			preference.a(listPreference.f());

		}

	}

}
