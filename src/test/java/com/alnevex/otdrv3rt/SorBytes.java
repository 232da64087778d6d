package com.alnevex.otdrv3rt;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Reads a written SOR file's bytes (revision 2) the way other SOR readers do, checking Map and CRC. */
class SorBytes {
	final Map<String, Integer> offsets = new HashMap<>();
	final Map<String, Integer> sizes = new HashMap<>();
	final ByteBuffer buf;
	int wavelengthX10, pulse, groupIndex, dataSpacing, points;
	int[] eventTimes;
	int[] samples;

	SorBytes(File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("Map", str());
		assertEquals(200, buf.getShort());
		int offset = buf.getInt();
		int blocks = buf.getShort();
		for (int i = 1; i < blocks; i++) {
			String name = str();
			buf.getShort();
			int size = buf.getInt();
			offsets.put(name, offset);
			sizes.put(name, size);
			offset += size;
		}
		for (String name : offsets.keySet()) {
			buf.position(offsets.get(name));
			assertEquals("block where the map puts it", name, str());
		}
		assertEquals("the Map's sizes add up to the file", bytes.length, offsets.get("Cksum") + sizes.get("Cksum"));
		assertEquals("CRC", crc(bytes, bytes.length - 2), buf.getShort(bytes.length - 2) & 0xFFFF);

		at("FxdParams", 4 + 2);
		wavelengthX10 = buf.getShort();
		buf.position(buf.position() + 8 + 2);
		pulse = buf.getShort();
		dataSpacing = buf.getInt();
		points = buf.getInt();
		groupIndex = buf.getInt();

		at("KeyEvents", 0);
		eventTimes = new int[buf.getShort()];
		for (int i = 0; i < eventTimes.length; i++) {
			buf.getShort();
			eventTimes[i] = buf.getInt();
			buf.position(buf.position() + 2 + 2 + 4 + 6 + 2 + 20);
			str();
		}

		at("DataPts", 0);
		samples = new int[buf.getInt()];
		buf.getShort();
		buf.getInt();
		assertEquals(1000, buf.getShort());
		for (int i = 0; i < samples.length; i++) samples[i] = buf.getShort() & 0xFFFF;
	}

	private void at(String block, int skip) {
		buf.position(offsets.get(block));
		str();
		buf.position(buf.position() + skip);
	}

	private String str() {
		StringBuilder sb = new StringBuilder();
		for (byte b = buf.get(); b != 0; b = buf.get()) sb.append((char) b);
		return sb.toString();
	}

	/** CRC-16, polynomial 0x1021, initial value 0, most significant bit first. */
	static int crc(byte[] data, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			crc &= 0xFFFF;
		}
		return crc;
	}
}
