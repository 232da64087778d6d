package com.alnevex.otdrv3rt.parser;

import com.alnevex.otdrv3rt.common.CommonUtil;

import java.util.LinkedList;

/** The fields of the last frame PacketManager.getOneFrame read. */
public class FrameParsor {
	public byte stx, seq, cmd, ack, ctrl, rsv, etx;
	/** The frame length; getOneFrame turns it into the data length plus the ETX. */
	public int len;
	public LinkedList<Byte> data = new LinkedList<Byte>();

	private byte[] dataBytes(int from, int count) {
		count = Math.max(0, Math.min(count, data.size() - from));
		byte[] out = new byte[count];
		for (int i = 0; i < count; i++) out[i] = data.get(from + i);
		return out;
	}

	/** The samples of a data frame: a 2-byte count, then count samples of width bytes each. */
	public byte[] getDataWithoutLength(int width) {
		if (data.size() < 2) return null;
		int count = CommonUtil.convertByteArrayToShort(dataBytes(0, 2));
		return dataBytes(2, count * width);
	}

	/** An event frame carries its event index in the seq byte. */
	public int getEventIdx() {
		return seq;
	}

	/** The 26-byte record DataFileManager reads: the event index as 2 bytes, then 24 data bytes. */
	public byte[] getDataWithEventIdx() {
		byte[] out = new byte[26];
		System.arraycopy(CommonUtil.convert2Byte(getEventIdx()), 0, out, 0, 2);
		byte[] d = dataBytes(0, 24);
		System.arraycopy(d, 0, out, 2, d.length);
		return out;
	}

	public byte[] getDiagData() {
		return dataBytes(0, data.size());
	}

	public byte[] getAutoParamData() {
		return dataBytes(0, data.size());
	}
}
