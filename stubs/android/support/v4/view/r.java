/*
 * Stand-in for the support library's ViewCompat (obfuscated name r), written for this project:
 * only the redraw-on-next-frame helper the app calls.
 */
package android.support.v4.view;

import android.view.View;

public final class r {
    private r() {
    }

    /** Invalidates the view on the next animation frame. */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
