/*
 * Stand-in for the support library's LinearLayoutManager, written for this project: the
 * vertical layout of the stand-in RecyclerView, with position queries and scrolling.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    private int pendingPosition = -1;

    public LinearLayoutManager(Context context) {
    }

    /** Adapter position of the first fully visible row, or -1 (none, or not attached). */
    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? -1 : recyclerView.findFirstCompletelyVisibleRow();
    }

    /** Scrolls so that the row at this position is at the top (once attached, if not yet). */
    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToRow(position);
        } else {
            pendingPosition = position;
        }
    }

    @Override
    void onAttached() {
        if (pendingPosition >= 0) {
            recyclerView.scrollToRow(pendingPosition);
            pendingPosition = -1;
        }
    }
}
