/*
 * Holds the fixed-parameters block and derives from it the fibre length the trace covers, the
 * total point count over all pulse widths, and the block's byte length.
 */
package com.alnevex.otdrv3rt.sor;

import java.util.ArrayList;

/** Fixed parameters, SOR revision 2. */
public class FxdParams {
	private static final double LIGHT_KM_PER_SEC = 299792.458;

	public String FPID_blockId;
	public int DTS_dateTimeStamp;
	public char[] UD_unitOfDistance_CharArr = new char[2];
	public short AW_actualWavelength;
	public int AO_acquitionOffset;
	public int AOD_acquitionOffsetDistance;
	public short TPW_totalNumOfPulseWidthsUsed;
	public ArrayList<Short> PWU_pulseWidthsUsed = new ArrayList<Short>();
	/** Time of 10000 samples, in 100 ps. */
	public ArrayList<Integer> DS_dataSpacing = new ArrayList<Integer>();
	public ArrayList<Integer> NPPW_numOfDataPoints = new ArrayList<Integer>();
	/** Group index times 100000. */
	public int GI_groupIndex;
	public short BC_backscatterCoefficient;
	public int NAV_numOfAverage;
	public short AT_averageTime;
	public int AR_acquisitionRange;
	public int ARD_aquisitionRangeDistance;
	public int FPO_frontPanelOffset;
	public short NF_noiseFloorLevel;
	public short NFSF_noiseFloorScaleFactor;
	public short PO_powerOffsetFirstPoint;
	public short LT_lossThreshold;
	public short RT_reflectionThreshold;
	public short ET_endOfFiberThreshold;
	public char[] TT_traceType_CharArr = new char[2];
	public int[] WC_windowCoordinates_Arr = new int[4];
	/** The length realDistanceKm last computed. */
	public double AutoKm;

	/** The fibre length the samples cover: round-trip time at the group index, in km; kept in AutoKm. */
	public double realDistanceKm() {
		// Only the first pulse width's count and spacing are used; DS is per 10000 samples in 100
		// ps, so for example 20000 points at DS 100000 take 20000 × 10 × 1e-10 = 2e-5 s.
		double seconds = (double) NPPW_numOfDataPoints.get(0) * DS_dataSpacing.get(0) / 10000.0 * 1e-10;
		// Halved for the round trip and divided by the plain group index; the 2e-5 s above at GI
		// 146820 gives 2e-5 × 299792.458 / 2 / 1.4682, about 2.04 km.
		AutoKm = seconds * LIGHT_KM_PER_SEC / 2 / (GI_groupIndex / 100000.0);
		return AutoKm;
	}

	/**
	 * Sums the points over every pulse width, unlike realDistanceKm, which looks only at the
	 * first.
	 */
	public int realDataCount() {
		int count = 0;
		for (int n : NPPW_numOfDataPoints) count += n;
		return count;
	}

	public ArrayList<Short> getPWU_pulseWidthsUsed() { return PWU_pulseWidthsUsed; }
	public int getAW_actualWavelength() { return AW_actualWavelength; }
	public int getNAV_numOfAverage() { return NAV_numOfAverage; }
	public int getAT_averageTime() { return AT_averageTime; }
	public int getGI_groupIndex() { return GI_groupIndex; }
	public void setARD_aquisitionRangeDistance(int ard) { ARD_aquisitionRangeDistance = ard; }

	/**
	 * A pulse count of 0 still reserves one pulse entry of 2 + 4 + 4 bytes (width, spacing, point
	 * count); the rest is the fixed fields in block order plus 4 bytes per window coordinate.
	 */
	public int getSize() {
		int pulses = Math.max(1, (int) TPW_totalNumOfPulseWidthsUsed);
		return Sizes.of(FPID_blockId) + 4 + 2 + 2 + 4 + 4 + 2 + pulses * (2 + 4 + 4)
				+ 4 + 2 + 4 + 2 + 4 + 4 + 4 + 2 + 2 + 2 + 2 + 2 + 2 + 2 + 4 * WC_windowCoordinates_Arr.length;
	}
}
