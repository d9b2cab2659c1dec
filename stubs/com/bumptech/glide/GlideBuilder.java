/*
 * Stand-in for the image loader's GlideBuilder, written for this project: the options a
 * configuration module may change before the loader is created.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class GlideBuilder {
    /** Bitmap format for decoded images; the smaller RGB_565 unless a module asks otherwise. */
    public DecodeFormat decodeFormat = DecodeFormat.PREFER_RGB_565;
}
