/*
 * Holds the data-points block: the total point count and one group per scale factor, each with its
 * raw values; getSize derives the block's byte length from them.
 */
package com.alnevex.otdrv3rt.sor;

import java.util.ArrayList;

/** Data points, SOR revision 2: unsigned shorts, dB times the scale factor. */
public class DataPts {
	public String DPID_blockId;
	public int TNDP_totalNumberOfDataPoints;
	public short TSF_totalNumberOfScaleFactorUsed;
	public ArrayList<Dtp_ScaleFactor> FactorList = new ArrayList<Dtp_ScaleFactor>();

	public static class Dtp_ScaleFactor {
		public int TPS_totalDataPointsForScaleFactor;
		public short SF_scaleFactor;
		public ArrayList<Short> DSFList = new ArrayList<Short>();

		public ArrayList<Short> getDSFList() { return DSFList; }
		public short getSF_scaleFactor() { return SF_scaleFactor; }
	}

	public int getTNDP_totalNumberOfDataPoints() { return TNDP_totalNumberOfDataPoints; }
	public ArrayList<Dtp_ScaleFactor> getFactorList() { return FactorList; }

	/**
	 * Adds the id, 4 bytes for the point count and 2 for the factor count, then for each factor 4
	 * for its point count, 2 for the factor and 2 per value; for example, one factor with 1000
	 * values adds 2006 bytes.
	 */
	public int getSize() {
		int size = Sizes.of(DPID_blockId) + 4 + 2;
		for (Dtp_ScaleFactor f : FactorList) size += 4 + 2 + 2 * f.DSFList.size();
		return size;
	}
}
