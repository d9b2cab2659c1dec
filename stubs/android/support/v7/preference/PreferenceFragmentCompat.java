/*
 * Stand-in for the support library's PreferenceFragmentCompat, written for this project: a
 * framework Fragment that reads preferences XML resources and shows them as a scrolling list of
 * rows bound to the default SharedPreferences.
 */
package android.support.v7.preference;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public abstract class PreferenceFragmentCompat extends Fragment {
    private final List<Preference> preferences = new ArrayList<>();
    private LinearLayout list;

    /**
     * The subclass adds its preferences here, once, from onCreate. There is no preference root
     * here (this stand-in always shows whole screens), so rootKey is null.
     */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState, null);
    }

    /**
     * Appends the preferences of an XML resource and stores the default value of every key that
     * has no value yet.
     */
    public void addPreferencesFromResource(int xmlResId) {
        Context activity = getActivity();
        Context app = activity.getApplicationContext();
        Context context = app != null ? app : activity;
        List<Preference> added = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    Preference preference = create(context, parser);
                    if (preference != null) {
                        added.add(preference);
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException("Cannot read preferences XML resource " + xmlResId, e);
        } finally {
            parser.close();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        for (Preference preference : added) {
            preference.writeDefault(prefs);
        }
        preferences.addAll(added);
        if (list != null) {
            fillList();
        }
    }

    /** The preference with this key, or null. */
    public Preference findPreference(CharSequence key) {
        if (key != null) {
            for (Preference preference : preferences) {
                if (preference.key != null && key.toString().equals(preference.key)) {
                    return preference;
                }
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        ScrollView scroller = new ScrollView(context);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(list, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        fillList();
        return scroller;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (Preference preference : preferences) {
            preference.onRowDestroyed();
        }
        list = null;
    }

    private void fillList() {
        list.removeAllViews();
        for (Preference preference : preferences) {
            list.addView(preference.createRow(list.getContext()), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /** The preference for one XML element; null for the root screen and non-preference tags. */
    private static Preference create(Context context, XmlResourceParser parser) {
        String name = parser.getName();
        String simpleName = name.substring(name.lastIndexOf('.') + 1);
        switch (simpleName) {
            case "PreferenceScreen":
                return parser.getDepth() > 1 ? new Category(context, parser) : null;
            case "PreferenceCategory":
                return new Category(context, parser);
            case "ListPreference":
                return new ListPreference(context, parser);
            case "CheckBoxPreference":
                return new Toggle(context, parser, false);
            case "SwitchPreference":
            case "SwitchPreferenceCompat":
                return new Toggle(context, parser, true);
            default:
                return simpleName.endsWith("Preference") ? new Preference(context, parser) : null;
        }
    }

    /** A group heading: its title in the accent colour, not clickable. */
    private static final class Category extends Preference {
        Category(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        View createRow(Context viewContext) {
            float density = viewContext.getResources().getDisplayMetrics().density;
            TextView header = new TextView(viewContext);
            header.setText(title);
            header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setPadding((int) (16 * density), (int) (16 * density), (int) (16 * density),
                    (int) (8 * density));
            TypedValue accent = new TypedValue();
            if (viewContext.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                    && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && accent.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                header.setTextColor(accent.data);
            }
            header.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
            return header;
        }

        @Override
        void writeDefault(SharedPreferences prefs) {
        }
    }

    /** A boolean setting shown with a check box or a switch; tapping the row flips it. */
    private static final class Toggle extends Preference {
        private final boolean useSwitch;
        private CompoundButton button;

        Toggle(Context context, AttributeSet attrs, boolean useSwitch) {
            super(context, attrs);
            this.useSwitch = useSwitch;
        }

        private boolean isOn() {
            return key != null
                    && sharedPreferences().getBoolean(key, Boolean.parseBoolean(defaultValue));
        }

        @Override
        void writeDefault(SharedPreferences prefs) {
            if (key != null && defaultValue != null && !prefs.contains(key)) {
                prefs.edit().putBoolean(key, Boolean.parseBoolean(defaultValue)).apply();
            }
        }

        @Override
        View createWidget(Context viewContext) {
            button = useSwitch ? new Switch(viewContext) : new CheckBox(viewContext);
            button.setChecked(isOn());
            button.setClickable(false);
            button.setFocusable(false);
            return button;
        }

        @Override
        void onRowClick(View row) {
            if (key == null) {
                return;
            }
            boolean on = !isOn();
            sharedPreferences().edit().putBoolean(key, on).apply();
            if (button != null) {
                button.setChecked(on);
            }
        }

        @Override
        void onRowDestroyed() {
            super.onRowDestroyed();
            button = null;
        }
    }
}
