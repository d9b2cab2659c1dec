/*
 * Base of every screen: puts the content in place through the setContentView() hook, sets up the
 * toolbar as the action bar, reports the toolbar colours once the screen's content is in place,
 * and navigates up to the parent screen when one is reachable.
 */
package com.dalvator.songs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

public abstract class AndromoActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    /** Puts the screen's layout in place; called once from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** The class names of the screens that are this screen's parent, first reachable one wins. */
    public abstract String[] getParentClassNamesArray();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * Called once the content is in place with the toolbar colour and the accent colour; -1 means
     * that there is no such colour and the theme's applies.
     */
    protected void onToolbarSwatchReady(int color, int pressedColor) {
    }

    /** Called when a restarted screen is shown again, so that it can load its ads anew. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                boolean up = isParentReachable();
                ab.setDisplayHomeAsUpEnabled(up);
                ab.setHomeButtonEnabled(up);
            }
        }
    }

    /** The screen's onCreate has put all its content in place: the toolbar colours are reported. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarColor = -1;
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            toolbarColor = ((ColorDrawable) toolbar.getBackground()).getColor();
        }
        onToolbarSwatchReady(toolbarColor, -1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The screens inflate their own items first; display says whether the menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean display) {
        return display;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = isParentReachable() ? ParentChecker.findParent(this) : null;
            if (parent != null) {
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent, named by getParentClassNamesArray(), is a screen of this
     * app. The answer is kept per screen class and theme.
     */
    public static class ParentChecker {
        private final Map<String, Boolean> answers = new HashMap<String, Boolean>();

        public boolean isReachable(AndromoActivity activity, String theme) {
            String key = theme + ":" + activity.getClass().getName();
            Boolean reachable = answers.get(key);
            if (reachable == null) {
                reachable = findParent(activity) != null;
                answers.put(key, reachable);
            }
            return reachable;
        }

        static String findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return name;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not a screen of this app: try the next name
                    }
                }
            }
            return null;
        }
    }
}
