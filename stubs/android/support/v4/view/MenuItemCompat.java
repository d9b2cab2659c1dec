/*
 * Stand-in for the support library's MenuItemCompat, written for this project: sets or removes
 * a menu item's action view.
 */
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {
    private MenuItemCompat() {
    }

    /** Shows the view in place of the item; null removes the action view, so its icon shows again. */
    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }

    /** Shows the layout, inflated in the menu's context, in place of the item. */
    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }
}
