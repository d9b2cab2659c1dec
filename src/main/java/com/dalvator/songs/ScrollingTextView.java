/*
 * A TextView that always reports itself as focused and forwards only focus gains to its
 * superclass, so focus-dependent behaviour such as a marquee ellipsize keeps running without real
 * focus.
 */
package com.dalvator.songs;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView
    extends TextView
{
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context) {
        super(context);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Losses are dropped so the superclass never reacts to focus moving away; gains still pass
        // through.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }

    @Override
    public boolean isFocused() {
        // TextView checks isFocused before running a marquee, so returning true keeps one running
        // regardless of actual focus.
        return true;
    }
}
