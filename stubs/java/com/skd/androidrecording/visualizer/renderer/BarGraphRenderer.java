// Device stand-in for the com.skd.androidrecording library's BarGraphRenderer, written for this app.
package com.skd.androidrecording.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the level of the samples as vertical bars, one bar per divisions stroke widths across the
 * rectangle, hanging from the top edge when top is true and rising from the bottom otherwise.
 */
public class BarGraphRenderer extends Renderer {
	private final int divisions;
	private final Paint paint;
	private final boolean top;

	public BarGraphRenderer(int divisions, Paint paint, boolean top) {
		this.divisions = divisions;
		this.paint = paint;
		this.top = top;
	}

	@Override
	public void render(Canvas canvas, byte[] bytes, Rect rect) {
		int samples = bytes.length / 2;
		float step = Math.max(1f, paint.getStrokeWidth()) * Math.max(1, divisions);
		int bars = Math.min(samples, (int) (rect.width() / step));
		if (bars <= 0) {
			return;
		}
		int perBar = samples / bars;
		for (int i = 0; i < bars; i++) {
			int peak = 0;
			for (int j = i * perBar; j < (i + 1) * perBar; j++) {
				int sample = (short) ((bytes[2 * j] & 0xff) | (bytes[2 * j + 1] << 8));
				peak = Math.max(peak, Math.abs(sample));
			}
			float height = rect.height() * peak / 32768f;
			float x = rect.left + step * i + step / 2;
			if (top) {
				canvas.drawLine(x, rect.top, x, rect.top + height, paint);
			} else {
				canvas.drawLine(x, rect.bottom, x, rect.bottom - height, paint);
			}
		}
	}
}
