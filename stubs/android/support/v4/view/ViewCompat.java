/*
 * Stand-in for the support library's ViewCompat, written for this project: only the
 * redraw-on-next-frame helper the app calls.
 */
package android.support.v4.view;

import android.view.View;

public final class ViewCompat {
    private ViewCompat() {
    }

    /** Invalidates the view on the next animation frame. */
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
