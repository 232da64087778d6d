/*
 * Static helpers that build achartengine objects for the trace charts. buildRenderer makes the
 * series renderers, setChartSettings fills titles, axis ranges and colours, and buildDataset and
 * addXYSeries turn parallel x and y arrays into series. achartengine pairs renderers and series by
 * position, so both should be built in the same order and number.
 */
package com.alnevex.otdrv3rt.chart;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.List;

/** Builds the renderer and dataset of the trace charts. */
public class SetupLineChart {

	/** One series renderer per colour, with the style at the same index. */
	public static XYMultipleSeriesRenderer buildRenderer(int[] colors, PointStyle[] styles) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		// styles needs at least as many entries as colors, or this throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < colors.length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			r.setPointStyle(styles[i]);
			renderer.addSeriesRenderer(r);
		}
		return renderer;
	}

	public static void setChartSettings(XYMultipleSeriesRenderer renderer, String title, String xTitle, String yTitle,
			double xMin, double xMax, double yMin, double yMax, int axesColor, int labelsColor) {
		renderer.setChartTitle(title);
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
	}

	public static XYMultipleSeriesDataset buildDataset(String[] titles, List<double[]> xValues, List<double[]> yValues) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		// Starts from an empty dataset; addXYSeries can also append to an existing one.
		addXYSeries(dataset, titles, xValues, yValues, 0);
		return dataset;
	}

	/** Adds one series per title, with the x and y arrays at the same index. */
	public static void addXYSeries(XYMultipleSeriesDataset dataset, String[] titles, List<double[]> xValues,
			List<double[]> yValues, int scale) {
		// xValues and yValues need at least titles.length entries, and each ys at least as many
		// values as its xs. For example, xs {0, 1, 2} with ys {-3, -4, -5} adds the points (0,
		// -3), (1, -4) and (2, -5).
		for (int i = 0; i < titles.length; i++) {
			XYSeries series = new XYSeries(titles[i]);
			double[] xs = xValues.get(i);
			double[] ys = yValues.get(i);
			for (int k = 0; k < xs.length; k++) series.add(xs[k], ys[k]);
			dataset.addSeries(series);
		}
	}
}
