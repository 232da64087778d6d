package com.alnevex.otdrv3rt;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevex.otdrv3rt.bluetooth.BTService;
import com.alnevex.otdrv3rt.common.Const;
import com.alnevex.otdrv3rt.preference.PrefManager;
import com.alnevex.otdrv3rt.view.common.InputBoxPopup;
import com.alnevex.otdrv3rt.view.common.ListViewPopup;
import com.chipsen.bleservice.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import otdr.OtdrStandIn;

/** The host's part that Android would do: services made bindable, the radio on, the OTDR paired. */
public class Host {
	/** The app's link service, as every screen binds it. */
	public static BTService service;

	public static OtdrStandIn prepare(Application app) {
		delete(new File(Const.APP_PATH)); // the app's folders outlive a test
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.ACCESS_FINE_LOCATION);
		service = Robolectric.setupService(BTService.class);
		bind(app, BTService.class, service.onBind(null));
		bind(app, BluetoothLeService.class, Robolectric.setupService(BluetoothLeService.class).onBind(null));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		try {
			return new OtdrStandIn(adapter);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void bind(Application app, Class<?> service, android.os.IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
	}

	/** Connects the link service to the OTDR, as the main screen does after a pick. */
	public static void connect(OtdrStandIn otdr) {
		service.connect(otdr.device);
		idleUntil(() -> PrefManager.getInstance(service).isBTConnected());
	}

	/** Picks a row in the ListViewPopup a settings field opens (typing into the Input row's box), and hands the choice back. */
	public static void choose(Activity screen, int field, String row, String typed) {
		screen.findViewById(field).performClick();
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		ListViewPopup popup = Robolectric.buildActivity(ListViewPopup.class, request).setup().get();
		ListView list = popup.findViewById(R.id.dialoglist);
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			View item = list.getChildAt(i);
			if (((TextView) item.findViewById(R.id.locationtextview)).getText().toString().equals(row)) item.performClick();
		}
		if (typed != null) {
			Intent ask = shadowOf(popup).getNextStartedActivityForResult().intent;
			InputBoxPopup box = Robolectric.buildActivity(InputBoxPopup.class, ask).setup().get();
			((EditText) box.findViewById(R.id.inputEdit)).setText(typed);
			box.findViewById(R.id.btnConfirm).performClick();
			shadowOf(popup).receiveResult(ask, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());
		}
		popup.findViewById(R.id.btnConfirm).performClick();
		shadowOf(screen).receiveResult(request, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
	}

	/** Ends the test's link: the app's socket closed, the stand-in stopped. */
	public static void release(OtdrStandIn otdr) {
		if (service != null) service.disconnect();
		otdr.close();
		service = null;
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) delete(child);
		file.delete();
	}

	/** Runs the main looper until nothing is left, so posted work and broadcasts are done. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background threads need time), at most 20 s. */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // delayed posts come due too
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}
}
