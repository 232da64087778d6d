package com.alnevex.otdrv3rt.sorWriteFramework;

/** C-style copies into a byte buffer, little-endian; each returns the bytes it wrote. */
public class CppUtil {
	/** The string's bytes and a terminating NUL. */
	public static int memcpy(byte[] buf, String value, int offset) {
		byte[] b = value.getBytes();
		System.arraycopy(b, 0, buf, offset, b.length);
		buf[offset + b.length] = 0;
		return b.length + 1;
	}

	/** One byte per char, no NUL. */
	public static int memcpy(byte[] buf, char[] value, int offset) {
		for (int i = 0; i < value.length; i++) buf[offset + i] = (byte) value[i];
		return value.length;
	}

	public static int memcpy(byte[] buf, short value, int offset) {
		buf[offset] = (byte) value;
		buf[offset + 1] = (byte) (value >> 8);
		return 2;
	}

	public static int memcpy(byte[] buf, int value, int offset) {
		for (int i = 0; i < 4; i++) buf[offset + i] = (byte) (value >> (8 * i));
		return 4;
	}

	public static int sizeof(short value) {
		return 2;
	}

	/** The length up to the first NUL char from `from`, or to the end. */
	public static int strlen(char[] str, int from) {
		int i = from;
		while (i < str.length && str[i] != 0) i++;
		return i - from;
	}
}
