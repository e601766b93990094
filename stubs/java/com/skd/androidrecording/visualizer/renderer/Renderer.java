// Device stand-in for the com.skd.androidrecording library's visualizer Renderer, written for this app.
package com.skd.androidrecording.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Rect;

/** Draws captured audio bytes (16-bit little-endian PCM) into a rectangle of a canvas. */
public abstract class Renderer {
	public abstract void render(Canvas canvas, byte[] bytes, Rect rect);
}
