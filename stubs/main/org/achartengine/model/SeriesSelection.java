/* Stand-in for the AChartEngine charting library (not served by any registry): only what this app calls. */
package org.achartengine.model;

/** The series and point nearest to a touch. */
public class SeriesSelection {
	private final int seriesIndex;
	private final int pointIndex;

	public SeriesSelection(int seriesIndex, int pointIndex) {
		this.seriesIndex = seriesIndex;
		this.pointIndex = pointIndex;
	}

	public int getSeriesIndex() { return seriesIndex; }
	public int getPointIndex() { return pointIndex; }
}
