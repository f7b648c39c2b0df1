/*
 * A shared base for the screens: subclasses supply the layout, the toolbar switch and the parent
 * list through abstract hooks, and onCreate applies them in that order. A Handler on the main
 * thread posts onDelayedAdLoad once per onCreate, and onDestroy withdraws it so it cannot fire on
 * a destroyed screen. The Up button goes through NavigationHelper.findParent, which walks
 * getParentClassNamesArray and loads each name by reflection. The menu hook always shows the menu
 * the screen built.
 */
package com.mivorio.dev841869.app995612;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens. onCreate lays the screen out through the {@link #setContentView()}
 * hook and puts the support Toolbar of that layout (R.id.toolbar) in place as the action bar, with
 * the Up arrow when {@link #isParentReachable()}. Up goes to the first parent screen named by
 * {@link #getParentClassNamesArray()}, or leaves the screen. {@link #onDelayedAdLoad()} runs a
 * while after onCreate.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** How long after onCreate {@link #onDelayedAdLoad()} runs, in milliseconds. */
    static final long DELAYED_AD_LOAD_MS = 2000;

    /**
     * Bound to the main looper, so the posted Runnable runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so that onDestroy removes exactly the instance that onCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the parent screen, the first one that loads winning. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** Whether Up leads to a parent screen; the action bar shows the Up arrow then. */
    protected abstract boolean isParentReachable();

    /** Whether the layout's Toolbar (R.id.toolbar) becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup below, since findViewById searches the content set
        // here.
        setContentView();
        if (isToolbarEnabled()) {
            // With the toolbar enabled, the layout must hold a Toolbar with this id, because the
            // next line relies on the action bar this call installs.
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Each onCreate, including one after a configuration change, posts its own run for 2000 ms
        // later.
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MS);
    }

    @Override
    protected void onDestroy() {
        // Drops a run that is still pending, so onDelayedAdLoad does not fire after the screen is
        // destroyed.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Shows the string as the title in the action bar (there is none with the toolbar off). */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu): the base adds no items of its own (the flag is
     * false in every caller), so the menu that the screen filled is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        // Always true, which shows the menu. inflater, menu and addItems are not read.
        return true;
    }

    /** Runs a while after onCreate; screens load their ad here. */
    public void onDelayedAdLoad() {
    }

    /**
     * Hook for the colours of a toolbar swatch: its background and a foreground colour, -1 for
     * none. The base has no swatch source, so it never calls it; the screens take their colours
     * from the toolbar theme themselves.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow that onCreate enables.
        if (item.getItemId() == android.R.id.home) {
            // Up: to the parent screen (back down to it if it is on the task), or just leave
            Class<?> parent = NavigationHelper.findParent(this);

            if (parent != null) {
                // CLEAR_TOP brings an existing parent instance forward and finishes the screens
                // above it, instead of stacking a new copy when the parent is already on the task.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // Runs with or without a parent, so Up on a screen whose parent names all fail to load
            // simply closes it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent screen that Up can reach.
     */
    public static class NavigationHelper {

        /**
         * True when one of the screen's parent class names loads and is another class than the
         * screen's own. The style name ("material" in every caller) makes no difference.
         */
        public boolean isReachable(Activity activity, String style) {
            // style is not read.
            return findParent(activity) != null;
        }

        /** The first class of the parent list that loads and is not the activity's, or null. */
        static Class<?> findParent(Activity activity) {
            // The cast requires the activity to be a MivorioActivity; any other type throws
            // ClassCastException. Names are tried in array order, so with {"a.Missing", "a.Home"}
            // the result is a.Home.
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);

                    // A screen that lists its own class is skipped, so Up never reopens the same
                    // screen.
                    if (parent != activity.getClass()) {
                        return parent;
                    }
                }
                catch (ClassNotFoundException e) {
                    // Not in this app: try the next name
                }
            }
            return null;
        }
    }
}
