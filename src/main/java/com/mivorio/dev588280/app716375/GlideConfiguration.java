/*
 * A Glide module that sets Glide to prefer decoding images as 32-bit ARGB_8888 and adds no
 * components of its own.
 */
package com.mivorio.dev588280.app716375;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public final void registerComponents(Context context, Glide glide) {
		// Glide's own components serve.
	}
}
