/*
 * Abstract AndromoActivity subtype that adds the list item click listener interface.
 */
package com.dalvator.songs;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
