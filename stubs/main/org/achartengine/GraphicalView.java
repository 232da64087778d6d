/* Stand-in for the AChartEngine charting library (not served by any registry): only what this app calls. */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A plain line chart: each series as a line inside the renderer's axis ranges (triangle series as
 * triangles), annotations as text; it remembers the last touch for getCurrentSeriesAndPoint.
 */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float touchX = -1, touchY = -1;

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	private float toScreenX(double x) {
		int[] m = renderer.getMargins();
		double span = renderer.getXAxisMax() - renderer.getXAxisMin();
		return (float) (m[1] + (x - renderer.getXAxisMin()) / (span == 0 ? 1 : span) * (getWidth() - m[1] - m[3]));
	}

	private float toScreenY(double y) {
		int[] m = renderer.getMargins();
		double span = renderer.getYAxisMax() - renderer.getYAxisMin();
		return (float) (m[0] + (renderer.getYAxisMax() - y) / (span == 0 ? 1 : span) * (getHeight() - m[0] - m[2]));
	}

	/**
	 * Draws only series lines, triangle markers and annotations; AChartEngine also draws axes,
	 * labels, grid, titles and legend.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		int[] m = renderer.getMargins();
		canvas.drawColor(Color.WHITE);
		canvas.save();
		canvas.clipRect(m[1], m[0], getWidth() - m[3], getHeight() - m[2]);
		for (int s = 0; s < dataset.getSeriesCount() && s < renderer.getSeriesRendererCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			XYSeriesRenderer r = renderer.getSeriesRendererAt(s);
			paint.setColor(r.getColor());
			paint.setStrokeWidth(r.getLineWidth());
			paint.setStyle(Paint.Style.STROKE);
			if (r.getPointStyle() == PointStyle.TRIANGLE) {
				paint.setStyle(Paint.Style.FILL);
				for (int i = 0; i < series.getItemCount(); i++) {
					float x = toScreenX(series.getX(i)), y = toScreenY(series.getY(i));
					Path p = new Path();
					p.moveTo(x, y - 8);
					p.lineTo(x - 7, y + 6);
					p.lineTo(x + 7, y + 6);
					p.close();
					canvas.drawPath(p, paint);
				}
			} else {
				for (int i = 1; i < series.getItemCount(); i++) {
					canvas.drawLine(toScreenX(series.getX(i - 1)), toScreenY(series.getY(i - 1)),
							toScreenX(series.getX(i)), toScreenY(series.getY(i)), paint);
				}
			}
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(r.getAnnotationsColor());
			paint.setTextSize(r.getAnnotationsTextSize());
			for (int i = 0; i < series.getAnnotationCount(); i++) {
				canvas.drawText(series.getAnnotationAt(i), toScreenX(series.getAnnotationX(i)), toScreenY(series.getAnnotationY(i)), paint);
			}
		}
		canvas.restore();
	}

	/**
	 * Only records the touch point, with no pan or zoom, whereas AChartEngine pans and zooms from
	 * touches when enabled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		touchX = event.getX();
		touchY = event.getY();
		return super.onTouchEvent(event);
	}

	/**
	 * Invalidates directly, so call it on the UI thread; AChartEngine posts the invalidation to
	 * the UI thread.
	 */
	public void repaint() {
		invalidate();
	}

	/** The series with a point nearest the last touch, within the renderer's selectable buffer, or null. */
	public SeriesSelection getCurrentSeriesAndPoint() {
		SeriesSelection best = null;
		double bestDistance = renderer.getSelectableBuffer();
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				double d = Math.hypot(toScreenX(series.getX(i)) - touchX, toScreenY(series.getY(i)) - touchY);
				if (d <= bestDistance) {
					bestDistance = d;
					best = new SeriesSelection(s, i);
				}
			}
		}
		return best;
	}
}
