/*
 * Stand-in for the support library's MenuItemCompat (obfuscated name g), written for this
 * project: shows and removes an indeterminate progress spinner as a menu item's action view.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

public final class g {
    private g() {
    }

    /** Removes the item's action view, so its icon shows again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }

    /**
     * Replaces the item with a spinning indeterminate ProgressBar. A MenuItem does not expose
     * its context, so a framework layout is inflated through the menu first to obtain the menu's
     * themed context, then swapped for the spinner.
     */
    public static void b(MenuItem item) {
        View current = item.getActionView();
        if (current instanceof ProgressBar) {
            return;
        }
        if (current == null) {
            item.setActionView(android.R.layout.simple_list_item_1);
            current = item.getActionView();
            if (current == null) {
                return;
            }
        }
        ProgressBar spinner = new ProgressBar(current.getContext(), null,
                android.R.attr.progressBarStyleSmall);
        spinner.setIndeterminate(true);
        item.setActionView(spinner);
    }
}
