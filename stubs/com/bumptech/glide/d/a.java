/*
 * Stand-in for the image loader's configuration-module interface (obfuscated name d.a),
 * written for this project: lets the app adjust the builder's options.
 */
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {
    /** applyOptions: change the builder's options. */
    void a(GlideBuilder builder);
}
