package com.dalvator.songs;

/**
 * The styleable attributes that the app's custom views read.
 */
public final class ViewResources {
    private ViewResources() {
    }

    public static final class styleable {
        /** Index 0 is the scrim drawn over the system-window insets. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private styleable() {
        }
    }
}
