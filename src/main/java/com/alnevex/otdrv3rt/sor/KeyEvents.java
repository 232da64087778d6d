/*
 * Holds the key-events block with its event list and its end-to-end loss and return-loss totals;
 * EventItemReal converts one event into display units, and getSize gives the block's byte length.
 */
package com.alnevex.otdrv3rt.sor;

import java.io.Serializable;
import java.util.ArrayList;

/** Key events, SOR revision 2. */
public class KeyEvents {
	public String KEID_blockId;
	public short TNKE_totalNumOfKeyEvents;
	public ArrayList<KeyEventSubBlock> keyEventList = new ArrayList<KeyEventSubBlock>();
	public int EEL_endToEndLoss;
	public int ELMP1_endToEndMarkerPosition;
	public int ELMP2_endToEndMarkerPosition;
	public short ORL_opticalReturnLoss;
	public int RLMP1_opticalReturnLossMarkerPosition;
	public int RLMP2_opticalReturnLossMarkerPosition;

	public static class KeyEventSubBlock {
		public short EN_eventNumber;
		/** One-way time to the event, in 100 ps. */
		public int EPT_evnetPropagationTime;
		public short ACI_attenCoeffLeadInFiber;
		/** dB times 1000. */
		public short EL_eventLoss;
		/** dB times 1000. */
		public int ER_eventReflectance;
		public char[] EC_EventCode_CharArr = new char[6];
		public char[] LMT_LossMeasureTech_CharArr = new char[2];
		public int[] ML_MarkerLocation = new int[5];
		public String CMT_comment = "";
	}

	/** One event as the screens show it. */
	public static class EventItemReal implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String eventType;
		private final String eventCmt;
		private final float eventLocationKm;
		private final float eventLoss;
		private final float eventReflect;

		/**
		 * groupIndex must be the plain index, around 1.47, not the times-100000 value FxdParams
		 * stores, since the distance is divided by it directly.
		 */
		public EventItemReal(KeyEventSubBlock e, double groupIndex) {
			eventType = new String(e.EC_EventCode_CharArr);
			eventCmt = e.CMT_comment;
			// One-way time multiplied by the speed of light in km/s, then divided by the index;
			// for example, EPT 490000 (49 µs) at 1.4682 gives about 10.0 km.
			eventLocationKm = (float) (e.EPT_evnetPropagationTime * 1e-10 * 299792.458 / groupIndex);
			// For example, EL 350 becomes 0.35 dB and ER -45000 becomes -45.0 dB.
			eventLoss = e.EL_eventLoss / 1000f;
			eventReflect = e.ER_eventReflectance / 1000f;
		}

		public String getEventType() { return eventType; }
		public String getEventCmt() { return eventCmt; }
		public float getEventLocationKm() { return eventLocationKm; }
		public float getEventLoss() { return eventLoss; }
		public float getEventReflect() { return eventReflect; }
	}

	public int getSize() {
		int size = Sizes.of(KEID_blockId) + 2;
		for (KeyEventSubBlock e : keyEventList) {
			// Each event adds 2 + 4 + 2 + 2 + 4 bytes of numbers, one byte per code and technique
			// char, 4 per marker, and its comment; with 6 code chars, 2 technique chars and 5
			// markers that is 42 bytes plus the comment.
			size += 2 + 4 + 2 + 2 + 4 + e.EC_EventCode_CharArr.length + e.LMT_LossMeasureTech_CharArr.length
					+ 4 * e.ML_MarkerLocation.length + Sizes.of(e.CMT_comment);
		}
		// The closing totals: end-to-end loss and its two markers at 4 bytes each, return loss at
		// 2, and its two markers at 4 each.
		return size + 4 + 4 + 4 + 2 + 4 + 4;
	}
}
