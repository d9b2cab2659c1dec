/*
 * Stand-in for the support library's AppCompatActivity, written for this project: a plain
 * android.app.Activity exposing the support names for the action bar, toolbar, fragment manager,
 * options menu and retained instance.
 */
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {
    private ActionBar supportActionBar;
    private android.app.ActionBar wrappedBar;

    /** The framework action bar wrapped, or null when the window has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (supportActionBar == null || wrappedBar != bar) {
            supportActionBar = new ActionBar(bar);
            wrappedBar = bar;
        }
        return supportActionBar;
    }

    /** Makes the toolbar this activity's action bar (the theme must have no window action bar). */
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        supportActionBar = null;
        wrappedBar = null;
    }

    @SuppressWarnings("deprecation")
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    /** Object to keep across a configuration change; null by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
