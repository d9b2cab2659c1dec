/*
 * Stand-in for the support library's RecyclerView, written for this project: a vertical list
 * that creates and binds one view holder per adapter item (no recycling) inside an internal
 * ScrollView, and rebinds all rows when its adapter reports a data change.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows sit in a vertical LinearLayout inside a ScrollView, so visibility queries read the
 * ScrollView's offset and a scroll request waits for the next layout that has at least one row;
 * the support library instead places child views itself through its layout manager.
 */
public class RecyclerView extends FrameLayout {
    private static final int NO_POSITION = -1;

    private final ScrollView scroller;
    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter<? extends ViewHolder> adapter;
    private LayoutManager layoutManager;
    private boolean hasFixedSize;
    private int pendingScrollPosition = NO_POSITION;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new ScrollView(context);
        scroller.setFillViewport(true);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(rows, new ScrollView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(scroller, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Adapter<? extends ViewHolder> getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter<? extends ViewHolder> adapter) {
        swapAdapter(adapter, true);
    }

    /**
     * Replaces the adapter. Rows are never shared between adapters here, so the old rows are
     * always removed, whatever removeAndRecycleExistingViews says.
     */
    public void swapAdapter(Adapter<? extends ViewHolder> adapter, boolean removeAndRecycleExistingViews) {
        if (this.adapter != null) {
            this.adapter.observers.remove(this);
        }
        for (ViewHolder holder : holders) {
            holder.position = NO_POSITION;
        }
        holders.clear();
        rows.removeAllViews();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.observers.add(this);
        }
        // Rows are bound and shown even when no layout manager is set, whereas the support library
        // skips layout until one is attached.
        bindRows();
    }

    /** Only remembered: every change re-lays out the rows anyway. */
    public void setHasFixedSize(boolean hasFixedSize) {
        this.hasFixedSize = hasFixedSize;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (this.layoutManager == layoutManager) {
            return;
        }
        if (layoutManager != null && layoutManager.recyclerView != null) {
            throw new IllegalArgumentException("LayoutManager is already attached to a RecyclerView");
        }
        if (this.layoutManager != null) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
            layoutManager.onAttached();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (pendingScrollPosition != NO_POSITION && !holders.isEmpty()) {
            int position = Math.min(pendingScrollPosition, holders.size() - 1);
            pendingScrollPosition = NO_POSITION;
            scroller.scrollTo(0, holders.get(position).itemView.getTop());
        }
    }

    /** Creates missing rows, drops surplus ones and binds every row to its position. */
    @SuppressWarnings("unchecked")
    private void bindRows() {
        Adapter<ViewHolder> current = (Adapter<ViewHolder>) adapter;
        int count = current == null ? 0 : current.getItemCount();
        while (holders.size() > count) {
            ViewHolder gone = holders.remove(holders.size() - 1);
            gone.position = NO_POSITION;
            rows.removeView(gone.itemView);
        }
        for (int i = 0; i < count; i++) {
            int viewType = current.getItemViewType(i);
            ViewHolder holder = i < holders.size() ? holders.get(i) : null;
            if (holder == null || holder.viewType != viewType) {
                // The parent passed here is the inner LinearLayout, not the RecyclerView as in the
                // support library, so views inflated against it get LinearLayout params.
                ViewHolder created = current.onCreateViewHolder(rows, viewType);
                created.viewType = viewType;
                if (holder != null) {
                    holder.position = NO_POSITION;
                    rows.removeViewAt(i);
                    holders.set(i, created);
                } else {
                    holders.add(created);
                }
                rows.addView(created.itemView, i);
                holder = created;
            }
            holder.position = i;
            current.onBindViewHolder(holder, i);
        }
    }

    /** Adapter position of the first row lying entirely inside the visible area, or -1. */
    int findFirstCompletelyVisibleRow() {
        int visibleTop = scroller.getScrollY();
        int visibleBottom = visibleTop + scroller.getHeight();
        if (scroller.getHeight() == 0) {
            return NO_POSITION;
        }
        for (ViewHolder holder : holders) {
            View row = holder.itemView;
            if (row.getVisibility() != View.GONE
                    && row.getTop() >= visibleTop && row.getBottom() <= visibleBottom) {
                return holder.position;
            }
        }
        return NO_POSITION;
    }

    /** Brings the row to the top on the next layout (also when the rows arrive later). */
    void scrollToRow(int position) {
        if (position < 0) {
            return;
        }
        pendingScrollPosition = position;
        requestLayout();
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Rebinds every row of the lists showing this adapter. */
        public final void notifyDataSetChanged() {
            for (RecyclerView view : new ArrayList<>(observers)) {
                view.bindRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int viewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** Position of the item this holder is bound to, or -1 when unbound. */
        public final int getAdapterPosition() {
            return position;
        }

        /**
         * Always equal to the adapter position in this stub; in the support library the two can
         * differ while adapter updates await layout.
         */
        public final int getLayoutPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        void onAttached() {
        }
    }
}
