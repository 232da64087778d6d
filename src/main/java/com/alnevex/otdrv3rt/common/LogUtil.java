/*
 * Static logging helpers: e and w reach Android Log only while CommonGlobal.LOG_E_MODE is true, d
 * has an empty body, and sysout prints to standard output at levels 2 to 6, as chosen by
 * logModeSetting.
 */
package com.alnevex.otdrv3rt.common;

import android.util.Log;

public class LogUtil {

	public static final int LOG_DISABLE = 0;
	public static int LOG_MODE = 3;

	public static void d(String tag, String msg) {
	}

	public static void e(String tag, String msg) {
		if (CommonGlobal.LOG_E_MODE) Log.e(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (CommonGlobal.LOG_E_MODE) Log.w(tag, msg);
	}

	// Manual Logging
	public static void sysout(String print) {
		switch (logModeSetting(CommonGlobal.log_mode)) {
		case 0:/* None */
			break;

		case 1:
			break;

		case 2:/* Info */
			System.out.println(print);
			break;

		case 3:/* Debug */
			System.out.println(print);
			break;

		case 4:/* Verbose */
			System.out.println(print);
			break;

		case 5:/* Develop */
			System.out.println(print);
			break;

		case 6:/* D@V */
			System.out.println(print);
			break;

		default:
			break;
		}
	}

	/**
	 * True forces level 0, which silences sysout; false returns LOG_MODE, 3 unless changed, which
	 * prints.
	 */
	public static int logModeSetting(boolean mode) {
		if (mode == true)
			return 0;
		else
			return LOG_MODE;

	}

}
