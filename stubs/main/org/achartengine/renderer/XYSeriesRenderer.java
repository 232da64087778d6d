/* Stand-in for the AChartEngine charting library (not served by any registry): only what this app calls. */
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
	private int color;
	private PointStyle pointStyle = PointStyle.POINT;
	private float lineWidth = 1;
	private int annotationsColor;
	private float annotationsTextSize = 10;

	public int getColor() { return color; }
	public void setColor(int color) { this.color = color; }
	public PointStyle getPointStyle() { return pointStyle; }
	public void setPointStyle(PointStyle style) { pointStyle = style; }
	/**
	 * Ignored: triangles are always filled, whereas AChartEngine draws outlined markers when this
	 * is false.
	 */
	public void setFillPoints(boolean fill) { }
	public float getLineWidth() { return lineWidth; }
	public void setLineWidth(float width) { lineWidth = width; }
	public int getAnnotationsColor() { return annotationsColor; }
	public void setAnnotationsColor(int color) { annotationsColor = color; }
	public float getAnnotationsTextSize() { return annotationsTextSize; }
	public void setAnnotationsTextSize(float size) { annotationsTextSize = size; }
}
