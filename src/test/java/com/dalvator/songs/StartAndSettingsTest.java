/*
 * Checks that the launcher's entry screen lists both podcasts, that the settings screen shows and
 * changes the default play mode, and that Up reaches a parent screen only when the named parent
 * exists. It also holds the view-tree helpers texts and findText, which Podcast37829Test uses on
 * lists and dialogs. The two nested screens reuse Dashboard but take their parent names from
 * overrides, one from the app's resource array and one from a name with no class behind it.
 */
package com.dalvator.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartAndSettingsTest {
    /**
     * Pre-order walk that adds every TextView's text, blank ones included, to the list it is
     * given, and returns that same list so calls can be chained.
     */
    static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /**
     * Returns the first match in pre-order, or null when none matches; contentEquals compares
     * characters, so styled text still matches a plain string.
     */
    static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void launcherListsBothPodcasts() {
        // Resolved from the package's launcher entry, so this checks which screen the app actually
        // starts with.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dalvator.songs");
        assertEquals(Dashboard.class.getName(), launch.getComponent().getClassName());
        Activity dashboard = Robolectric.buildActivity(Dashboard.class, launch).setup().visible().get();
        List<String> shown = texts(dashboard.getWindow().getDecorView(), new ArrayList<String>());
        assertTrue(shown.contains("Songs Podcast"));
        assertTrue(shown.contains("More Songs Podcast"));
    }

    @Test
    public void settingsShowAndChangeThePlayMode() {
        Activity settings = Robolectric.buildActivity(PodcastPreferences.class,
                new Intent(RuntimeEnvironment.getApplication(), PodcastPreferences.class)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        View window = settings.getWindow().getDecorView();
        assertNotNull(findText(window, "Stream"));
        // Stream is the default before anything is chosen.
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(settings));

        ((View) findText(window, "Play mode").getParent().getParent()).performClick();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the second choice, which the summary then shows as "Download first, then
        // play".
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(findText(window, "Download first, then play"));
        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(settings));
    }

    /** A screen whose parent is named by activity_000_classes, as the podcast screens are. */
    public static class ChildScreen extends Dashboard {
        @Override
        protected boolean isParentReachable() {
            // Reachability is decided by ParentChecker with the key "material".
            return new ParentChecker().isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }
    }

    public static class OrphanScreen extends ChildScreen {
        @Override
        public String[] getParentClassNamesArray() {
            // No class has this name, so the parent check fails.
            return new String[] {"com.dalvator.songs.NoSuchScreen"};
        }
    }

    @Test
    public void upGoesToTheParentOnlyWhenItIsAScreenOfTheApp() {
        ChildScreen child = Robolectric.buildActivity(ChildScreen.class).setup().get();
        assertTrue(child.isParentReachable());
        // A reachable parent leaves some display option set on the action bar.
        assertTrue(child.getActionBar().getDisplayOptions() != 0);
        // Home with a reachable parent starts Dashboard and finishes; the orphan finishes without
        // starting anything.
        child.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertEquals(Dashboard.class.getName(), shadowOf(child).getNextStartedActivity().getComponent().getClassName());
        assertTrue(child.isFinishing());

        OrphanScreen orphan = Robolectric.buildActivity(OrphanScreen.class).setup().get();
        assertFalse(orphan.isParentReachable());
        orphan.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertEquals(null, shadowOf(orphan).getNextStartedActivity());
        assertTrue(orphan.isFinishing());
    }
}
