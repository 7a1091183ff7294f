package com.mivorio.dev588280.app716375;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// Prefers ARGB_8888: 4 bytes per pixel, so 100x100 takes 40,000 bytes.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
