/*
 * Drives OtdrMainActivity against the paired OTDR through the link service the host binds. launch
 * builds the activity and idles the looper; pickOtdr clicks Connect, builds
 * DeviceDiscoveryActivity from the intent the main screen started for result, taps the first
 * device and feeds that result back with receiveResult, since a started activity runs only when
 * the test builds it. The link state is read from the status text and from
 * PrefManager.isBTConnected, and alerts through latestAlertMessage. Tests cover connect and
 * disconnect, a device that stays silent, reconnecting to a saved address, Bluetooth off, the
 * button guards and the back-key exit dialog.
 */
package com.alnevex.otdrv3rt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevex.otdrv3rt.preference.PrefManager;
import com.alnevex.otdrv3rt.view.BTClassic.DeviceDiscoveryActivity;
import com.alnevex.otdrv3rt.view.OtdrMainActivity;
import com.alnevex.otdrv3rt.view.analysis.AnalysisActivity;
import com.alnevex.otdrv3rt.view.setting.SettingActivityEx;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import otdr.OtdrStandIn;

/** The main screen and the link to the OTDR stand-in through BTService. */
public class MainScreenTest extends HostedTest {
	private ActivityController<OtdrMainActivity> controller;
	private OtdrMainActivity main;

	private void launch() {
		controller = Robolectric.buildActivity(OtdrMainActivity.class).setup();
		main = controller.get();
		Host.idle();
	}

	private String status() {
		return ((TextView) main.findViewById(R.id.textConnectStatus)).getText().toString();
	}

	/** Connect opens the device list; the OTDR picked there is handed back to the main screen. */
	private void pickOtdr() {
		main.findViewById(R.id.btnConnect).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(DeviceDiscoveryActivity.class.getName(), pick.getComponent().getClassName());
		DeviceDiscoveryActivity list = Robolectric.buildActivity(DeviceDiscoveryActivity.class, pick).setup().get();
		ListView devices = list.findViewById(R.id.deviceList);
		shadowOf(devices).populateItems();
		// The first row must name the paired OTDR.
		assertTrue(((TextView) devices.getChildAt(0)).getText().toString().contains(OtdrStandIn.NAME));
		shadowOf(devices).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
	}

	static String latestAlertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null when no alert has been shown; the message is a CharSequence, hence
		// String.valueOf.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void connectPicksTheOtdrAndConnectAgainDisconnects() {
		launch();
		assertEquals("disconnected", status());
		pickOtdr();
		// The link comes up off the main thread, so the test waits for the status text.
		Host.idleUntil(() -> status().equals("connected"));
		// The picked device's address is stored as the saved MAC address.
		assertEquals(OtdrStandIn.ADDRESS, PrefManager.getInstance(main).getMacAddress());

		// Connect while connected disconnects.
		main.findViewById(R.id.btnConnect).performClick();
		Host.idleUntil(() -> !PrefManager.getInstance(main).isBTConnected());
		assertEquals("disconnected", status());
	}

	@Test
	public void closedBeforeTheLinkServiceAnswersItStillUnbinds() {
		// Destroyed without idling, before the service connection is delivered; the activity must
		// still record one unbound connection.
		Robolectric.buildActivity(OtdrMainActivity.class).create().start().destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void anOtdrThatDoesNotAnswerGivesTheFailureAlert() throws Exception {
		// silence stops the OTDR answering, so the connection attempt fails with the con_failed
		// alert.
		otdr.silence();
		launch();
		pickOtdr();
		Host.idleUntil(() -> main.getString(R.string.con_failed).equals(latestAlertMessage()));
		assertEquals("disconnected", status());
	}

	@Test
	public void atStartItReconnectsToTheSavedOtdr() {
		// The saved address is written before launch; the screen must connect without a pick.
		new PrefManager(app).setMacAddress(OtdrStandIn.ADDRESS);
		launch();
		Host.idleUntil(() -> status().equals("connected"));
	}

	@Test
	public void atStartWithBluetoothOffItAsksToTurnItOn() {
		// With the adapter off, launch asks for ACTION_REQUEST_ENABLE.
		BluetoothAdapter.getDefaultAdapter().disable();
		launch();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void measureNeedsTheLinkStatusAndSetupOpenTheirScreensBackAsks() {
		launch();
		// Clears what launch started, so the null check sees only what Measure does.
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.btnMeasure).performClick();
		// Without a link, Measure shows ble_alert and opens nothing.
		assertEquals(main.getString(R.string.ble_alert), latestAlertMessage());
		assertNull(shadowOf(main).getNextStartedActivity());

		main.findViewById(R.id.btnStatus).performClick();
		assertEquals(AnalysisActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.btnSetup).performClick();
		assertEquals(SettingActivityEx.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Back is handled but does not finish the screen; it opens the exit dialog, and only its
		// confirm button finishes.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(main.isFinishing());
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.dialog_msg_finish), ((TextView) ask.findViewById(R.id.dialog_message)).getText().toString());
		ask.findViewById(R.id.btnConfirm).performClick();
		assertTrue(main.isFinishing());
	}
}
