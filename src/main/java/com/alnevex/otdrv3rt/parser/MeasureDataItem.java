package com.alnevex.otdrv3rt.parser;

import java.util.ArrayList;

/** One trace: x is the sample number, y the level in dB. */
public class MeasureDataItem {
	private ArrayList<Float> arrXValue = new ArrayList<Float>();
	private ArrayList<Float> arrYValue = new ArrayList<Float>();
	/** Km per sample; set by the reader that built the trace. */
	float pixelDistance;

	public ArrayList<Float> getArrXValue() { return arrXValue; }
	public void setArrXValue(ArrayList<Float> x) { arrXValue = x; }
	public ArrayList<Float> getArrYValue() { return arrYValue; }
	public void setArrYValue(ArrayList<Float> y) { arrYValue = y; }
	public float getPixelDistance() { return pixelDistance; }
}
