// Device stand-in for the com.skd.androidrecording library's VisualizerView, written for this app.
package com.skd.androidrecording.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.skd.androidrecording.visualizer.renderer.Renderer;

import java.util.ArrayList;
import java.util.List;

/** Shows the latest captured audio bytes through its renderers. */
public class VisualizerView extends View {
	private final List<Renderer> renderers = new ArrayList<Renderer>();
	private final Rect rect = new Rect();
	private byte[] bytes;

	public VisualizerView(Context context) {
		super(context);
	}

	public VisualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addRenderer(Renderer renderer) {
		if (renderer != null) {
			renderers.add(renderer);
		}
	}

	/** Takes new bytes to show and redraws. Call on the UI thread. */
	public void updateVisualizerFFT(byte[] bytes) {
		this.bytes = bytes;
		invalidate();
	}

	/** Drops the bytes shown and the renderers. */
	public void release() {
		bytes = null;
		renderers.clear();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bytes == null) {
			return;
		}
		rect.set(0, 0, getWidth(), getHeight());
		for (Renderer renderer : renderers) {
			renderer.render(canvas, bytes, rect);
		}
	}
}
