/*
 * Runs the main screen of an OTDR app: it keeps a BLE link to the measuring device and opens the
 * measure, analysis and settings screens from its buttons. onCreate binds to BluetoothLeService,
 * registers a receiver for GATT connected, disconnected and services-discovered broadcasts, and
 * starts ConnectingDlgTask, which scans for the MAC address saved in preferences and connects to
 * it. The receiver, the connect button, the device-pick result and the background task all read
 * and write the same connection fields. batchAfterFinishToConnect resets the retry state and
 * closes the connecting dialog. Each successful connect saves the address, so the next launch can
 * reconnect to it.
 */
package com.alnevex.otdrv3rt.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.chipsen.bleservice.BluetoothLeService;
import com.alnevex.otdrv3rt.R;
import com.alnevex.otdrv3rt.preference.PrefManager;
import com.alnevex.otdrv3rt.view.BLE.DeviceScanActivity;
import com.alnevex.otdrv3rt.view.analysis.AnalysisActivity;
import com.alnevex.otdrv3rt.view.common.CustomDialog;
import com.alnevex.otdrv3rt.view.measurement.MeasureActivity;
import com.alnevex.otdrv3rt.view.setting.SettingActivity;
import com.alnevex.otdrv3rt.view.setting.SettingActivityEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OtdrMainActivityBle extends Activity implements View.OnClickListener, View.OnLongClickListener {
	private static final String TAG = "OtdrMainActivityBle";
	private Context context;
	private Button btnMeasure, btnConnect, btnStatus, btnSetup;
	private TextView textConnectStatus;
	/**
	 * Set true only by a GATT connected broadcast while an address is wanted; ConnectingDlgTask
	 * also reads it from its background thread.
	 */
	private boolean isConnected = false;
	private ConnectingDlgTask asyncConnectingDlgtask;
	
	
	/**
	 * One dialog is shared by the manual connect path and ConnectingDlgTask; each sets its content
	 * view before showing it.
	 */
	private Dialog mConnectDlg;
	/**
	 * Request code for DeviceScanActivity, whose result must carry the two extras below.
	 */
	static final int PICK_DEVICE_REQUEST = 0;
	public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
	public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
	private BluetoothLeService mBluetoothLeService = null;
	private Intent gattServiceIntent = null;
	public String mDeviceName;
	/**
	 * Non-null means a connection is wanted. Setting it to null makes the receiver ignore
	 * connected broadcasts and skip reconnect retries.
	 */
	private String mDeviceAddress;

	private static final int DIALOG_FINISH = 1;
	/**
	 * Counts connect attempts during one connecting phase and is shown in the status text;
	 * batchAfterFinishToConnect sets it back to 0.
	 */
	private int mBleConnectRetry = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_otdr_main);

		mConnectDlg = new Dialog(context, R.style.ConnectDialog);

		btnMeasure = (Button) findViewById(R.id.btnMeasure);
		btnMeasure.setOnClickListener(this);

		btnConnect = (Button) findViewById(R.id.btnConnect);
		btnConnect.setOnClickListener(this);

		btnStatus = (Button) findViewById(R.id.btnStatus);
		btnStatus.setOnClickListener(this);

		btnSetup = (Button) findViewById(R.id.btnSetup);
		btnSetup.setOnClickListener(this);
		btnSetup.setOnLongClickListener(this);

		textConnectStatus = (TextView) findViewById(R.id.textConnectStatus);
		// No link exists at startup, so the stored connected flag is cleared.
		PrefManager.getInstance(context).setBTConnected(false);

		//BLE서비스 초기화
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// mBluetoothLeService stays null until onServiceConnected runs, which is why
		// onActivityResult checks it for null.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

		//저장된 주소가 있으면 자동 연결 시도
		checkBleConnectAndTryConnect();
	}

	//Service 객체와 Activity 간에 Service Connection 객체가 필요합니다.위와 같이 객체를 생성합니다.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			Log.d(TAG, "onServiceConnected Service Connected");
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// If the service cannot initialize, the activity closes. Otherwise any address picked
			// before binding finished is connected now.
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize BluetoothLEService");
				finish();
			}
			//모든 미리 구성된 것들이 써비스를 시작하면, 장치에 연결할 수 있습니다.
			if(mDeviceAddress != null)
				mBluetoothLeService.connect(mDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
			isConnected = false;
		}
	};

	/**
	 * True while a connect attempt is pending. The connect button uses it to choose between
	 * aborting and scanning, and onResume uses it to show the retry count.
	 */
	private boolean mBleConnectWait_flag = false;
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG, "Dbg_Navig14");
			String action = intent.getAction();
			Log.e(TAG, "Dbg_Navig_mGattUpdateReceiver:" + action);

			//BLE연결시작
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {  //연결됨

				// A connect that arrives after the user aborted finds the address null and leaves
				// the state unchanged.
				if(mDeviceAddress != null) {
					isConnected = true;

					textConnectStatus.setText(R.string.ble_connected);
					textConnectStatus.invalidate();

					// The attempt succeeded, so the retry count and wait flag are reset and the
					// connecting dialog closes.
					batchAfterFinishToConnect();

					PrefManager pref = PrefManager.getInstance(context);
					pref.setMacAddress(mDeviceAddress);

				}
			}
			else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) { //연결끊김

				isConnected = false;
				textConnectStatus.setText(R.string.ble_disconnected);

				//재연결 5회
				if(mBleConnectRetry < 5 && mDeviceAddress != null) {
					// Five consecutive disconnects starting from 0 raise the count through 1 to 5.
					// The sixth sees 5 and falls to the else branch, which resets it. After a
					// device pick the count starts at 1, so only four reconnects follow.
					mBluetoothLeService.connect(mDeviceAddress);
					mBleConnectRetry++;
					mBleConnectWait_flag = true;
					// The count is shown followed by the ble_remain text, for example "3" plus
					// that string.
					textConnectStatus.setText(mBleConnectRetry + getString(R.string.ble_remain));
				}
				else {
					batchAfterFinishToConnect();
				}
			}
			else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				discoveredGattServices(mBluetoothLeService.getSupportedGattServices());
			}
		}
	};

	//BLE로부터 받아야할 이벤트 등록
	private static IntentFilter makeGattUpdateIntentFilter() {
		// These action strings must match the ones compared in onReceive, or those branches never
		// run.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		return intentFilter;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mServiceConnection);
		batchAfterFinishToConnect();
		android.os.Process.killProcess(android.os.Process.myPid());       

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { //화면에 백버턴 반응
		// Back is consumed on key down and answered with a confirm dialog instead of closing the
		// activity directly.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			// back key -> Finish!
			case KeyEvent.KEYCODE_BACK:
				createDialog(DIALOG_FINISH).show();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		super.finish(); 
	}

	//백버턴에 실행되는 다이얼로그 생성
	private CustomDialog createDialog(int id) {
		// Returns null for any id other than DIALOG_FINISH.
		final CustomDialog customDialog = new CustomDialog(context);
		switch (id) {
		case DIALOG_FINISH:
			customDialog.setTitle(getResources().getString(R.string.common_dialog_title));
			customDialog.setMessage(getResources().getString(R.string.dialog_msg_finish));
			customDialog.setPositiveButton(new View.OnClickListener() {
				public void onClick(View v) {
					customDialog.dismiss();
					finish();
				}
			});
			customDialog.setNegativeButton(new View.OnClickListener() {
				public void onClick(View v) {
					customDialog.dismiss();
				}
			});  
			return customDialog;  
		default :      
			return null;   
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// The flags may have changed while another screen was in front, so the status text is
		// rebuilt from them.
		super.onResume();
		//플레그 확인하여
		if(isConnected)
			textConnectStatus.setText(R.string.ble_connected);
		else if(mBleConnectWait_flag) {
			textConnectStatus.setText(mBleConnectRetry + getString(R.string.ble_remain));
		}
		else {
			textConnectStatus.setText(R.string.ble_disconnected);
		}
	}

	//버튼 클릭 이벤트
	private void connectButton() {

		//이미 연결 되어있다면			
		if(isConnected) {
			// The address is cleared before disconnecting, so the resulting disconnected broadcast
			// skips its retry branch.
			mDeviceAddress = null;
			mBluetoothLeService.disconnect();
			isConnected = false;
			textConnectStatus.setText(R.string.ble_disconnected);
		}
		else { //연결을 시도하던 상황이었다면..
			// An attempt is pending, so pressing the button aborts it the same way cancelling the
			// dialog does.
			if(mBleConnectWait_flag) {
				mDeviceAddress = null;
				mBluetoothLeService.disconnect();
				isConnected = false;
				textConnectStatus.setText(R.string.ble_disconnected);
				batchAfterFinishToConnect();
			}
			else { //디바이스를 스캔하는 상태라면..
				// Neither connected nor waiting, so the scan screen opens. Its pick comes back
				// through onActivityResult.
				mDeviceAddress = null;
				Intent intent = new Intent(this, DeviceScanActivity.class);
				startActivityForResult(intent, PICK_DEVICE_REQUEST);
			}
		}
	}

	//연결시도를 하고 난후의 결과 처리
	private void batchAfterFinishToConnect() {
		// Called on success, when retries run out, on abort or cancel, at the end of the task, and
		// on destroy.
		mBleConnectRetry = 0;
		mBleConnectWait_flag = false;
		mConnectDlg.dismiss();
	}

	@Override
	public boolean onLongClick(View v) {
		switch(v.getId()) {
		// A long press on setup opens SettingActivityEx, while a plain click in onClick opens
		// SettingActivity.
		case R.id.btnSetup:
			Intent intent2 = new Intent(context, SettingActivityEx.class);
			startActivity(intent2);	
			break;
		}
		// The long press is handled, so the ordinary click does not follow it.
		return true;

	}


	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnMeasure:
			Intent intent = new Intent(context, MeasureActivity.class);
			startActivity(intent);	
			break;
		case R.id.btnConnect:
			connectButton();
			break;
		case R.id.btnStatus:
			Intent intent3 = new Intent(context, AnalysisActivity.class);
			startActivity(intent3);	
			break;
		case R.id.btnSetup:
			Intent intent2 = new Intent(context, SettingActivity.class);
			startActivity(intent2);	
			break;
		}
	}

	//BLE연결 : 장치를 선택하고 난 후의 값 처리.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//BLE 서비스가 연결되지 않았으면
		if(mBluetoothLeService == null) {
			Toast.makeText(context, "BLE 서비스가 Connection 되지 않았습니다.", Toast.LENGTH_SHORT).show();
			return;
		}

		//장치가 선택되고, 값들이 있다면,
		if (requestCode == PICK_DEVICE_REQUEST && resultCode == RESULT_OK) {
			mDeviceName = data.getStringExtra(EXTRAS_DEVICE_NAME);
			mDeviceAddress = data.getStringExtra(EXTRAS_DEVICE_ADDRESS); // 데이터가 설정이 안되어있으면, null 값이 들어옴.

			//현재 연결된 장치가 없다면, 연결해서 데이터 통신
			if(!isConnected) { 
				// The cancel listener installed by ConnectingDlgTask stays on this shared dialog.
				// Cancelling here therefore also drops the address and disconnects.
				mConnectDlg.setCancelable(true);
				mConnectDlg.setContentView(R.layout.connect_dialog);
				mConnectDlg.show();	

				// The wait state is set before connecting, so a failing attempt enters the
				// receiver's retry branch and the connect button acts as an abort.
				mBleConnectRetry = 1;
				mBleConnectWait_flag = true;
				textConnectStatus.setText(R.string.ble_alert);
				mBluetoothLeService.connect(mDeviceAddress);
			}
		}
	}

	/**
	 * Returns at once on a null list; otherwise reads the UUID string of every service and each of
	 * its characteristics.
	 */
	private void discoveredGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null) return;

		String uuid = null;
		for(BluetoothGattService gattService: gattServices) {
			uuid = gattService.getUuid().toString();

			List<BluetoothGattCharacteristic> gattCharacteristics =
					gattService.getCharacteristics();

			for(BluetoothGattCharacteristic gattCharacteristic: gattCharacteristics) {
				uuid = gattCharacteristic.getUuid().toString();
			}
		}
	}



	//저장된 장치를 스캔하여 자동 연결하는 작업
	private class ConnectingDlgTask extends AsyncTask<Void, Void, Void>{

		/**
		 * Stays null when there is no saved address, because the scan never starts; onPostExecute
		 * stops the scan only when it is set.
		 */
		private BluetoothAdapter mBluetoothAdapter; //LE 디바이스를 검색하기 위한 BluetoothAdapter
		private  String savedAddressMac;
		/**
		 * Stays empty until the saved address appears in the scan results; onPostExecute uses it
		 * to choose its failure message.
		 */
		String searchedAddressMac = "";
		/**
		 * Written on the UI thread in onCancel and read by doInBackground on a worker thread.
		 */
		private volatile boolean forcedCancel = false;
		public List<BluetoothDevice> mLeDeviceList; //LE 장치를 저장할 리스트

		public ConnectingDlgTask() {
			// The scan callback adds while the task reads, on different threads.
			mLeDeviceList = Collections.synchronizedList(new ArrayList<BluetoothDevice>());
		}	

		@Override
		protected void onPreExecute() {
			mConnectDlg.setCancelable(true);
			mConnectDlg.setContentView(R.layout.connect_dialog);
			mConnectDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog) {	
					// As the connect button abandons an attempt: the address is dropped, so a late
					// connect is ignored, and the link is closed.
					mDeviceAddress = null;
					mBluetoothLeService.disconnect();
					batchAfterFinishToConnect(); 
					// Marks the cancel so onPostExecute does not show the failure alert and a later
					// scan hit does not connect.
					forcedCancel = true; //강제취소 
				}
			});
			// This adapter cancels the task through the dialog, while the back key only opens the
			// finish dialog.
			mConnectDlg.show(); 
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			PrefManager sharedPref = PrefManager.getInstance(context);

			searchedAddressMac ="";

			//저장되어있는 어드레스가 null이 아니거나 "" 아니면 scanable
			savedAddressMac = sharedPref.getMacAddress();
			if(savedAddressMac == null || savedAddressMac == "")
				return null;

			// Scanning keeps running after a match; only onPostExecute stops it.
			scanBluetooth();

			//맥어드레스 스캔하면서 찾아가는 로직, 최대 10초
			for(int scanWait = 0; scanWait<10; scanWait++) {

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				//1초단위로 받은 맥이 리스트 안에 있는지 확인
				BluetoothDevice scanDevice = null;	
				for(int idx= 0; idx < mLeDeviceList.size(); idx++){
					scanDevice =  mLeDeviceList.get(idx);
					String address = scanDevice.getAddress();
					if(address.equals(savedAddressMac)) {
						searchedAddressMac = address; 
						break;
					}
				}

				//맥어드레스 찾았으면 스캔 중지 
				if(searchedAddressMac != "")
					break;
			}


			//못 찾았으면 종료
			if(searchedAddressMac == "")
				return null;

			//찾았으면 연결 시도
			for(int i = 0; i < 1; i++) {
				// A connect is started only if no link exists and the dialog was not cancelled.
				// After a cancel the wait flag is already cleared, so the wait below returns
				// within half a second.
				if ( !isConnected && !forcedCancel) {

					// These writes happen on the worker thread and put the same state in place as
					// a manual device pick.
					mBleConnectRetry = i + 1;
					mBleConnectWait_flag = true;
					mDeviceAddress = searchedAddressMac;

					if(i > 0) {
						mBluetoothLeService.connect(mDeviceAddress); 

					}
					else { //searchedAddressMac
						mBluetoothLeService.connect(mDeviceAddress); 

					}
				}

				//최대 1분 대기, 연결되면 빠져나가기
				for(int j = 0; j < 120; j++) {
					try {
						Thread.sleep(500);
						if ( isConnected || !mBleConnectWait_flag) { 
							return null;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}   
				}

				//재시도 전 연결해제 
				mDeviceAddress = null;
				mBluetoothLeService.disconnect();
			}

			//initialize "BleConnectingProcessValue"
			batchAfterFinishToConnect();
			return null;
		}

		/**
		 * 저장된 맥어드레스를 찾기 위해 LE 스캔 시작
		 */
		private void scanBluetooth() {

			//맥어드레스 스캔하면서 찾아가야 하므로
			BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
			// The legacy startLeScan delivers each result to mLeScanCallback.
			mBluetoothAdapter = bluetoothManager.getAdapter();
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}


		/**
		 * Adds each device only once, comparing addresses against the whole list before adding.
		 */
		private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

				boolean sameFlag = false;

				//주소가 같은게 없다면 add, list 중복 처리
				BluetoothDevice dev = null;
				for(int i=0; i < mLeDeviceList.size(); i++)
				{
					dev = mLeDeviceList.get(i);
					if(device.getAddress().equals(dev.getAddress())) {
						sameFlag = true;
						break;
					}
				}

				if(!sameFlag) {
					mLeDeviceList.add(device);
				}
			}
		};



		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground returns normally.
			if(mBluetoothAdapter != null)
				mBluetoothAdapter.stopLeScan(mLeScanCallback);

			mConnectDlg.dismiss(); 
			// A cancelled dialog suppresses the alert. Otherwise the message depends on whether
			// the saved address was seen during the scan.
			if ( !isConnected && !forcedCancel ) { //다이얼로그 취소시 메세지 출력 X

				AlertDialog.Builder dlg = new AlertDialog.Builder(context);
				if(searchedAddressMac == "")
					dlg.setMessage("Registered OTDR is not found! Try to use the connect button");
				else
					dlg.setMessage(R.string.con_failed);
				dlg.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// Confirming the alert only resets the status text; it does not retry.
						textConnectStatus.setText(R.string.ble_disconnected);
					}
				});
				dlg.show();
			}

			super.onPostExecute(result);
		}
	}

	@Override
	public void onBackPressed() {
		if (asyncConnectingDlgtask.getStatus() == AsyncTask.Status.RUNNING) { // Get the AsyncTask status
			// cancel(true) interrupts the worker's sleeps, and AsyncTask then calls onCancelled
			// instead of onPostExecute.
			asyncConnectingDlgtask.cancel(true);
		}

	}

	private void checkBleConnectAndTryConnect() {
		// Called only from onCreate, where the task is started whenever no link exists.
		if(isConnected == false) {
			asyncConnectingDlgtask = new ConnectingDlgTask();
			asyncConnectingDlgtask.execute();	
		}
	}

} //end
