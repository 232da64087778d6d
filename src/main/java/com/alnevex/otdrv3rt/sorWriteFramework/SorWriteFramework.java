package com.alnevex.otdrv3rt.sorWriteFramework;

import android.content.Context;

import java.util.ArrayList;

/** Hands a measurement to SorBuilder, which writes it as a SOR file. */
public class SorWriteFramework {
	private final Context context;

	public SorWriteFramework(Context context) {
		this.context = context;
	}

	/** Returns SorBuilder.buildAndSave's status, 0 on success. */
	public short writeFile2(String path, EssentialParam param, ArrayList<EventSorFormat> events, byte option) {
		SorBuilder.ST_SCANPARAM scan = new SorBuilder.ST_SCANPARAM();
		scan.IOR = param.ior;
		scan.WaveLength = param.waveLength;
		scan.PulseWidth = param.pulseWidth;
		scan.AvgTime = param.avgTime;
		scan.LossThrd = param.lossThreshold;
		scan.RTLThrd = param.reflThreshold;
		scan.FBEndLossThrd = param.endOfFiberThreshold;
		scan.Timestamp = (int) (System.currentTimeMillis() / 1000);

		SorBuilder.ST_OTDRDATA_EVENT trace = new SorBuilder.ST_OTDRDATA_EVENT();
		trace.lDataCount = param.data.size();
		// SetRawData scales by -1000, so the trace goes in negated and is stored as dB x 1000.
		trace.TraceDataBuf = new double[trace.lDataCount];
		for (int i = 0; i < trace.lDataCount; i++) trace.TraceDataBuf[i] = -param.data.get(i);
		trace.nEventCount = (short) events.size();
		for (int i = 0; i < events.size(); i++) {
			trace.EventTable2[i] = new SorBuilder.ST_EVENT2();
			trace.EventTable2[i].eventSorFormat = events.get(i);
		}

		SorBuilder.ST_DEVICEPARAM device = new SorBuilder.ST_DEVICEPARAM();
		return new SorBuilder(context).buildAndSave(path.toCharArray(), scan, trace, device);
	}
}
