/* Stand-in for the AChartEngine charting library (not served by any registry): only what this app calls. */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
	private final List<XYSeries> series = new ArrayList<XYSeries>();

	public void addSeries(XYSeries s) { series.add(s); }
	public XYSeries getSeriesAt(int i) { return series.get(i); }
	public int getSeriesCount() { return series.size(); }
	public void clear() { series.clear(); }
}
