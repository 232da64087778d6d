package com.alnevex.otdrv3rt.common;

public class CommonGlobal {
	/** LogUtil.e and LogUtil.w write to the log only while this is true. */
	public static boolean LOG_E_MODE = true;
	/** True silences LogUtil.sysout (see LogUtil.logModeSetting). */
	public static boolean log_mode = true;
}
