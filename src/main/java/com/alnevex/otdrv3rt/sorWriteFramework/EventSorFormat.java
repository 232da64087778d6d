package com.alnevex.otdrv3rt.sorWriteFramework;

import com.alnevex.otdrv3rt.common.CommonUtil;

/** One key event as received, in SOR form, filled item by item by DataFileManager. */
public class EventSorFormat {
	public KeyEventSubBlock keyEventSubBlock = new KeyEventSubBlock();
	private boolean settingFlag = false;

	public static class KeyEventSubBlock {
		public int EPT_evnetPropagationTime;
		public short ACI_attenCoeffLeadInFiber;
		public short EL_eventLoss;
		public int ER_eventReflectance;
		public char[] EC_EventCode_CharArr = new char[6];
		public char[] LMT_LossMeasureTech_CharArr = new char[2];
		public int ML1_markerLocations;
		public int ML2_markerLocations;
		public int ML3_markerLocations;
		public int ML4_markerLocations;
		public int ML5_markerLocations;
		public String CMT_comment = "";
	}

	/**
	 * Items: 1 propagation time, 2 attenuation coefficient, 3 loss (float dB), 4 reflectance (float
	 * dB), 5 event code, 6 loss technique, 7 to 11 the five marker locations, 12 the comment.
	 */
	public void setEventValue(int item, byte[] value) {
		KeyEventSubBlock k = keyEventSubBlock;
		switch (item) {
			case 1: k.EPT_evnetPropagationTime = CommonUtil.getInt(value); settingFlag = true; break;
			case 2: k.ACI_attenCoeffLeadInFiber = CommonUtil.getShort(value); break;
			case 3: k.EL_eventLoss = (short) (CommonUtil.getFloat(value) * 1000); break;
			case 4: k.ER_eventReflectance = (int) (CommonUtil.getFloat(value) * 1000); break;
			case 5: copyChars(value, k.EC_EventCode_CharArr); break;
			case 6: copyChars(value, k.LMT_LossMeasureTech_CharArr); break;
			case 7: k.ML1_markerLocations = CommonUtil.getInt(value); break;
			case 8: k.ML2_markerLocations = CommonUtil.getInt(value); break;
			case 9: k.ML3_markerLocations = CommonUtil.getInt(value); break;
			case 10: k.ML4_markerLocations = CommonUtil.getInt(value); break;
			case 11: k.ML5_markerLocations = CommonUtil.getInt(value); break;
			case 12: k.CMT_comment = new String(value); break;
		}
	}

	private static void copyChars(byte[] from, char[] to) {
		for (int i = 0; i < to.length; i++) to[i] = i < from.length ? (char) from[i] : ' ';
	}

	/** The event holds a position. */
	public boolean getSettingFlag() {
		return settingFlag;
	}
}
