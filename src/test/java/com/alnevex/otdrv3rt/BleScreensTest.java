/*
 * Robolectric tests for the BLE main screen, the older setting screen and the dialog activity. The
 * Bluetooth radio is played through the shadows: advertise waits for the app to start an LE scan
 * and reports the device to every scan callback, and link waits for a GATT to be opened and then
 * changes its connection state. Tests therefore follow the app's order: launch, then advertise,
 * then link. Startup searches for the saved MAC address, so tests store one in PrefManager before
 * launch when they need an automatic connect.
 */
package com.alnevex.otdrv3rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevex.otdrv3rt.preference.PrefManager;
import com.alnevex.otdrv3rt.view.BLE.DeviceScanActivity;
import com.alnevex.otdrv3rt.view.OtdrMainActivityBle;
import com.alnevex.otdrv3rt.view.analysis.AnalysisActivity;
import com.alnevex.otdrv3rt.view.common.DialogActivity;
import com.alnevex.otdrv3rt.view.measurement.MeasureActivity;
import com.alnevex.otdrv3rt.view.setting.SettingActivity;
import com.alnevex.otdrv3rt.view.setting.SettingActivityEx;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import otdr.OtdrStandIn;

/** The BLE main screen over the vendor's LE service, the older setup screen and the dialog activity. */
public class BleScreensTest extends HostedTest {
	private BluetoothDevice device;
	private OtdrMainActivityBle main;

	@Before
	public void setUp() {
		// The device the inherited otdr field provides; the saved address used below is its
		// address.
		device = otdr.device;
	}

	private void launch() {
		main = Robolectric.buildActivity(OtdrMainActivityBle.class).setup().get();
		Host.idle();
	}

	private String status() {
		return ((TextView) main.findViewById(R.id.textConnectStatus)).getText().toString();
	}

	/** The host's radio: the OTDR answers an LE scan. */
	private void advertise() {
		// The app's scan starts asynchronously, so this waits until at least one LE callback is
		// registered, then reports the device with a strong signal and an empty scan record.
		Host.idleUntil(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			scan.onLeScan(device, -50, new byte[0]);
		}
	}

