package com.mivorio.dev841869.app995612;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Prefers ARGB_8888: 4 bytes per pixel, so 1000x1000 takes about 4 MB.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
