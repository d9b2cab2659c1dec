/*
 * Abstract DashboardActivity subtype that adds the list item click listener interface.
 */
package com.dalvator.songs;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