	/** The host's radio: the GATT link comes up or goes down. */
	private void link(int state) {
		// Waits for the app to call connectGatt on the device; GATT_SUCCESS with the given state
		// then reaches its callback, and idling lets the screen update.
		Host.idleUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, state);
		Host.idle();
	}

	@Test
	public void connectPicksAnLeDeviceRetriesALostLinkAndDisconnects() {
		launch();
		// With no saved address the startup search fails; String.valueOf turns a missing alert
		// into the text null, so the wait keeps polling instead of throwing.
		Host.idleUntil(() -> String.valueOf(MainScreenTest.latestAlertMessage()).startsWith("Registered OTDR is not found"));
		main.findViewById(R.id.btnConnect).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(DeviceScanActivity.class.getName(), pick.getComponent().getClassName());
		// The picker is built from the very intent the main screen started, so its result can be
		// routed back with receiveResult.
		DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class, pick).setup().get();
		advertise();
		Host.idle();
		ListView list = scan.findViewById(R.id.deviceList);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(scan).getResultIntent());

		link(BluetoothProfile.STATE_CONNECTED);
		assertEquals("connected", status());
		// A successful connect saves the device address for later startups.
		assertEquals(OtdrStandIn.ADDRESS, PrefManager.getInstance(app).getMacAddress());

		// Each lost link triggers a retry, and the status shows the retry number followed by the
		// ble_remain text, from 1 up to 5; the sixth loss gives up and shows disconnected.
		for (int retry = 1; retry <= 5; retry++) {
			link(BluetoothProfile.STATE_DISCONNECTED);
			assertEquals(retry + main.getString(R.string.ble_remain), status());
		}
		link(BluetoothProfile.STATE_DISCONNECTED);
		assertEquals("disconnected", status());

		// A later connected event still brings the link up, and pressing Connect while connected
		// disconnects.
		link(BluetoothProfile.STATE_CONNECTED);
		assertEquals("connected", status());
		main.findViewById(R.id.btnConnect).performClick();
		assertEquals("disconnected", status());
	}

	@Test
	public void atStartItFindsTheSavedOtdrAndConnects() {
		PrefManager.getInstance(app).setMacAddress(OtdrStandIn.ADDRESS);
		launch();
		advertise();
		link(BluetoothProfile.STATE_CONNECTED);
		assertEquals("connected", status());
	}

	@Test
	public void cancellingTheStartupConnectWhileItWaitsLeavesItDisconnected() {
		PrefManager.getInstance(app).setMacAddress(OtdrStandIn.ADDRESS);
		launch();
		advertise();
		Host.idleUntil(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
		// The connecting dialog is cancelled after the GATT was opened, so a later connected event
		// must not show connected.
		ShadowDialog.getLatestDialog().cancel();
		Host.idle();
		link(BluetoothProfile.STATE_CONNECTED);
		assertEquals("disconnected", status());
	}

	@Test
	public void cancellingTheStartupConnectWhileItScansConnectsNothing() {
		PrefManager.getInstance(app).setMacAddress(OtdrStandIn.ADDRESS);
		launch();
		// Cancelled before any advertisement, so finding the device must not lead to a GATT.
		ShadowDialog.getLatestDialog().cancel();
		Host.idle();
		advertise();
		// Read through reflection so the test can wait for the background connect task to finish
		// before checking that no GATT exists.
		AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(main, "asyncConnectingDlgtask");
		Host.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
		assertEquals("disconnected", status());
	}

	@Test
	public void theButtonsOpenTheirScreensAndBackAsks() {
		launch();
		// Drops activities started during launch, so each next started activity belongs to the
		// button just pressed.
		shadowOf(main).clearNextStartedActivities();
		Object[][] buttons = {{R.id.btnMeasure, MeasureActivity.class}, {R.id.btnStatus, AnalysisActivity.class},
				{R.id.btnSetup, SettingActivity.class}};
		for (Object[] b : buttons) {
			main.findViewById((Integer) b[0]).performClick();
			assertEquals(((Class<?>) b[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// a real long press: held past the timeout, then released; only the long press acts
		View setup = main.findViewById(R.id.btnSetup);
		setup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Advances the main looper past the long-press timeout while the button is held.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		setup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		Host.idle();
		assertEquals(SettingActivityEx.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The release after the long press starts nothing more, so the plain click's
		// SettingActivity is not opened.
		assertNull(shadowOf(main).getNextStartedActivity());

		// Back shows a finish confirmation, and confirming it finishes the main screen.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.dialog_msg_finish), ((TextView) ask.findViewById(R.id.dialog_message)).getText().toString());
		ask.findViewById(R.id.btnConfirm).performClick();
		assertTrue(main.isFinishing());
	}

	private static String label(SettingActivity setup, int id) {
		return ((TextView) setup.findViewById(id)).getText().toString();
	}

	@Test
	public void olderSetupPicksChecksAndSavesValuesShowsThemAgainAndResets() {
		SettingActivity setup = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The distance chosen here stays in the screen through the refused confirm and is saved
		// with the later one, as the check for 20 below shows.
		Host.choose(setup, R.id.btnDistanceSpan, "20 Km", null);
		Host.choose(setup, R.id.btnIOR, "Input", "2.5");
		setup.findViewById(R.id.btnConfirm).performClick();
		// An IOR above 2.0 is refused with the range message.
		assertEquals("Out of Range.(1.0f ~ 2.0f)", ShadowToast.getTextOfLatestToast());
		PrefManager pref = PrefManager.getInstance(app);
		assertEquals("a refused screen stores nothing", PrefManager.DEFAULT_DISTANCE, pref.getDistance(), 0);

		((TextView) setup.findViewById(R.id.editLoss)).setText("x");
		// A non-numeric loss is refused with a different message; the field is then restored for
		// the valid save.
		setup.findViewById(R.id.btnConfirm).performClick();
		assertEquals("Please check the input value.", ShadowToast.getTextOfLatestToast());
		((TextView) setup.findViewById(R.id.editLoss)).setText("0.3");

		Host.choose(setup, R.id.btnIOR, "Input", "1.47");
		Host.choose(setup, R.id.btnFiber, "7", null);
		Host.choose(setup, R.id.btnPulseWidth, "100", null);
		Host.choose(setup, R.id.btnWaveLength, "MM1300nm", null);
		setup.findViewById(R.id.btnConfirm).performClick();
		assertEquals(1.47f, pref.getIOREx(), 0);
		assertEquals(20f, pref.getDistance(), 0);
		assertEquals(7, pref.getEndOfFiber());
		assertEquals(100, pref.getPulse());
		// The MM1300nm choice is stored as wavelength 3.
		assertEquals(3, pref.getWaveLength());
		Dialog saved = ShadowDialog.getLatestDialog();
		assertEquals(setup.getString(R.string.dialog_msg_save_completed), ((TextView) saved.findViewById(R.id.dialog_message)).getText().toString());
		saved.findViewById(R.id.btnConfirm).performClick();
		assertTrue(setup.isFinishing());

		// A fresh screen shows the stored values, and Init puts back the default labels.
		setup = Robolectric.buildActivity(SettingActivity.class).setup().get();
		int[] fields = {R.id.btnFiber, R.id.btnDistanceSpan, R.id.btnPulseWidth, R.id.btnIOR, R.id.btnWaveLength};
		String[] shown = {"7", "20.0 Km", "100", "1.47", "MM1300nm"};
		String[] defaults = {"5", "10.0 Km", "Auto", "1.4827", "SM1310nm"};
		for (int i = 0; i < fields.length; i++) assertEquals(shown[i], label(setup, fields[i]));
		setup.findViewById(R.id.btnInit).performClick();
		for (int i = 0; i < fields.length; i++) assertEquals(defaults[i], label(setup, fields[i]));
	}

	@Test
	public void theDialogActivityAsksAndFinishesUnseen() {
		Intent on = new Intent(app, DialogActivity.class).putExtra(DialogActivity.EXTRA_KEY_DIALOG_NO, 1);
		DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, on).setup().get();
		// The dialog activity hides its own layout and only forwards the system request.
		assertEquals(View.GONE, dialog.findViewById(R.id.rootLayout).getVisibility());
		Intent ask = shadowOf(dialog).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(dialog).receiveResult(ask, Activity.RESULT_OK, null);
		// After an OK answer, the last broadcast is the completion action and the activity
		// finishes.
		assertEquals("kr.co.freesoft.BLUETOOTH_DIALOG_COMPLETED", shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
		assertTrue(dialog.isFinishing());

		Intent visible = new Intent(app, DialogActivity.class).putExtra(DialogActivity.EXTRA_KEY_DIALOG_NO, 2);
		dialog = Robolectric.buildActivity(DialogActivity.class, visible).setup().get();
		ask = shadowOf(dialog).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, ask.getAction());
		shadowOf(dialog).receiveResult(ask, Activity.RESULT_OK, null);
		assertTrue(dialog.isFinishing());

		// The network-error number shows an app dialog instead of a system request, and its
		// confirm finishes the activity.
		Intent error = new Intent(app, DialogActivity.class).putExtra(DialogActivity.EXTRA_KEY_DIALOG_NO, DialogActivity.DIALOG_NETWORK_ERROR);
		dialog = Robolectric.buildActivity(DialogActivity.class, error).setup().get();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertEquals(dialog.getString(R.string.network_error), ((TextView) shown.findViewById(R.id.dialog_message)).getText().toString());
		shown.findViewById(R.id.btnConfirm).performClick();
		assertTrue(dialog.isFinishing());
	}
}
