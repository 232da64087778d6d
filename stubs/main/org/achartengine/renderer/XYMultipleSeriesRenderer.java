/* Stand-in for the AChartEngine charting library (not served by any registry): only what this app calls. */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/** Axis ranges, margins and one renderer per series; zoom, pan and label settings are kept but not acted on. */
public class XYMultipleSeriesRenderer {
	private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
	private double xMin, xMax, yMin, yMax;
	private int[] margins = {20, 60, 40, 20};
	private int selectableBuffer = 15;
	/**
	 * Grid settings are stored, but no grid is drawn, whereas AChartEngine draws one when showGrid
	 * is true.
	 */
	private int gridColor;
	private boolean showGrid;
	private float labelsTextSize = 10;

	public void addSeriesRenderer(XYSeriesRenderer r) { renderers.add(r); }
	public XYSeriesRenderer getSeriesRendererAt(int i) { return renderers.get(i); }
	public int getSeriesRendererCount() { return renderers.size(); }

	public double getXAxisMin() { return xMin; }
	public void setXAxisMin(double v) { xMin = v; }
	public double getXAxisMax() { return xMax; }
	public void setXAxisMax(double v) { xMax = v; }
	public double getYAxisMin() { return yMin; }
	public void setYAxisMin(double v) { yMin = v; }
	public double getYAxisMax() { return yMax; }
	public void setYAxisMax(double v) { yMax = v; }

	/** Top, left, bottom, right, in pixels. */
	public int[] getMargins() { return margins; }
	public int getSelectableBuffer() { return selectableBuffer; }
	public void setSelectableBuffer(int pixels) { selectableBuffer = pixels; }
	public int getGridColor() { return gridColor; }
	public void setGridColor(int color) { gridColor = color; }
	public boolean isShowGrid() { return showGrid; }
	public void setShowGrid(boolean show) { showGrid = show; }
	public float getLabelsTextSize() { return labelsTextSize; }
	public void setLabelsTextSize(float size) { labelsTextSize = size; }

	/**
	 * Titles, axis and label colours, label layout, click, legend and scroll settings are dropped
	 * here; AChartEngine applies them.
	 */
	public void setChartTitle(String title) { }
	public void setXTitle(String title) { }
	public void setYTitle(String title) { }
	public void setAxesColor(int color) { }
	public void setLabelsColor(int color) { }
	public void setAxisTitleTextSize(float size) { }
	public void setXLabels(int count) { }
	public void setYLabels(int count) { }
	public void setXLabelsAlign(Paint.Align align) { }
	public void setYLabelsAlign(Paint.Align align) { }
	public void setZoomEnabled(boolean x, boolean y) { }
	public void setZoomInLimitX(double limit) { }
	public void setZoomInLimitY(double limit) { }
	public void setExternalZoomEnabled(boolean enabled) { }
	public void setZoomRate(float rate) { }
	public void setPanLimits(double[] limits) { }
	public void setZoomLimits(double[] limits) { }
	public void setClickEnabled(boolean enabled) { }
	public void setShowLegend(boolean show) { }
	public void setInScroll(boolean inScroll) { }
}
