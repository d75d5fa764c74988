package com.lorvovo.ayo.nanonano;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    /**
     * Only this one builder field is changed; nothing else is configured here.
     */
    @Override
    public final void a(com.bumptech.glide.f_2 builder) {

        // Prefer ARGB_8888 bitmaps when decoding images
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
