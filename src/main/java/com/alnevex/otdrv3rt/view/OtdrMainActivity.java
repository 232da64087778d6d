/*
 * Runs the OTDR app's main screen: it binds to BTService, asks for runtime permissions, and lets
 * the user connect to a device, open the measurement, analysis and settings screens, or quit.
 * Connection state lives in isBtConnected and mBleConnectWait_flag, which onResume, connectButton
 * and the button handlers read, while MainReceiver is the only code that changes isBtConnected,
 * driven by broadcasts from the service. Control runs through onCreate, then onStart (permission
 * request and bindService), then onServiceConnected, which installs a callback and calls
 * checkTurnOnAndConnect. A device picked in DeviceDiscoveryActivity comes back through
 * onActivityResult, which starts a connect attempt behind a progress dialog that a later broadcast
 * or service callback closes.
 */
package com.alnevex.otdrv3rt.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnevex.otdrv3rt.R;
import com.alnevex.otdrv3rt.bluetooth.BTService;
import com.alnevex.otdrv3rt.common.LogUtil;
import com.alnevex.otdrv3rt.preference.PrefManager;
import com.alnevex.otdrv3rt.view.BTClassic.DeviceDiscoveryActivity;
import com.alnevex.otdrv3rt.view.analysis.AnalysisActivity;
import com.alnevex.otdrv3rt.view.common.CustomDialog;
import com.alnevex.otdrv3rt.view.measurement.MeasureActivity;
import com.alnevex.otdrv3rt.view.setting.SettingActivityEx;

import java.util.ArrayList;

//메인액티비티
public class OtdrMainActivity extends Activity implements View.OnClickListener, View.OnLongClickListener
{
    private static final String TAG = "OtdrMainActivity";

    private Context context;
    private PrefManager pref;

    /**
     * Set to true only by the CONNECTED broadcast and to false by CONNECT_FAIL or DISCONNECT; it
     * gates the measure screen and decides whether the connect button disconnects or starts a
     * connection.
     */
    private boolean isBtConnected = false;
    /**
     * Set to 1 when a picked device starts connecting and reset to 0 by batchAfterFinishToConnect;
     * onResume puts it in front of the wait text, so a first attempt shows "1" followed by the
     * ble_connect_wait string.
     */
    private int mBleConnectRetry = 0;                // BLE Connect retry count
    /**
     * Set in onActivityResult when a connect starts and cleared only in MainReceiver, which clears
     * it for every action it receives.
     */
    private boolean mBleConnectWait_flag = false;    // BLE Connect Wait flag
    /**
     * Request code for the system prompt that turns Bluetooth on; its result runs
     * checkTurnOnAndConnect again.
     */
    public static final int TURN_ON_BLUETOOTH = 2;

    private Handler handler;
    /**
     * Single progress dialog; dismissProgressDialog sets it to null, so showProgressDialog builds
     * a fresh one each time.
     */
    private ProgressDialog mConnectDlg;         // BLE Connect 진행바 Dlg

    private Button btnConnect;
    private Button btnMeasure;
    private Button btnSetup;
    private Button btnStatus;
    private ImageView bleConnectStatus;
    private TextView textConnectStatus;

    /**
     * Assigned in onServiceConnected and cleared in onServiceDisconnected; the connect and
     * disconnect paths call through it.
     */
    private BTService mBTService;
    /**
     * Assigned only in onServiceConnected, so checkTurnOnAndConnect and the discovery result read
     * it after the service is bound.
     */
    private BluetoothAdapter bluetoothAdapter;
    private Intent btServiceIntent;             // Service Intent
    /**
     * Holds the return value of bindService from onStart until onDestroy unbinds, so a restarted
     * activity does not bind a second time.
     */
    private boolean isBinding;                  // Service Binding Flag
    private BluetoothDevice bluetoothDevice; // Device

