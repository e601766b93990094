// Device stand-in for the com.skd.androidrecording library's AdaptiveSurfaceView, written for this app.
package com.skd.androidrecording.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The box a movie is recorded or played in. It is an ImageView, because the app treats the movie
 * box as one; the managers use their own surfaces, not this view's.
 */
public class AdaptiveSurfaceView extends ImageView {
	public AdaptiveSurfaceView(Context context) {
		super(context);
	}

	public AdaptiveSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
