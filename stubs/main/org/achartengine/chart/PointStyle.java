/* Stand-in for the AChartEngine charting library (not served by any registry): only what this app calls. */
package org.achartengine.chart;

public enum PointStyle {
	POINT, TRIANGLE
}