    private static final int CONNECT_BLUETOOTH = 0;
    /**
     * Selects the quit confirmation built by createDialog.
     */
    private static final int DIALOG_FINISH = 1;
    /**
     * Registered once in onCreate and unregistered in onDestroy.
     */
    public MainReceiver mainReceiver;       //BTService로부터 받는 intent data

    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    /**
     * Key of the MAC address string in the DeviceDiscoveryActivity result; here the address is
     * only logged.
     */
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Request code for the retry started from the rationale dialog; it has the same value as
     * PERMISSION_REQUEST_CODE, so the retry's result is handled by the same case in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSION_RESPONSE = 200;
    /**
     * onActivityResult matches on this code to read the device picked in DeviceDiscoveryActivity.
     */
    private static final int PICK_DEVICE_REQUEST = 1;     // DeviceDiscoveryActivity 요청할 때 사용하는 const
    private static final int RESULT_BT_SELECTED = 2;
    private String device_version;
    private String store_version;
    private static final int REQUEST_APP_UPDATE = 555;
    private static final int DISCONNECT = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.activity_otdr_main);
        pref = PrefManager.getInstance(context);
        // Built without a message or style; the first showProgressDialog call dismisses and
        // replaces it.
        mConnectDlg = new ProgressDialog(context);

        handler = new Handler();

        //버튼 초기화
        btnMeasure = (Button)findViewById(R.id.btnMeasure);
        btnMeasure.setOnClickListener(this);

        btnConnect = (Button)findViewById(R.id.btnConnect);
        btnConnect.setOnClickListener(this);

        btnStatus = (Button)findViewById(R.id.btnStatus);
        btnStatus.setOnClickListener(this);

        btnSetup = (Button)findViewById(R.id.btnSetup);
        btnSetup.setOnClickListener(this);
        btnSetup.setOnLongClickListener(this);

        //블루투스 연결 결과 textview
        textConnectStatus = (TextView)findViewById(R.id.textConnectStatus);
        bleConnectStatus =  (ImageView)findViewById(R.id.bleConnectStatus);
        // isBtConnected starts false on a new activity, so the stored flag is reset to match until
        // a CONNECTED broadcast arrives.
        pref.setBTConnected(false);

        // A stored threshold of zero counts as unset and becomes 0.3; any nonzero stored value is
        // kept. The reflection threshold below follows the same rule.
        if(pref.getLossEventThresholdEx() == 0){
            pref.setLossEventThresholdEx(0.3f);
        }

        if(pref.getReflEventThresholdEx() == 0){
            pref.setReflEventThresholdEx(0.3f);
        }

        // mainReceiver is null on a fresh instance, so the receiver is registered once per
        // activity and paired with the unregister in onDestroy.
        if (mainReceiver == null) {
            mainReceiver = new MainReceiver();
            registerReceiver(mainReceiver, makeBTIntentFilter());
        }


    }

    //BTService로부터 받는 Intent Data
    private IntentFilter makeBTIntentFilter()
    {
        // The three action strings here have to match what BTService broadcasts and what
        // MainReceiver compares against, so an added action needs changing in both places.
        IntentFilter intentFilter = new IntentFilter("kr.co.freesoft.BLUETOOTH_CONNECT_FAIL");

        intentFilter.addAction("kr.co.freesoft.BLUETOOTH_CONNECTED");
        intentFilter.addAction("kr.co.freesoft.BLUETOOTH_DISCONNECT");

        return intentFilter;
    }

    //BTService Binding 관련
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d(TAG, "onServiceConnected Service Connected");
            // The cast works only for the local binder returned by BTService.
            mBTService = ((BTService.MainBinder) service).getService();
            // Of the callback methods only onConnectState does anything: it closes the connect
            // progress dialog. The others are left empty.
            mBTService.setBTServiceCallback(new BTService.BTServiceCallback() {
                @Override
                public void onConnectState(int state) {
                    dismissProgressDialog();
                }

                @Override
                public void onReceivePacketCount(int receiveCnt) {

                }

                @Override
                public void onSaveCompleted(String deviceID) {

                }

                @Override
                public void onDiagnostic(ArrayList<Byte> data) {

                }

                @Override
                public void onNack() {

                }
            });
            // Already set by onStart when bindService succeeded, so onDestroy unbinds even if it
            // comes before this callback.
            isBinding = true;

            LogUtil.d(TAG, "pref.isBluetoothBonded : " + pref.isBluetoothBonded() + ", pref.getMacAddr : " + pref.getMacAddress());
            // The adapter has to be fetched before checkTurnOnAndConnect, which reads it straight
            // away.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // BLE enabled
            checkTurnOnAndConnect();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is cleared; isBinding stays true, so onDestroy still
            // calls unbindService.
            mBTService = null;
        }

    };

    //onStart 단계 permission 확인 및 부여!
    @Override
    protected void onStart() {

    // Asks for all eight permissions on every start, whatever checkPermission would report; the
    // answers arrive in onRequestPermissionsResult.
    requestPermission();
        if( !isBinding ) {
            btServiceIntent = new Intent(context, BTService.class);
            // BIND_AUTO_CREATE starts BTService if it is not running; the connection arrives later
            // in onServiceConnected.
            isBinding = bindService(btServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        }
            super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if( isBinding ) {
            // The binding ends here, but mBTService still holds the reference set in
            // onServiceConnected, which batchAfterFinishToConnect uses below.
            unbindService(mServiceConnection);
            isBinding = false;
        }

        unregisterReceiver(mainReceiver);

        // Disconnects the device and closes any progress dialog before the activity goes away.
        batchAfterFinishToConnect();

        super.onDestroy();
    }

    //리턴키가 눌렸을때 다이얼로그
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is consumed on ACTION_DOWN, so the activity closes only through the
        // dialog's positive button; other keys go to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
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

    //리턴키 눌렸을때 다이얼로그 띄우기
    private CustomDialog createDialog(int dialogType) {
        // Only DIALOG_FINISH produces a dialog; any other type returns null.
        final CustomDialog customDialog = new CustomDialog(context);

        switch(dialogType)
        {
            case DIALOG_FINISH:
                customDialog.setTitle(getResources().getString(R.string.common_dialog_title));
                customDialog.setMessage(getResources().getString(R.string.dialog_msg_finish));

                customDialog.setPositiveButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog.dismiss();
                        // Closing the activity leads to onDestroy, which unbinds and disconnects.
                        finish();
                    }
                });

                customDialog.setNegativeButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog.dismiss();
                    }
                });
                return customDialog;
        }

        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MainReceiver stays registered while other screens are on top, so the status view is
        // repainted from the flags whenever this screen returns.
        if(isBtConnected){
            textConnectStatus.setText(R.string.ble_connected);
            bleConnectStatus.setBackgroundResource(R.drawable.ble_active);
        }
        else{
            if(mBleConnectWait_flag){
                textConnectStatus.setText(mBleConnectRetry + getString(R.string.ble_connect_wait));
                bleConnectStatus.setBackgroundResource(R.drawable.ble_disactive);
            }
            else{
                textConnectStatus.setText(R.string.ble_disconnected);
                bleConnectStatus.setBackgroundResource(R.drawable.ble_disactive);
            }
        }
    }

    //Connect Button Click 이벤트 시 호출
    private void connectButton()
    {
        // While connected, the button disconnects. The view shows disconnected at once, but
        // isBtConnected stays true until the DISCONNECT broadcast arrives.
        if(isBtConnected) // connect status : BLE Connect Status
        {
            mBTService.disconnect();
            textConnectStatus.setText(R.string.ble_disconnected);
            bleConnectStatus.setBackgroundResource(R.drawable.ble_disactive);
        }
        else 
        {   // DISCONNECT Status
            // While an attempt is pending, the button cancels it. mBleConnectWait_flag stays set
            // until the service broadcasts a result.
            if(mBleConnectWait_flag){   // BLE Connect Wait State!
                textConnectStatus.setText(R.string.ble_disconnected);
                bleConnectStatus.setBackgroundResource(R.drawable.ble_disactive);
                batchAfterFinishToConnect();
            }
            else {  // BLE Disconnect State
                // With no link and no pending attempt, the device list opens, and its result
                // returns to onActivityResult.
                Intent intent = new Intent(this, DeviceDiscoveryActivity.class);

                startActivityForResult(intent, PICK_DEVICE_REQUEST);
            }
        }
    }

    /**
     * Shared by the connect button's cancel path and onDestroy: it disconnects, resets the retry
     * count and closes the progress dialog.
     */
    private void batchAfterFinishToConnect() {
        // The service is null until onServiceConnected, e.g. when destroyed right after launch.
        if (mBTService != null) mBTService.disconnect();

        mBleConnectRetry = 0;
        dismissProgressDialog();
    }

    //Button Click 이벤트 Handler
    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch(id)
        {
            // The measurement screen opens only with a live link; otherwise the status is reset
            // and an alert with a do-nothing OK button is shown.
            case R.id.btnMeasure:
                // is it connected?
                if(isBtConnected){      //measure page
                    Intent intent = new Intent(context, MeasureActivity.class);
                    startActivity(intent);
                }
                else {                  // ble_alert
                    textConnectStatus.setText(R.string.ble_disconnected);
                    bleConnectStatus.setBackgroundResource(R.drawable.ble_disactive);
                    AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
                    dlgAlert.setMessage(R.string.ble_alert);
                    dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                    dlgAlert.create().show();

                }
                break;

            case R.id.btnConnect:
                connectButton();
                break;

            // The analysis and settings screens open whatever the connection state.
            case R.id.btnStatus:      //상태창 버튼핸들러
                Intent intent = new Intent(context, AnalysisActivity.class);
                startActivity(intent);
                break;
            case R.id.btnSetup:
                Intent intentSetting = new Intent(context, SettingActivityEx.class);
                startActivity(intentSetting);
                break;

        }
    }

    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();

        switch (id)
        {
            case R.id.btnSetup:
                break;
        }

        return false;
    }

    //Activity 통신 - DeviceDiscoveryActivity 호출한 후 돌아 오면서 return
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == PICK_DEVICE_REQUEST){
            if (resultCode == Activity.RESULT_OK) {
                // The device object is what gets connected; the address string read next is only
                // logged.
                bluetoothDevice = (BluetoothDevice)data.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String btMacAddr = data.getStringExtra(EXTRAS_DEVICE_ADDRESS);

                // A pick is ignored while already connected. Otherwise the wait state and retry
                // count 1 are set before connecting, so onResume and connectButton treat the link
                // as pending.
                if(!isBtConnected) {
                    showProgressDialog("Connect to OTDR");
                    mBleConnectRetry = 1;
                    mBleConnectWait_flag = true;
                    textConnectStatus.setText(R.string.ble_connect_try);

                    // The connect call goes out only when the adapter is on.
                    if(bluetoothAdapter.isEnabled()){
                        // Device Discovery 리턴후 연결 시도한다.
                        mBTService.connect(bluetoothDevice);
                    }

                    LogUtil.d(TAG, "Pairing BT Mac Address = " + btMacAddr);
                }
            }
        }
        else if(requestCode == TURN_ON_BLUETOOTH) {
            checkTurnOnAndConnect();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    //BluetoothService connect 수행
    public void checkTurnOnAndConnect()
    {
        // With the adapter on, the app reconnects only when the preference says a device is
        // bonded, passing null rather than a device, unlike the discovery path. With nothing
        // bonded the user has to press Connect.
        if( bluetoothAdapter.isEnabled() )
        {
            if( pref.isBluetoothBonded() )
            {
                showProgressDialog("Connect to OTDR");
                mBTService.connect(null);
            }
        }
        else
        {
            // With the adapter off, the system enable prompt opens, and its result comes back
            // under TURN_ON_BLUETOOTH.
            Intent DiscoveryIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(DiscoveryIntent, TURN_ON_BLUETOOTH);
        }
    }

    private void showProgressDialog(String msg) {
        // The dismiss sets the field to null, so the null branch below always runs and msg always
        // applies to the new dialog.
        dismissProgressDialog();
        if(mConnectDlg == null) {
            mConnectDlg = new ProgressDialog(context);
            mConnectDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            mConnectDlg.setMessage(msg);
        }

        mConnectDlg.show();
    }

    private void dismissProgressDialog() {
        // With no dialog held, this does nothing, so callers can call it freely.
        if(mConnectDlg != null) {
            mConnectDlg.dismiss();
            mConnectDlg = null;
        }
    }
    //여기서부 권한 관련 함수!!!
    private static final int PERMISSION_REQUEST_CODE = 200;
    // 권한 체킹
    private boolean checkPermission(){
        // Returns true only when all eight permissions are granted.
        int result = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION);
        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.BLUETOOTH);
        int result2 = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.BLUETOOTH_ADMIN);

        int result3 = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WAKE_LOCK);
        int result4 = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_PHONE_STATE);
        int result5 = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int result6 = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result7 = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.INTERNET);

        return result == PackageManager.PERMISSION_GRANTED &&
                result1 == PackageManager.PERMISSION_GRANTED &&
                result2 == PackageManager.PERMISSION_GRANTED &&
                result3 == PackageManager.PERMISSION_GRANTED &&
                result4 == PackageManager.PERMISSION_GRANTED &&
                result5 == PackageManager.PERMISSION_GRANTED &&
                result6 == PackageManager.PERMISSION_GRANTED &&
                result7 == PackageManager.PERMISSION_GRANTED;
    }


    //permission 안드로이드 6.0이상 버전부터는 무조건 가져와야한다
    private void requestPermission(){
    // The order of this array fixes the grantResults indexes read in onRequestPermissionsResult: 0
    // is location, 1 and 2 Bluetooth, 3 wake lock, 4 phone state, 5 and 6 storage, 7 internet.
    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                                      android.Manifest.permission.BLUETOOTH,
                                                      android.Manifest.permission.BLUETOOTH_ADMIN,
                                                      android.Manifest.permission.WAKE_LOCK,
                                                      android.Manifest.permission.READ_PHONE_STATE,
                                                      android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                                      android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                      android.Manifest.permission.INTERNET},
                                                       PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty result array means the request was interrupted; nothing is done then.
                if (grantResults.length > 0) {
                    boolean locationAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean bleAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean bleAdminAccepted = grantResults[2] == PackageManager.PERMISSION_GRANTED;

                    boolean WakeAccepted = grantResults[3] == PackageManager.PERMISSION_GRANTED;
                    boolean ReadAccepted = grantResults[4] == PackageManager.PERMISSION_GRANTED;
                    boolean ReadStoreAccepted = grantResults[5] == PackageManager.PERMISSION_GRANTED;
                    boolean WriteStoreAccepted = grantResults[6] == PackageManager.PERMISSION_GRANTED;
                    boolean InternetAccepted = grantResults[7] == PackageManager.PERMISSION_GRANTED;

                    // With every permission granted nothing more happens; any denial shows the
                    // deny toast first.
                    if (locationAccepted && bleAccepted && bleAdminAccepted &&
                            WakeAccepted && ReadAccepted && ReadStoreAccepted && WriteStoreAccepted && InternetAccepted) {

                    } else {
                        //Toast permission deny toast
                        Toast.makeText(context, getResources().getString(R.string.permission_deny), Toast.LENGTH_LONG).show();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Whether to show the rationale is decided only by the location
                            // permission. When the system says to show it, OK asks again for the
                            // same eight permissions; otherwise only the toast appears.
                            if (shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                                showMessageOKCancel(getResources().getString(R.string.permission_need),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                                                 android.Manifest.permission.BLUETOOTH,
                                                                 android.Manifest.permission.BLUETOOTH_ADMIN,
                                                                 android.Manifest.permission.WAKE_LOCK,
                                                                 android.Manifest.permission.READ_PHONE_STATE,
                                                                 android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                                                 android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                                 android.Manifest.permission.INTERNET},
                                                                 MY_PERMISSION_RESPONSE);
                                                }
                                            }

                                        });
                                // Leaving the method here has the same effect as the break below.
                                return;
                            }
                        }
                    }
                }
                break;
        }
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        // OK runs the given listener; CANCEL only closes the dialog.
        new AlertDialog.Builder(OtdrMainActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("CANCEL", null)
                .create()
                .show();
    }


    //BTservice로부터 broadcast 받을 때 사용한다
    class MainReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast closes the progress dialog and ends the wait state first, whatever
            // its action.
            dismissProgressDialog();

            String action = intent.getAction();
            LogUtil.d(TAG, "action : " + action);

            mBleConnectWait_flag = false;
            // On a failed connect, the service is told to disconnect, the flag is cleared and an
            // alert with a do-nothing OK button is shown.
            if (action.equals("kr.co.freesoft.BLUETOOTH_CONNECT_FAIL")) {
                textConnectStatus.setText(R.string.ble_disconnected);
                bleConnectStatus.setBackgroundResource(R.drawable.ble_disactive);
                mBTService.disconnect();
                isBtConnected = false;

                AlertDialog.Builder dlg = new AlertDialog.Builder(context);
                dlg.setMessage(R.string.con_failed);
                dlg.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        });
                dlg.show();
            } else if (action.equals("kr.co.freesoft.BLUETOOTH_CONNECTED")) {
                textConnectStatus.setText(R.string.ble_connected);
                bleConnectStatus.setBackgroundResource(R.drawable.ble_active);
                isBtConnected = true;
            } else if (action.equals("kr.co.freesoft.BLUETOOTH_DISCONNECT")) {
                textConnectStatus.setText(R.string.ble_disconnected);
                bleConnectStatus.setBackgroundResource(R.drawable.ble_disactive);
                isBtConnected = false;
            }
        }
    }
}
