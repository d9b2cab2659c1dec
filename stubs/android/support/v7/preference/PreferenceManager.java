/*
 * Stand-in for the support library's preference PreferenceManager, written for this project:
 * hands out the app's default SharedPreferences.
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceManager {
    private PreferenceManager() {
    }

    @SuppressWarnings("deprecation")
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
