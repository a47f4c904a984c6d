/*
 * Wraps Glide: each displayImage call starts an asynchronous load of the URL into the view, using
 * the context given at construction.
 */
package com.pelderio.helper;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/** Loads a picture from a URL into an image view. */
public class ImageLoader {
	private final Context context;

	public ImageLoader(Context context) {
		this.context = context;
	}

	public void displayImage(String url, ImageView view) {
		Glide.with(context).load(url).into(view);
	}
}
