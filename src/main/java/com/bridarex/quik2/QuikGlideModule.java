package com.bridarex.quik2;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/** Makes Glide's annotation processor generate GlideApp, which the screens load images with. */
@GlideModule
public final class QuikGlideModule extends AppGlideModule {}
