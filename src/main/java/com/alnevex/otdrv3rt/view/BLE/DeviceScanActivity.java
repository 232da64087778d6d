/*
 * Shows each Bluetooth LE device found while the screen is open and returns the tapped one as an
 * OK result. Scanning starts in onCreate and stops in onDestroy. The devices list and the
 * adapter's rows grow together, so a row position is also the index of its device.
 */
package com.alnevex.otdrv3rt.view.BLE;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alnevex.otdrv3rt.R;

import java.util.ArrayList;

/** Scans for Bluetooth LE devices; a tap returns the name (DEVICE_NAME) and address (DEVICE_ADDRESS). */
public class DeviceScanActivity extends Activity {
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	private BluetoothAdapter bluetoothAdapter;
	private final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> listAdapter;

	/**
	 * Results are posted to the UI thread before touching the list and adapter; a device already
	 * listed is ignored, so repeated advertisements add one row.
	 */
	private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (devices.contains(device)) return;
					devices.add(device);
					listAdapter.add(device.getName() + "\n" + device.getAddress());
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.deviceList);
		list.setAdapter(listAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Valid because rows and devices are appended in the same order and never removed.
				BluetoothDevice device = devices.get(position);
				Intent result = new Intent();
				result.putExtra(EXTRAS_DEVICE_NAME, device.getName());
				result.putExtra(EXTRAS_DEVICE_ADDRESS, device.getAddress());
				setResult(RESULT_OK, result);
				finish();
			}
		});
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothAdapter.startLeScan(scanCallback);
	}

	@Override
	protected void onDestroy() {
		// Stopped with the same callback object that started the scan.
		bluetoothAdapter.stopLeScan(scanCallback);
		super.onDestroy();
	}
}
