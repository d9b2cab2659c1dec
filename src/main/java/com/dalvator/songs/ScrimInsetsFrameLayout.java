/*
 * A FrameLayout that records the system-window insets it receives and paints a drawable over the
 * four inset strips after its children are drawn. The drawable comes from the insetForeground
 * attribute in the constructor. fitSystemWindows stores the insets and turns drawing on, and draw
 * fills the top, bottom, left and right bands.
 */
package com.dalvator.songs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect bounds;
    private OnInsetsCallback insetsCallback;

    public interface OnInsetsCallback {
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Allocated once and reused for every band in draw, so no Rect is created per frame.
        this.bounds = new Rect();
        this.initScrim(context, attrs, defStyleAttr);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.bounds = new Rect();
        this.initScrim(context, attrs, 0);
    }

    private void initScrim(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyleAttr, 0);
        if (a == null) {
            return;
        }
        this.scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Drawing stays off until insets arrive, because there is nothing to paint before then.
        this.setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied so later changes to the passed Rect do not alter them; returning
        // true consumes them, so children do not get them too.
        this.insets = new Rect(insets);
        this.setWillNotDraw(this.scrim == null);
        // Schedules a redraw on the next animation frame so the bands show at their new size.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final int width = this.getWidth();
        final int height = this.getHeight();
        // With width 1080, height 1920, top 63 and bottom 126, the bands are (0,0,1080,63),
        // (0,1794,1080,1920), then the left and right strips spanning y 63 to 1794; a zero inset
        // gives an empty band.
        if (this.insets != null && this.scrim != null) {
            final int sc = canvas.save();
            // Offsets by the scroll position so the bands stay fixed to the view's edges while its
            // content scrolls.
            canvas.translate(this.getScrollX(), this.getScrollY());

            this.bounds.set(0, 0, width, this.insets.top);
            this.scrim.setBounds(this.bounds);
            this.scrim.draw(canvas);

            this.bounds.set(0, height - this.insets.bottom, width, height);
            this.scrim.setBounds(this.bounds);
            this.scrim.draw(canvas);

            this.bounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrim.setBounds(this.bounds);
            this.scrim.draw(canvas);

            this.bounds.set(width - this.insets.right, this.insets.top, width,
                    height - this.insets.bottom);
            this.scrim.setBounds(this.bounds);
            this.scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrim != null) {
            // Makes this view the drawable's callback so its invalidations redraw the view;
            // cleared on detach so the drawable no longer points at it.
            this.scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrim != null) {
            this.scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
