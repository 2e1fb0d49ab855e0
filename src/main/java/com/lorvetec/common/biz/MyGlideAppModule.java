package com.lorvetec.common.biz;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Configure Glide behaviour for this app.
 */
public class MyGlideAppModule extends AppGlideModule {
}
