package com.ixlerel.dev5820.app776016;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's layout and its action bar, and takes the
 * Up button to the screen's parent, the first of getParentClassNamesArray() that the app holds.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; onCreate calls it before the subclass looks up any view. */
    protected abstract void setContentView();

    /**
     * When this is false, onCreate leaves the action bar's Up button as the theme sets it.
     */
    protected abstract boolean isToolbarEnabled();

    /** Fully qualified class names of the screens that Up may go back to. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Read once, in onCreate, to decide whether the action bar shows Up. Without an action bar, Up
     * is not shown at all.
     */
    protected abstract boolean isParentReachable();

    /** A detail screen goes Up by closing, back to the list that opened it. */
    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Tells the screen the colours of its toolbar's image: its background and the colour of text
     * on it, -1 for each that is not known, the screen then keeping its theme's colours.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is read, so an action bar that comes from the
        // layout already exists when it is read.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * The subclass has looked up its views by now. The toolbar shows no image here, so its swatch
     * has no colours; the ads load once the screen has been laid out.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(-1, -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Loads the screen's ads after its first layout. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The screen's own menu is inflated; the base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // This is null when none of the parent names is an activity of this app. Up then only
        // closes the screen.
        String parent = ActivityHelper.findParent(this);
        if (!isDetailActivity() && parent != null) {
            // If the parent is already in the task, CLEAR_TOP closes the screens above it rather
            // than stacking a second copy on top.
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        // Every Up closes this screen, whether or not a parent was started. A detail screen, or
        // one with no parent, simply goes back.
        finish();
        return true;
    }

    /** Finds the parent screen that Up goes to. */
    public static class ActivityHelper {

        /**
         * True when the activity has a parent screen to go Up to. navigationStyle names how the
         * app navigates; in "material" style, the style of every screen here, Up is the action
         * bar's home button.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // Reachability rests only on findParent, so it agrees with where the Up button goes.
            return findParent(activity) != null;
        }

        /** The first of the activity's parent class names that is an activity of this app. */
        static String findParent(Activity activity) {
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        // getActivityInfo throws NameNotFoundException for a class this app's
                        // manifest does not declare. Flags 0 ask for no extra data.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return name;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not an activity of this app; try the next name
                    }
                }
            }
            return null;
        }
    }
}
