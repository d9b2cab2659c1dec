/*
 * Drops its adapter through swapAdapter whenever the view leaves its window, so a detached list
 * holds no adapter.
 */
package com.dalvator.songs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true asks RecyclerView to remove and recycle the views already shown.
		swapAdapter(null, true);
	}

}
