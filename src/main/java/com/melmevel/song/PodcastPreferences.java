package com.melmevel.song;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * PodcastPreferences is the Activity class that lets users modify
 * the application's preferences.
 */
public class PodcastPreferences extends AppCompatActivity {

    /**
     * Returns the default play mode from the user preference settings.
     *
     * @param context the context in which the default play mode is requested.
     * @return the default play mode.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        // STREAM is returned whenever no preferences object comes back, and STREAM's name is also
        // the default when the key was never written.
        PlayerType playMode = PlayerType.STREAM;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences != null) {
            String defaultPlayModeString = sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            // valueOf is case-sensitive and throws IllegalArgumentException if the stored string
            // is not the exact name of a PlayerType constant.
            playMode = PlayerType.valueOf(defaultPlayModeString);
        }
        return playMode;
    }

    // The toolbar.
    protected Toolbar toolbar;
    
    /*
     * (non-Javadoc)
     * 
     * @see android.support.v7.app.AppCompatActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the content.
        setContentView(R.layout.podcast_preferences_layout);

        // Use the Fragment APIs rather than PreferenceActivity APIs.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, 
        	new PodcastPreferencesFragment()).commit();
        
        // Get the toolbar.
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Put the toolbar in the action bar.
        if (toolbar != null) {

            // The toolbar is looked up only after setContentView has inflated the layout. A layout
            // without it skips this call, and the action bar checked below may then be null.
            setSupportActionBar(toolbar);

        }

        // Get the action bar.
        ActionBar actionBar = getSupportActionBar();

        // Customize the action bar and set the preferences title.
        if (actionBar != null) {

            actionBar.setDisplayShowHomeEnabled(true);

            actionBar.setDisplayUseLogoEnabled(false);

            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setHomeButtonEnabled(true);

            actionBar.setTitle(R.string.options_menu_preferences);

        }

    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Get the menu item ID.
		int id = item.getItemId();

		// Home/Up.
		if (id == android.R.id.home) {

			// Close this activity as an "up" navigation to the
			// parent activity.
			finish();

		}

		// "Up" finishes the activity but still hands the item to the super class, whose result is
		// returned for every item.
		return super.onOptionsItemSelected(item);

	}
    
    @Override
    protected void onResume() {
    
    	super.onResume();
    	
    }
    
    @Override
    protected void onStart() {
    
    	super.onStart();
    	
    	// Notify the SessionTracker of the start, which the stop below pairs with.
		SessionTracker.resumeSession();
    	
    }
    
    @Override
    protected void onStop() {
    
    	// This runs on every stop, including when the activity is only hidden, not only when it
    	// finishes.
    	super.onStop();
    	
    	// Notify the SessionTracker of the stop.
		SessionTracker.stop(this);
    	
    }
   
}
