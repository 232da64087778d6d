/*
 * Parses a trace file on a background thread into a MeasureDataItem, numbering the samples from 1
 * as x values, then derives the km-per-sample spacing from the saved span, HR mode and IOR. Any
 * read or parse failure reports onError and no item.
 */
package com.alnevex.otdrv3rt.parser;

import android.content.Context;

import com.alnevex.otdrv3rt.common.CommonUtil;
import com.alnevex.otdrv3rt.common.LogUtil;
import com.alnevex.otdrv3rt.preference.PrefManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * Reads the one-float-per-line file DataFileManager.saveDataFile writes; the sample spacing comes
 * from the current span and IOR settings. The callback runs on this thread.
 */
public class OpenDatFileThread extends Thread {
	public interface Callback {
		void onError();
		void onCompleted(boolean isCompleted, MeasureDataItem item);
	}

	private final Context context;
	private final String path;
	private final Callback callback;

	public OpenDatFileThread(Context context, String path, Callback callback) {
		this.context = context;
		this.path = path;
		this.callback = callback;
	}

	@Override
	public void run() {
		MeasureDataItem item = new MeasureDataItem();
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Blank lines are skipped without using up a sample number, so x stays 1, 2, 3
				// over the values actually read.
				if (line.trim().isEmpty()) continue;
				item.getArrXValue().add((float) (item.getArrYValue().size() + 1));
				item.getArrYValue().add(Float.parseFloat(line.trim()));
			}
		} catch (Exception e) {
			LogUtil.e("OpenDatFileThread", e.toString());
			callback.onError();
			return;
		}
		PrefManager pref = PrefManager.getInstance(context);
		long samplingMhz = CommonUtil.calSamplingMhz(pref.getDistanceSpanEx(), pref.getHrMode());
		// The spacing comes from the current settings, not from the file. For example, a 10 km
		// span without HR gives 100 MHz; at IOR 1.4827 that is 2.99792458 / 5.9308, about 0.5055
		// m, or 0.000505 km per sample.
		item.pixelDistance = (float) (2.99792458 / (pref.getIOREx() * samplingMhz / 25.0) / 1000);
		callback.onCompleted(true, item);
	}
}
