/*
 * Measures text width with a single Android Paint that is reconfigured for each item: text size
 * from the style height and horizontal scale from the style's fixed-point factor. Because every
 * call reuses that one Paint, calls must not overlap.
 */
package unnamed;

import android.graphics.Paint;
import fim.rendering.Font;
import fim.rendering.TextItem;

public class TextMetrics implements Font {
	private int style;
	private String name;
	private Paint paint = new Paint();

	public TextMetrics(String name, int style) {
		this.style = style;
		this.name = name;
	}
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public int measure(TextItem item) {
		this.paint.setTextSize(item.style.height);
		float scaleX = 1.0f;
		// 32768 stands for a scale of 1.0, so for example 16384 gives 0.5.
		if (item.style.scaleX != 32768) {
			scaleX = (float)item.style.scaleX / 32768.0f;
		}
		this.paint.setTextScaleX(scaleX);
		return (int)this.paint.measureText(item.text, 0, item.size);
	}
}
