/*
 * Stand-in for the support library's ListPreference, written for this project: a preference
 * whose value is one of entryValues, chosen from a single-choice dialog showing the entries.
 */
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;

public class ListPreference extends Preference {
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;

    ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        entries = array(context, attrs, "entries");
        entryValues = array(context, attrs, "entryValues");
    }

    /** The entry shown for the current value, or null if the value is not listed. */
    public CharSequence getEntry() {
        int index = indexOfValue(currentValue());
        return index >= 0 && entries != null && index < entries.length ? entries[index] : null;
    }

    private String currentValue() {
        return key == null ? defaultValue : sharedPreferences().getString(key, defaultValue);
    }

    private int indexOfValue(String value) {
        if (value != null && entryValues != null) {
            for (int i = 0; i < entryValues.length; i++) {
                if (value.contentEquals(entryValues[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    void onRowClick(View row) {
        if (entries == null || entryValues == null) {
            return;
        }
        new AlertDialog.Builder(row.getContext())
                .setTitle(title)
                .setSingleChoiceItems(entries, indexOfValue(currentValue()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (key != null && which >= 0 && which < entryValues.length) {
                                    SharedPreferences prefs = sharedPreferences();
                                    prefs.edit().putString(key, entryValues[which].toString()).apply();
                                }
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static CharSequence[] array(Context context, AttributeSet attrs, String name) {
        int resId = attrs.getAttributeResourceValue(ANDROID_NS, name, 0);
        return resId == 0 ? null : context.getResources().getTextArray(resId);
    }
}
