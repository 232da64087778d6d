package com.alnevex.otdrv3rt;

import android.content.Context;

import com.alnevex.otdrv3rt.common.CommonUtil;
import com.alnevex.otdrv3rt.makefile.DataFileManager;
import com.alnevex.otdrv3rt.preference.PrefManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** SOR files made with the app's own writer, from raw OTDR buffers as PacketManager hands them on. */
class SorFiles {
	/** A fibre of 0.35 dB/km from 5 dB, with a 0.5 dB loss event at lossKm and its end at endKm. */
	static void write(Context context, String folder, String name, float spanKm, double lossKm, double endKm) {
		PrefManager pref = PrefManager.getInstance(context);
		pref.setDistanceSpanEx(spanKm);
		pref.setSamplingMhzEx(CommonUtil.calSamplingMhz(spanKm, false));
		int count = CommonUtil.calReadLen(spanKm, pref.getIOREx(), false);
		double metresPerSample = 2.99792458 / (pref.getIOREx() * pref.getSamplingMhzEx() / 25.0);
		ByteBuffer data = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < count; i++) {
			double km = i * metresPerSample / 1000;
			double db = km > endKm ? 45 : 5 + 0.35 * km + (km >= lossKm ? 0.5 : 0);
			data.putShort((short) Math.round(db * 1000));
		}
		ByteBuffer events = ByteBuffer.allocate(2 * 26).order(ByteOrder.LITTLE_ENDIAN);
		event(events, 0, lossKm, 0, 0.5f, 2, pref.getIOREx());
		event(events, 1, endKm, -14, 0, 4, pref.getIOREx());
		new DataFileManager(context, data.array(), events.array(), 2, new byte[0]).saveSorFile(folder, name);
	}

	private static void event(ByteBuffer b, int index, double km, float reflectance, float loss, int type, float ior) {
		int time = (int) (km * 1000 * ior / 0.0299792458);
		b.putShort((short) index).putInt(time).putInt(time).putInt(time).putFloat(reflectance).putFloat(loss).putInt(type);
	}
}
