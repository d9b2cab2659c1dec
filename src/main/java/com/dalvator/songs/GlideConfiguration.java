/*
 * Sets the GlideBuilder's decode format to PREFER_ARGB_8888 whenever its a method receives a
 * builder.
 */
package com.dalvator.songs;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {

    @Override
    public final void a(GlideBuilder builder) {
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }

}
