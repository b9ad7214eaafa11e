/*
 * A Picasso Transformation that turns each loaded image into an oval at the maximum avatar size.
 * "circle" is the key Picasso adds to its cache key for the result.
 */
package com.ixvidex.costom;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;
import com.ralrevik.playe.PlayeApp;

public class CircleTransform implements Transformation {

	@Override
	public String key() {
		return "circle";
	}

	@Override
	public Bitmap transform(Bitmap source) {
		Bitmap avatar = CircleImageView.createOvalBitmap(PlayeApp.instance.getApplicationContext(),source);
		if (avatar != null) {		
			source.recycle();
		}
		
		return avatar;
	}
}
