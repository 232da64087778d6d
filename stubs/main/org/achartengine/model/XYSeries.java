/* Stand-in for the AChartEngine charting library (not served by any registry): only what this app calls. */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
	private final String title;
	private final List<double[]> points = new ArrayList<double[]>();
	private final List<Object[]> annotations = new ArrayList<Object[]>();

	public XYSeries(String title) {
		this.title = title;
	}

	public String getTitle() { return title; }
	/**
	 * Points keep the order added, whereas AChartEngine keeps a series sorted by x.
	 */
	public void add(double x, double y) { points.add(new double[] {x, y}); }
	public int getItemCount() { return points.size(); }
	public double getX(int i) { return points.get(i)[0]; }
	public double getY(int i) { return points.get(i)[1]; }
	public void addAnnotation(String text, double x, double y) { annotations.add(new Object[] {text, x, y}); }
	public int getAnnotationCount() { return annotations.size(); }
	public String getAnnotationAt(int i) { return (String) annotations.get(i)[0]; }
	public double getAnnotationX(int i) { return (Double) annotations.get(i)[1]; }
	public double getAnnotationY(int i) { return (Double) annotations.get(i)[2]; }
}
