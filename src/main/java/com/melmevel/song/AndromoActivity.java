package com.melmevel.song;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens. It sets the screen's content through the
 * {@link #setContentView()} hook, puts the layout's toolbar in the action bar and
 * adds the Preferences item to the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen in this app that Up can go to.
     */
    public static class ActivityChecker {

        /**
         * Returns true when one of the screen's parent classes is an activity of this app.
         *
         * @param navigationStyle the app's navigation style; every screen passes "material".
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            for (String className : activity.getParentClassNamesArray()) {
                if (activity.getPackageManager().resolveActivity(new Intent().setClassName(activity, className), 0) != null) {
                    return true;
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the screen has been created, with the toolbar's background and accent colours;
     * -1 means none.
     */
    protected abstract void onToolbarSwatchReady(int bkColor, int accentColor);

    /**
     * Sets the screen's content view; called first thing in onCreate.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled() && toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's onCreate has run by now, so its views exist. The toolbar is drawn in the
        // primary colour and the accent comes from the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Registers a receiver of the app's own broadcasts. From API 33 the RECEIVER_NOT_EXPORTED flag
     * keeps other apps from delivering broadcasts to it. Older releases only have the two-argument
     * form.
     */
    protected void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Adds the app's own items (Preferences) to the options menu.
     *
     * @param extraItems every screen passes false.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean extraItems) {
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.options_menu_preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
