/*
 * A Glide module that asks Glide to decode bitmaps preferring ARGB_8888 and registers no extra
 * components.
 */
package com.mivorio.dev841869.app995612;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
