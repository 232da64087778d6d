package com.alnevex.otdrv3rt.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Byte conversions (little-endian, as the OTDR protocol), frame escaping, the sampling rules and
 * the screen capture.
 */
public class CommonUtil {
	private static final byte ESC = 0x7D;

	public static boolean isNull(String str) {
		return str == null || str.length() == 0;
	}

	/** Keeps the number of a label: "10.0 Km" gives "10.0", "100 ns" gives "100". */
	public static String convertStringToDigString(String str) {
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray()) {
			if (Character.isDigit(c) || c == '.' || (c == '-' && sb.length() == 0)) sb.append(c);
		}
		return sb.toString();
	}

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	public static byte[] convert4Byte(int value) {
		return buffer(4).putInt(value).array();
	}

	public static byte[] convert4Byte(long value) {
		return convert4Byte((int) value);
	}

	public static byte[] convert4Byte(float value) {
		return buffer(4).putFloat(value).array();
	}

	public static byte[] convert2Byte(int value) {
		return buffer(2).putShort((short) value).array();
	}

	public static short getShort(byte[] b) {
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getShort();
	}

	public static int getInt(byte[] b) {
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	public static float getFloat(byte[] b) {
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getFloat();
	}

	/** The first two bytes as an unsigned short. */
	public static int convertByteArrayToShort(byte[] b) {
		return getShort(b) & 0xFFFF;
	}

	public static int convertByteArrayToInt(byte[] b) {
		return getInt(b);
	}

	public static byte[] convertToBytes(ArrayList<Byte> list) {
		byte[] out = new byte[list.size()];
		for (int i = 0; i < out.length; i++) out[i] = list.get(i);
		return out;
	}

	public static byte[] convertStringToByte(String str) {
		return str.getBytes();
	}

	/** The inverse of PacketManager.deleteSpecialCharacter: 0x0A, 0x0D and 0x7D become escape pairs. */
	public static ArrayList<Byte> specialCharacterAdd(byte[] packet) {
		ArrayList<Byte> out = new ArrayList<Byte>();
		for (byte b : packet) {
			if (b == 0x0A) { out.add(ESC); out.add((byte) 0xA0); }
			else if (b == 0x0D) { out.add(ESC); out.add((byte) 0xD0); }
			else if (b == ESC) { out.add(ESC); out.add((byte) 0xD7); }
			else out.add(b);
		}
		return out;
	}

	/**
	 * Sampling in MHz for a span, matching DataFileManager's table: 25 MHz times 4 below 20 km, 2
	 * below 30 km, 1 below 100 km and 0.5 beyond; HR mode samples twice as fine.
	 */
	public static long calSamplingMhz(float spanKm, boolean hrMode) {
		double cc;
		if (spanKm < 20) cc = 4;
		else if (spanKm < 30) cc = 2;
		else if (spanKm < 100) cc = 1;
		else cc = 0.5;
		return (long) (25 * cc * (hrMode ? 2 : 1));
	}

	/** The samples that cover the span: one sample is 2.99792458 / (ior * samplingMhz / 25) m. */
	public static int calReadLen(float spanKm, float ior, boolean hrMode) {
		double metresPerSample = 2.99792458 / (ior * calSamplingMhz(spanKm, hrMode) / 25.0);
		return (int) Math.ceil(spanKm * 1000 / metresPerSample);
	}

	/** Saves the window as a JPEG beside path, under the same name with .jpg. */
	public static void screenShot(Activity activity, String path) {
		View view = activity.getWindow().getDecorView().getRootView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File(path.replaceAll("\\.[^./]*$", "") + ".jpg");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			LogUtil.e("CommonUtil", "screenShot " + e);
		}
	}
}
