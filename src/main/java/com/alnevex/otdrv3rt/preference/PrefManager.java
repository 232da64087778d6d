/*
 * Wraps one private SharedPreferences file with typed getters and setters, grouped by topic. Every
 * setter goes through put, which picks the editor method by the value's boxed type and commits
 * with apply, so later reads in the same process already see the new value. Each getter supplies
 * its own default, so a key that was never written reads as that default. getInstance rebuilds the
 * singleton when a context with a different application context arrives.
 */
package com.alnevex.otdrv3rt.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.alnevex.otdrv3rt.R;

/**
 * The app's settings in one SharedPreferences file. getInstance keeps one instance; called with a
 * null context it returns the instance an activity created earlier.
 */
public class PrefManager {
	private static final String PREF_NAME = "otdr_pref";
	/**
	 * Index 0 is empty so the protocol's wavelength index, 1 to 6, can be used directly.
	 */
	private static final String[] WAVELENGTHS = {"", "1310", "1550", "1625", "1650", "850", "1300"};
	/** Defaults of the values the older setup screen shows; its Reset shows them. */
	public static final int DEFAULT_END_OF_FIBER = 5, DEFAULT_PULSE = -1, DEFAULT_WAVE_LENGTH = 1, DEFAULT_FAST_MODE = 0,
			DEFAULT_SOR_SAVE_MODE = 0;
	public static final float DEFAULT_DISTANCE = 10f, DEFAULT_IOR = 1.4827f;
	private static PrefManager instance;

	private final Context context;
	private final SharedPreferences pref;

	public PrefManager(Context context) {
		// Keeps the application context when there is one, so the singleton does not hold on to an
		// activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.pref = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized PrefManager getInstance(Context context) {
		// Compares against the application context because that is what the constructor stores; a
		// null context never creates an instance, so a first call with null returns null.
		if (context != null && (instance == null || instance.context != context.getApplicationContext())) {
			instance = new PrefManager(context);
		}
		return instance;
	}

