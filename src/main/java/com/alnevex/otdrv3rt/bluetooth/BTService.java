/*
 * Keeps one RFCOMM link to the OTDR open for the bound screens. connect opens the socket on a
 * worker thread, and that thread then stays in read, pushing each chunk into packetManager and
 * handing every complete frame to dispatch. Commands from the app and acks built by packetManager
 * both go out through the synchronized sendData. The socket field doubles as the connection flag:
 * close clears it before closing the socket, which lets read tell a disconnect by the app (state
 * 3) from a lost link (state 2).
 */
package com.alnevex.otdrv3rt.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.alnevex.otdrv3rt.common.LogUtil;
import com.alnevex.otdrv3rt.parser.PacketManager;
import com.alnevex.otdrv3rt.preference.PrefManager;
import com.alnevex.otdrv3rt.view.measurement.SetParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The link to the OTDR: an RFCOMM socket on the Serial Port Profile. A reader thread splits what
 * arrives into frames; data frames are acked and assembled by packetManager, answers to the app's
 * commands go to parsorAckRsv. Connection changes are broadcast to the screens.
 */
public class BTService extends Service {
	private static final String TAG = "BTService";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static final String ACTION_CONNECTED = "kr.co.freesoft.BLUETOOTH_CONNECTED";
	public static final String ACTION_CONNECT_FAIL = "kr.co.freesoft.BLUETOOTH_CONNECT_FAIL";
	public static final String ACTION_DISCONNECT = "kr.co.freesoft.BLUETOOTH_DISCONNECT";

	/**
	 * The methods may be called on the connect or reader thread rather than the UI thread.
	 */
	public interface BTServiceCallback {
		/** 1 connected, 2 the link was lost, 3 disconnected by the app. */
		void onConnectState(int state);
		void onReceivePacketCount(int receiveCnt);
		void onSaveCompleted(String fileName);
		void onDiagnostic(ArrayList<Byte> data);
		void onNack();
	}

	public class MainBinder extends Binder {
		public BTService getService() {
			return BTService.this;
		}
	}

	private final IBinder binder = new MainBinder();
	private BTServiceCallback callback;
	/**
	 * Volatile because the connect and reader threads set and compare it while disconnect and
	 * sendData read it from the caller's thread; null means not connected.
	 */
	private volatile BluetoothSocket socket;
	private OutputStream out;
	/**
	 * Counts the measurement frames received since the last sendSettingData and is reported
	 * through onReceivePacketCount.
	 */
	private int packetCount;
	private PrefManager pref;

	public PacketManager packetManager;

	@Override
	public void onCreate() {
		super.onCreate();
		pref = PrefManager.getInstance(this);
		// The packetManager events are passed to whatever callback is set at that moment, and acks
		// go straight back out on the socket.
		packetManager = new PacketManager(this, new PacketManager.PacketCallback() {
			@Override
			public void onMakeAckData(byte[] rspPacket) {
				sendData(rspPacket);
			}

			@Override
			public void onSaveCompleted(String saveFileName) {
				if (callback != null) callback.onSaveCompleted(saveFileName);
			}

			@Override
			public void onNack() {
				if (callback != null) callback.onNack();
			}

			@Override
			public void onDiagnostic(ArrayList<Byte> data) {
				if (callback != null) callback.onDiagnostic(data);
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void setBTServiceCallback(BTServiceCallback callback) {
		this.callback = callback;
	}

	public boolean bluetoothEnable() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	/** Connects on a thread of its own; a null device means the address saved by the last connection. */
	public void connect(final BluetoothDevice device) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				BluetoothDevice target = device;
				try {
					// With no device given, the saved MAC address is used; an empty or malformed
					// address makes getRemoteDevice throw, which the RuntimeException branch
					// reports as a failed connection.
					if (target == null) target = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(pref.getMacAddress());
					BluetoothSocket s = target.createRfcommSocketToServiceRecord(SPP_UUID);
					s.connect();
					// out is assigned before the volatile socket, so sendData never sees the new
					// socket without its stream.
					out = s.getOutputStream();
					socket = s;
				} catch (IOException | RuntimeException e) {
					LogUtil.e(TAG, "connect failed: " + e);
					sendBroadcast(new Intent(ACTION_CONNECT_FAIL));
					if (callback != null) callback.onConnectState(2);
					return;
				}
				// The address is saved only after a successful connect, so the next connect with a
				// null device reuses the last working OTDR.
				pref.setMacAddress(target.getAddress());
				pref.setBTConnected(true);
				sendBroadcast(new Intent(ACTION_CONNECTED));
				if (callback != null) callback.onConnectState(1);
				// From here the connect thread becomes the reader and stays in read until the
				// stream ends or fails.
				read(socket);
			}
		}).start();
	}

