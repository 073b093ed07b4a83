package com.valmelix.transformer.wrapper.media;

import android.media.MediaDataSource;

/** Finds the source registered under a request path ("/token/path"). */
interface MediaResolver
{
	MediaDataSource resolve(String path);
}