	/**
	 * The boxed type must match the getter used later: for example, setSamplingMhzEx stores a
	 * Long, which getLong then reads. Any value that is not Boolean, Integer, Long or Float is
	 * cast to String and throws ClassCastException if it is anything else.
	 */
	private void put(String key, Object value) {
		SharedPreferences.Editor e = pref.edit();
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer) e.putInt(key, (Integer) value);
		else if (value instanceof Long) e.putLong(key, (Long) value);
		else if (value instanceof Float) e.putFloat(key, (Float) value);
		else e.putString(key, (String) value);
		e.apply();
	}

	/**
	 * Missing string keys read as an empty string, never null.
	 */
	private String str(String key) { return pref.getString(key, ""); }

	// connection
	public boolean isBTConnected() { return pref.getBoolean("btConnected", false); }
	public void setBTConnected(boolean v) { put("btConnected", v); }
	public String getMacAddress() { return str("macAddress"); }
	/**
	 * Written only after a successful connect; BTService.connect falls back to it when no device
	 * is given.
	 */
	public void setMacAddress(String v) { put("macAddress", v); }
	/** An OTDR address was saved by an earlier connection. */
	public boolean isBluetoothBonded() { return !getMacAddress().isEmpty(); }

	// device
	public String getOtdrHW() { return str("otdrHW"); }
	public void setOtdrHW(String v) { put("otdrHW", v); }
	public void setPlatfSW(String v) { put("platfSW", v); }

	// measurement settings
	public float getDistanceSpanEx() { return pref.getFloat("distanceSpanEx", 0f); }
	public void setDistanceSpanEx(float v) { put("distanceSpanEx", v); }
	public int getPulseWidthEx() { return pref.getInt("pulseWidthEx", -1); }
	public void setPulseWidthEx(int v) { put("pulseWidthEx", v); }
	public int getRealPulseWidth() { return pref.getInt("realPulseWidth", 0); }
	public void setRealPulseWidth(int v) { put("realPulseWidth", v); }
	public int getAverageEx() { return pref.getInt("averageEx", 0); }
	public void setAverageEx(int v) { put("averageEx", v); }
	/**
	 * Defaults to DEFAULT_IOR, so the per-sample distance never divides by a zero index before the
	 * user sets one.
	 */
	public float getIOREx() { return pref.getFloat("IOREx", DEFAULT_IOR); }
	public void setIOREx(float v) { put("IOREx", v); }
	/**
	 * Writes the same key as setIOREx.
	 */
	public void setIOR_usingIOREx(float v) { setIOREx(v); }
	public long getSamplingMhzEx() { return pref.getLong("samplingMhzEx", 0L); }
	public void setSamplingMhzEx(long v) { put("samplingMhzEx", v); }
	public int getReadLenEx() { return pref.getInt("readLenEx", 0); }
	public void setReadLenEx(int v) { put("readLenEx", v); }
	public int getCodeLenEx() { return pref.getInt("codeLenEx", 0); }
	/**
	 * The default is the second entry of the tx_mode_ex string array, so this getter needs the
	 * resources of the stored context.
	 */
	public String getTxModeEx() { return pref.getString("txModeEx", context.getResources().getStringArray(R.array.tx_mode_ex)[1]); }
	/**
	 * Holds the wavelength in nm, unlike waveLength, which holds the protocol index.
	 */
	public int getChooseWaveLength() { return pref.getInt("chooseWaveLength", 1310); }
	public void setChooseWaveLength(int v) { put("chooseWaveLength", v); }
	/** The protocol's wavelength index: 1 1310, 2 1550, 3 1625, 4 1650, 5 850, 6 1300. */
	public int getWaveLength() { return pref.getInt("waveLength", DEFAULT_WAVE_LENGTH); }
	public void setWaveLength(int v) { put("waveLength", v); }
	/**
	 * Maps the index to its nm label; for example, 2 gives "1550", while 0, 7 or a negative value
	 * comes back as its own digits.
	 */
	public String getWavelenString() {
		int wl = getWaveLength();
		return wl > 0 && wl < WAVELENGTHS.length ? WAVELENGTHS[wl] : String.valueOf(wl);
	}
	/**
	 * HR mode doubles the sampling rate in calSamplingMhz and so halves the distance per sample.
	 */
	public boolean getHrMode() { return pref.getBoolean("hrMode", false); }
	public void setHrMode(boolean v) { put("hrMode", v); }
	public int getFastMode() { return pref.getInt("fastMode", DEFAULT_FAST_MODE); }
	public void setFastMode(int v) { put("fastMode", v); }
	public int getDecim() { return pref.getInt("decim", 0); }
	public void setDecim(int v) { put("decim", v); }
	public int getStartPos() { return pref.getInt("startPos", 0); }
	public void setStartPos(int v) { put("startPos", v); }
	public float getLossEventThresholdEx() { return pref.getFloat("lossEventThresholdEx", 0f); }
	public void setLossEventThresholdEx(float v) { put("lossEventThresholdEx", v); }
	public float getReflEventThresholdEx() { return pref.getFloat("reflEventThresholdEx", 0f); }
	public void setReflEventThresholdEx(float v) { put("reflEventThresholdEx", v); }
	public boolean getAutoParamFlag() { return pref.getBoolean("autoParamFlag", false); }
	public void setAutoParamFlag(boolean v) { put("autoParamFlag", v); }
	public boolean getAutoReceiveFlag() { return pref.getBoolean("autoReceiveFlag", false); }
	public void setAutoReceiveFlag(boolean v) { put("autoReceiveFlag", v); }
	public String getAutoKm() { return str("autoKm"); }
	public void setAutoKm(String v) { put("autoKm", v); }
	public int getRealTimeMode() { return pref.getInt("realTimeMode", 0); }
	public void setRealTimeMode(int v) { put("realTimeMode", v); }
	public int getSorSaveMode() { return pref.getInt("sorSaveMode", DEFAULT_SOR_SAVE_MODE); }
	public void setSorSaveMode(int v) { put("sorSaveMode", v); }

	// older setup screen (SettingActivity)
	public float getDistance() { return pref.getFloat("distance", DEFAULT_DISTANCE); }
	public void setDistance(float v) { put("distance", v); }
	public int getPulse() { return pref.getInt("pulse", DEFAULT_PULSE); }
	public void setPulse(int v) { put("pulse", v); }
	public int getEndOfFiber() { return pref.getInt("endOfFiber", DEFAULT_END_OF_FIBER); }
	public void setEndOfFiber(int v) { put("endOfFiber", v); }
	public int getSecond() { return pref.getInt("second", 0); }
	public void setSecond(int v) { put("second", v); }

	// saving
	public boolean getSaveSOR() { return pref.getBoolean("saveSOR", true); }
	public void setSaveSOR(boolean v) { put("saveSOR", v); }
	public boolean getSavePDF() { return pref.getBoolean("savePDF", false); }
	public void setSavePDF(boolean v) { put("savePDF", v); }
	public boolean getSaveXLS() { return pref.getBoolean("saveXLS", false); }
	public void setSaveXLS(boolean v) { put("saveXLS", v); }
	public boolean getPrefixChk() { return pref.getBoolean("prefixChk", false); }
	public void setPrefixChk(boolean v) { put("prefixChk", v); }
	public String getPrefixSOR() { return str("prefixSOR"); }
	public void setPrefixSOR(String v) { put("prefixSOR", v); }
	public String getCoreSOR() { return str("coreSOR"); }
	public void setCoreSOR(String v) { put("coreSOR", v); }
	public String getPrefix() { return str("prefix"); }
	public void setPrefix(String v) { put("prefix", v); }
	public String getSORFileName() { return str("sorFileName"); }
	public void setSORFileName(String v) { put("sorFileName", v); }
	public String getDate() { return str("date"); }
	public void setDate(String v) { put("date", v); }
	public String getTime() { return str("time"); }
	public void setTime(String v) { put("time", v); }
	/**
	 * Stored under its own key, separate from the date and time keys.
	 */
	public void setDateTime(String v) { put("dateTime", v); }

	// chart
	public float getEventClick() { return pref.getFloat("eventClick", 0f); }
	public void setEventClick(float v) { put("eventClick", v); }
}
