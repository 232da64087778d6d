/*
 * Parses a SOR file by constructing Sor on its own thread, then hands the result to the callback,
 * or calls onError if parsing throws.
 */
package com.alnevex.otdrv3rt.parser;

import android.content.Context;

import com.alnevex.otdrv3rt.common.LogUtil;
import com.alnevex.otdrv3rt.sor.Sor;

/** Reads a SOR file off the UI thread; the callback runs on this thread. */
public class OpenSorFileThread extends Thread {
	public interface OpenSorCallback {
		void onError();
		void onCompleted(boolean isCompleted, Sor sor);
	}

	private final String path;
	private final OpenSorCallback callback;

	public OpenSorFileThread(Context context, String path, OpenSorCallback callback) {
		this.path = path;
		this.callback = callback;
	}

	@Override
	public void run() {
		Sor sor;
		try {
			// Any exception from the Sor constructor, checked or runtime, ends in onError, so
			// onCompleted only receives a fully built Sor.
			sor = new Sor(path);
		} catch (Exception e) {
			LogUtil.e("OpenSorFileThread", e.toString());
			callback.onError();
			return;
		}
		callback.onCompleted(true, sor);
	}
}
