/*
 * Base activity for the app's screens that sets up the layout and toolbar, adds options-menu items
 * that open other declared screens, and calls two hooks after creation. onCreate calls the
 * setContentView hook first and only then looks for R.id.toolbar, so a subclass sets its layout in
 * that hook rather than in its own onCreate. onPostCreate runs after the subclass's onCreate; it
 * passes the theme's primary colour to onToolbarSwatchReady and posts one call to onDelayedAdLoad.
 * The menu items appear only when a subclass overrides isParentReachable and
 * getParentClassNamesArray, because both default to nothing.
 */
package com.lorvovo.ayo.nanonano;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the audio screens. It shows the screen's layout and toolbar, offers the other screens
 * named by getParentClassNamesArray in the options menu, colours the screen after the toolbar
 * and asks for the late ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can reach the screens that getParentClassNamesArray names.
     */
    static class NavigationHelper {

        /**
         * True when at least one of the named screens, other than this one, is declared in the
         * manifest. The style names how the theme shows navigation ("material": toolbar menu).
         */
        boolean isReachable(final Context context, final String style) {
            // A screen is reachable when reachableClassNames finds at least one other declared
            // screen, so a list that names only the screen itself or undeclared classes gives
            // false.
            return !reachableClassNames(context).isEmpty();
        }

        /**
         * Walks getParentClassNamesArray in order and keeps each name that differs from the
         * caller's class and that the package manager resolves to an activity; duplicates stay. A
         * Context that is not an AndromoActivity gives an empty list. Example: names {A, B, own
         * class} with only A declared give [A].
         */
        static List<String> reachableClassNames(final Context context) {
            List<String> names = new ArrayList<>();
            if (context instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) context).getParentClassNamesArray()) {
                    // Dropping the caller's own class keeps a screen from listing a menu item that
                    // reopens itself.
                    if (!name.equals(context.getClass().getName())
                            && new Intent().setClassName(context, name).resolveActivityInfo(context.getPackageManager(), 0) != null) {
                        names.add(name);
                    }
                }
            }
            return names;
        }
    }

    /**
     * Guards the post below, so one instance asks for the ad load at most once.
     */
    private boolean adLoadPosted;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout hook runs before the toolbar lookup, because findViewById can only find the
        // toolbar once a layout is set.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar is allowed; then no action bar is set and nothing is
        // hidden.
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The screen's own onCreate has run by now, so its views exist when they are coloured.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // Only the background is known here; -1 as the foreground leaves the subclass to find
            // its own text colour.
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
        if (!adLoadPosted) {
            adLoadPosted = true;
            // The call goes onto the decor view's message queue, so it runs later on the main
            // thread; isFinishing is read at that point because the screen may have closed in the
            // meantime.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    /** Sets the screen's layout; called by onCreate. */
    protected void setContentView() {
    }

    protected void setToolbarTitle(final int resId) {
        setTitle(resId);
    }

    /**
     * Ends building the options menu: a screen whose parents are reachable gets one item per
     * other screen, which opens it. The last argument puts those items in the toolbar itself.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean showAsAction) {
        // Both hooks are false in this base, so only a subclass that overrides isParentReachable
        // gets items, and a detail screen never does.
        if (isParentReachable() && !isDetailActivity()) {
            for (String name : NavigationHelper.reachableClassNames(this)) {
                Intent intent = new Intent().setClassName(this, name);
                // Each name is resolved again so that the activity's manifest label can become the
                // item text.
                ActivityInfo info = intent.resolveActivityInfo(getPackageManager(), 0);
                // CATEGORY_SECONDARY places these after the inflated menu's own items. Each item
                // carries its intent, so selecting it starts that screen when no
                // onOptionsItemSelected case handles it.
                menu.add(Menu.NONE, Menu.NONE, Menu.CATEGORY_SECONDARY, info.loadLabel(getPackageManager()))
                        .setIntent(intent)
                        .setShowAsAction(showAsAction ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
        // Returns true, so the menu is shown even when no item was added.
        return true;
    }

    /**
     * The toolbar's colours are known: its background and its text colour, -1 for none.
     */
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** True when the screen colours its window itself. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** A detail screen is left with Back and lists no other screens. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the screens this one can open. */
    public String[] getParentClassNamesArray() {
        // Empty by default, which leaves reachableClassNames nothing to return.
        return new String[0];
    }

    /** Called once the screen is shown, when ads may load without slowing its start. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }
}
