/*
 * Plain settings holder, filled either with fixed defaults or from saved preferences, plus the
 * trace list handed over in setData.
 */
package com.alnevex.otdrv3rt.sorWriteFramework;

import android.content.Context;

import com.alnevex.otdrv3rt.preference.PrefManager;

import java.util.ArrayList;

/** The scan settings and the trace that SorWriteFramework writes. */
public class EssentialParam {
	public double ior;
	public int waveLength;
	public int pulseWidth;
	public int avgTime;
	public double lossThreshold;
	public double reflThreshold;
	public double endOfFiberThreshold;
	/** The trace in dB, positive. */
	public ArrayList<Float> data = new ArrayList<Float>();

	public void defaultParam() {
		ior = 1.4827;
		waveLength = 1310;
		pulseWidth = 0;
		avgTime = 0;
		lossThreshold = 0.3;
		reflThreshold = 0.3;
		endOfFiberThreshold = 3.0;
	}

	/**
	 * Leaves endOfFiberThreshold untouched, so call defaultParam first to give it a value; a
	 * wavelength string that is not a whole number throws NumberFormatException.
	 */
	public void prefParam(Context context) {
		PrefManager pref = PrefManager.getInstance(context);
		ior = pref.getIOREx();
		waveLength = Integer.parseInt(pref.getWavelenString());
		pulseWidth = pref.getRealPulseWidth();
		avgTime = pref.getSecond();
		lossThreshold = pref.getLossEventThresholdEx();
		reflThreshold = pref.getReflEventThresholdEx();
	}

	public void setData(ArrayList<Float> data) {
		// Keeps the caller's list itself, not a copy.
		this.data = data;
	}
}
