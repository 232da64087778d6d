/*
 * Reads a little-endian SOR file into GenParams, FxdParams, KeyEvents and DataPts objects by
 * walking the Map block first. The constructor turns the Map's block sizes into start offsets,
 * jumps to each block, checks the name stored there and calls the matching reader. Each reader
 * fills its shared object from the buffer's current position. Any runtime failure while parsing
 * becomes an IOException, and a file with no trace data is refused.
 */
package com.alnevex.otdrv3rt.sor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/** A SOR file (revision 2) read through its Map block. */
public class Sor {
	private final GenParams genParams = new GenParams();
	private final FxdParams fixedParams = new FxdParams();
	private final KeyEvents keyEvents = new KeyEvents();
	private final DataPts dataParams = new DataPts();
	private ByteBuffer buf;

	/** Throws IOException for a file that is not a SOR file of revision 2. */
	public Sor(String path) throws IOException {
		// The whole file is held in memory only during construction; every multi-byte field is
		// read little-endian.
		buf = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
		try {
			// The file must start with the NUL-terminated name Map followed by a revision short of
			// at least 200, or it is refused before any block is read.
			if (!"Map".equals(str()) || buf.getShort() < 200) throw new IOException("not a SOR file: " + path);
			// The Map block's own size; the first listed block starts right after it, so this
			// seeds the running offset.
			int offset = buf.getInt();
			int blocks = buf.getShort();
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<Integer> offsets = new ArrayList<Integer>();
			// The count includes the Map block itself, so only blocks minus one entries follow,
			// each a name, a skipped revision short and a size. Example: Map size 100 and entries
			// of 50 and 200 bytes give offsets 100 and 150.
			for (int i = 1; i < blocks; i++) {
				names.add(str());
				buf.getShort();
				offsets.add(offset);
				offset += buf.getInt();
			}
			for (int i = 0; i < names.size(); i++) {
				buf.position(offsets.get(i));
				// Every block starts with its own name, so a mismatch means the Map's sizes are
				// inconsistent; blocks with other names are only checked this way and then
				// skipped.
				if (!names.get(i).equals(str())) throw new IOException("block " + names.get(i) + " not where the map says");
				switch (names.get(i)) {
					case "GenParams": readGen(); break;
					case "FxdParams": readFxd(); break;
					case "KeyEvents": readEvents(); break;
					case "DataPts": readData(); break;
				}
			}
		} catch (RuntimeException e) {
			throw new IOException("broken SOR file: " + path, e);
		}
		// Both lists stay empty when the FxdParams or DataPts block is absent or declares zero
		// entries.
		if (fixedParams.NPPW_numOfDataPoints.isEmpty() || dataParams.FactorList.isEmpty()) {
			throw new IOException("SOR file without a trace: " + path);
		}
		buf = null;
	}

	/**
	 * Reads bytes up to a NUL and maps each to the char of the same unsigned value; the NUL is
	 * consumed.
	 */
	private String str() {
		StringBuilder sb = new StringBuilder();
		for (byte b = buf.get(); b != 0; b = buf.get()) sb.append((char) (b & 0xFF));
		return sb.toString();
	}

	private char[] chars(int n) {
		char[] c = new char[n];
		for (int i = 0; i < n; i++) c[i] = (char) (buf.get() & 0xFF);
		return c;
	}

	private void readGen() {
		GenParams g = genParams;
		g.LC_languageCode_CharArr = chars(2);
		g.CID_cableId = str();
		g.FID_fiberId = str();
		g.FT_fiberType = buf.getShort();
		g.NW_nominalWavelength = buf.getShort();
	}

	private void readFxd() {
		FxdParams f = fixedParams;
		f.DTS_dateTimeStamp = buf.getInt();
		f.UD_unitOfDistance_CharArr = chars(2);
		f.AW_actualWavelength = buf.getShort();
		f.AO_acquitionOffset = buf.getInt();
		f.AOD_acquitionOffsetDistance = buf.getInt();
		f.TPW_totalNumOfPulseWidthsUsed = buf.getShort();
		// The per-pulse-width arrays are stored one after another, not interleaved: all pulse
		// widths, then all spacings, then all point counts.
		for (int i = 0; i < f.TPW_totalNumOfPulseWidthsUsed; i++) f.PWU_pulseWidthsUsed.add(buf.getShort());
		for (int i = 0; i < f.TPW_totalNumOfPulseWidthsUsed; i++) f.DS_dataSpacing.add(buf.getInt());
		for (int i = 0; i < f.TPW_totalNumOfPulseWidthsUsed; i++) f.NPPW_numOfDataPoints.add(buf.getInt());
		f.GI_groupIndex = buf.getInt();
		f.BC_backscatterCoefficient = buf.getShort();
		f.NAV_numOfAverage = buf.getInt();
		f.AT_averageTime = buf.getShort();
		f.AR_acquisitionRange = buf.getInt();
		f.ARD_aquisitionRangeDistance = buf.getInt();
	}

	private void readEvents() {
		KeyEvents k = keyEvents;
		k.TNKE_totalNumOfKeyEvents = buf.getShort();
		for (int i = 0; i < k.TNKE_totalNumOfKeyEvents; i++) {
			KeyEvents.KeyEventSubBlock e = new KeyEvents.KeyEventSubBlock();
			e.EN_eventNumber = buf.getShort();
			e.EPT_evnetPropagationTime = buf.getInt();
			e.ACI_attenCoeffLeadInFiber = buf.getShort();
			e.EL_eventLoss = buf.getShort();
			e.ER_eventReflectance = buf.getInt();
			e.EC_EventCode_CharArr = chars(6);
			e.LMT_LossMeasureTech_CharArr = chars(2);
			for (int m = 0; m < 5; m++) e.ML_MarkerLocation[m] = buf.getInt();
			e.CMT_comment = str();
			k.keyEventList.add(e);
		}
	}

	private void readData() {
		DataPts d = dataParams;
		d.TNDP_totalNumberOfDataPoints = buf.getInt();
		d.TSF_totalNumberOfScaleFactorUsed = buf.getShort();
		for (int i = 0; i < d.TSF_totalNumberOfScaleFactorUsed; i++) {
			DataPts.Dtp_ScaleFactor f = new DataPts.Dtp_ScaleFactor();
			f.TPS_totalDataPointsForScaleFactor = buf.getInt();
			f.SF_scaleFactor = buf.getShort();
			// Each scale-factor group carries its own point count, followed by that many shorts.
			for (int p = 0; p < f.TPS_totalDataPointsForScaleFactor; p++) f.DSFList.add(buf.getShort());
			d.FactorList.add(f);
		}
	}

	public GenParams getGenParams() { return genParams; }
	public FxdParams getFixedParams() { return fixedParams; }
	public DataPts getDataParams() { return dataParams; }

	public ArrayList<KeyEvents.EventItemReal> getEventListForRead() {
		ArrayList<KeyEvents.EventItemReal> list = new ArrayList<KeyEvents.EventItemReal>();
		for (KeyEvents.KeyEventSubBlock e : keyEvents.keyEventList) {
			// The group index is stored scaled by 100000, so 148270 becomes 1.4827; each call
			// builds a new list.
			list.add(new KeyEvents.EventItemReal(e, fixedParams.GI_groupIndex / 100000.0));
		}
		return list;
	}
}
