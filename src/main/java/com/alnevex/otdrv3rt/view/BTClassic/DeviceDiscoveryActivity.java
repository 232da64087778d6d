/*
 * Fills one list first with the adapter's bonded devices, then with those reported by discovery
 * broadcasts, and returns the tapped device as an OK result. The found receiver and discovery
 * start in onCreate and are undone in onDestroy. Every row goes through addDevice, which keeps the
 * devices list and the adapter rows aligned by position.
 */
package com.alnevex.otdrv3rt.view.BTClassic;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alnevex.otdrv3rt.R;

import java.util.ArrayList;

/**
 * Lists the bonded classic Bluetooth devices and those discovered nearby; a tap returns the device
 * (BluetoothDevice.EXTRA_DEVICE) and its address (DEVICE_ADDRESS).
 */
public class DeviceDiscoveryActivity extends Activity {
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

	private BluetoothAdapter bluetoothAdapter;
	private final ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> listAdapter;

	private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The device extra may be absent, which addDevice skips.
			addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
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
				BluetoothDevice device = devices.get(position);
				// Cancelled here as well as in onDestroy, so discovery stops as soon as a device
				// is picked.
				bluetoothAdapter.cancelDiscovery();
				Intent result = new Intent();
				result.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
				result.putExtra(EXTRAS_DEVICE_ADDRESS, device.getAddress());
				setResult(RESULT_OK, result);
				finish();
			}
		});

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) addDevice(device);
		// Registered before discovery starts so no found broadcast is missed.
		registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		bluetoothAdapter.startDiscovery();
	}

	private void addDevice(BluetoothDevice device) {
		// A null device adds no row, nor does one already listed, such as a bonded device that
		// discovery also reports.
		if (device == null || devices.contains(device)) return;
		devices.add(device);
		listAdapter.add(device.getName() + "\n" + device.getAddress());
	}

	@Override
	protected void onDestroy() {
		bluetoothAdapter.cancelDiscovery();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(foundReceiver);
		super.onDestroy();
	}
}
