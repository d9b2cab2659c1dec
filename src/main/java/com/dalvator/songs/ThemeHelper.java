package com.dalvator.songs;

import android.content.Context;

/**
 * Names the podcast screens: a screen's source id is its place in the launcher's list
 * (R.array.dashboard_classes, -1 for a screen not in it), and its source name is the title the
 * launcher shows for it, used in share texts and screen labels.
 */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    /** The source id of the screen context is. */
    public static int getSourceId(Context context) {
        return getSourceId(context, context.getClass().getName());
    }

    /** The source id of the screen with the given class name. */
    public static int getSourceId(Context context, String className) {
        String[] classes = context.getResources().getStringArray(R.array.dashboard_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** The launcher title of the source id, or the app's name for -1 or an unknown id. */
    public static String getSourceName(Context context, int sourceId) {
        String[] titles = context.getResources().getStringArray(R.array.dashboard_titles);
        if (sourceId >= 0 && sourceId < titles.length) {
            return titles[sourceId];
        }
        return context.getString(R.string.app_name);
    }
}
