package com.alnevex.otdrv3rt.common;

import android.os.Environment;

import java.io.File;

public class Const {
	/** The top a file browser may climb to. */
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator;
	public static final String APP_PATH = ROOT_PATH + "GCIotdr" + File.separator;
	/** SOR files; ends with a separator, as saveToFile joins names straight onto it. */
	public static final String BASIC_PATH = APP_PATH + "sor" + File.separator;
	public static final String BASIC_PATH_PDF = APP_PATH + "pdf" + File.separator;
	public static final String BASIC_PATH_XLS = APP_PATH + "excel" + File.separator;
}