	/**
	 * Loops until read returns -1 or throws; each chunk is copied at its exact length n so stale
	 * bytes from the reused 1024-byte buffer are never pushed.
	 */
	private void read(BluetoothSocket s) {
		byte[] buf = new byte[1024];
		try {
			InputStream in = s.getInputStream();
			for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
				byte[] chunk = new byte[n];
				System.arraycopy(buf, 0, chunk, 0, n);
				// Escapes are removed after each push and before frames are cut, then every
				// complete frame available is dispatched.
				packetManager.push(chunk);
				packetManager.deleteSpecialCharacter();
				while (packetManager.getOneFrame()) dispatch();
			}
		} catch (IOException e) {
			LogUtil.e(TAG, "read: " + e);
		}
		// socket still equals s only when the link dropped by itself; after disconnect or a newer
		// connect the field no longer matches, so nothing is closed or reported twice.
		if (socket == s) {
			close();
			if (callback != null) callback.onConnectState(2);
		}
	}

	/**
	 * Frames the OTDR sends unasked (ACK_TO_APP) are acked and stored by packetManager; any other
	 * frame is an answer to an app command. Diagnostic and auto-parameter replies do not advance
	 * the packet count.
	 */
	private void dispatch() {
		int ack = packetManager.frameParsor.ack;
		if (ack == PacketManager.ACK_TO_APP) {
			int cmd = packetManager.frameParsor.cmd & 0xFF;
			packetManager.ackAndReceivePacket(cmd);
			if (cmd != PacketManager.CMD_DIAGNOSTIC_RSP && cmd != PacketManager.CMD_AUTO_PARAM_RSP && callback != null) {
				callback.onReceivePacketCount(++packetCount);
			}
		} else {
			packetManager.parsorAckRsv();
		}
	}

	/**
	 * Does nothing when not connected. Because close clears socket first, the reader's own check
	 * then skips its state-2 report.
	 */
	public void disconnect() {
		if (socket != null) {
			close();
			if (callback != null) callback.onConnectState(3);
		}
	}

	/**
	 * The caller must make sure socket is non-null. Clears the saved connected flag and broadcasts
	 * ACTION_DISCONNECT.
	 */
	private void close() {
		BluetoothSocket s = socket;
		socket = null;
		try {
			s.close();
		} catch (IOException e) {
			LogUtil.e(TAG, "close: " + e);
		}
		pref.setBTConnected(false);
		sendBroadcast(new Intent(ACTION_DISCONNECT));
	}

	/**
	 * Synchronized so acks from the reader thread and commands from the UI never interleave on the
	 * stream; nothing is sent while disconnected, and write errors are only logged.
	 */
	public synchronized void sendData(byte[] data) {
		if (socket == null) return;
		try {
			out.write(data);
			out.flush();
		} catch (IOException e) {
			LogUtil.e(TAG, "send: " + e);
		}
	}

	/** Frames a command; without settings (diagnostics, cancel) its data are zero. */
	public void sendSettingData(SetParams setParams, int cmd) {
		byte[] data = setParams == null ? new byte[36] : setParams.getBytes();
		// Reset so the count reported for the answer to this command starts again at 1.
		packetCount = 0;
		sendData(packetManager.sendDataToPacket(data, cmd));
	}
}
