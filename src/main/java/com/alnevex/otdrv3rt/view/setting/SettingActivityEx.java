/*
 * Shows and edits OTDR measurement and file-saving settings, reading initial values from
 * PrefManager and writing them back when the user confirms or accepts the save prompt on back. On
 * creation it builds the widgets, fills them from preferences, then binds to BTService. Once
 * connected, it sends a diagnostic request. When the reply bytes arrive, it stores the platform
 * software version, module type and OTDR hardware version, then refreshes the widgets. The prefix,
 * core and threshold fields open text dialogs that write to preferences at once, while most
 * checkbox state is only stored on Confirm or on the back prompt's OK.
 */
package com.alnevex.otdrv3rt.view.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnevex.otdrv3rt.R;
import com.alnevex.otdrv3rt.bluetooth.BTService;
import com.alnevex.otdrv3rt.common.CommonUtil;
import com.alnevex.otdrv3rt.common.LogUtil;
import com.alnevex.otdrv3rt.parser.PacketManager;
import com.alnevex.otdrv3rt.preference.PrefManager;
import com.alnevex.otdrv3rt.view.measurement.SetParams;

import java.util.ArrayList;

/**
 * One onClick serves buttons, checkboxes and tappable text fields, told apart by view id.
 */
public class SettingActivityEx extends Activity implements View.OnClickListener {
	private static final String TAG = SettingActivityEx.class.getSimpleName();
	/**
	 * Both versions are 16-bit values decoded from two diagnostic bytes, then stored in
	 * preferences as decimal strings.
	 */
	public int platSw;
	public int otdrHw;

	private LinearLayout thresholdMenu;

	private Context context;
	private PrefManager pref;

	private BTService mBTService;
	/**
	 * Set only by onServiceConnected and cleared by onServiceDisconnected; bindingService and
	 * unbindingService check it.
	 */
	private boolean isBinding = false;

	private Button btnConfirm, btnCancel, btnTxMode, btnDiagnostic,
			btnEventThreshold;
	private CheckBox saveXLS, savePDF, saveSOR;
	private CheckBox manualSave;
	private CheckBox hrMode;
	private CheckBox prefixChk;
	private TextView textWaveLength, textDistance, textPulseWidth,
			textAverage, textLossEventThreshold, textReflEventThreshold,
			textIOR, prefixSOR, coreSOR;
	private TextView otdrrHW, platfSW;

	private String[] arrWaveLen, arrTxMode, arrDisanceSpan, arrEventThreshold,
			arrAverage;

	/**
	 * Working copies filled by getSettingValue and changed by dialogs and onActivityResult;
	 * saveValue writes back only the two event thresholds.
	 */
	private String mWaveLen, mTxMode, mCoreSOR, mPrefixSOR;
	private int mSOR;
	private float mDistanceSpan, mLossEventThreshold, mReflEventThreshold,
			mIOR;
	private int mPulse, mAverage, mReadLen;
	private long mSamplingMhz;

	/**
	 * Request codes matched in onActivityResult to decide which field a returned selection belongs
	 * to.
	 */
	private static final int REQ_WAVE_LEN = 1;
	private static final int REQ_TX_MODE = 2;
	private static final int REQ_DISTANCE = 3;
	private static final int REQ_PULSE_WIDTH = 4;
	private static final int REQ_AVERAGE = 5;
	private static final int REQ_CODE_LENGTH = 6;
	private static final int REQ_EVENT_THRESHOLD = 7;

	/**
	 * Decoded from diagnostic offset 12 and persisted through setWaveLength.
	 */
	private int moduleType = 0;

	/**
	 * 1/0 mirrors of checkbox state, set when settings are saved.
	 */
	private int mPDF, mHrMode, mXLS;
	private int mSorSaveMode;
	private boolean mBleMode;

	public SetParams setParams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_setup_ex);
		pref = PrefManager.getInstance(context);
		// initLayout must run before getSettingValue, which dereferences the widget fields; an
		// exception from either is printed and the screen still opens and binds.
		try{
			initLayout();
			getSettingValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		bindingService();
	}

	/**
	 * Needs mBTService to be non-null, so it is called from onServiceConnected; the reply comes
	 * back asynchronously through onDiagnostic.
	 */
	public void getDiagDataFromPlatform( boolean isDiag){
		setParams = new SetParams();
		
		// 29: request for the platform diagnostics data
		mBTService.sendSettingData(setParams, PacketManager.CMD_DIAGNOSTIC);
	}

	/**
	 * BIND_AUTO_CREATE creates the service if it is not running; the guard skips a second bind
	 * while already bound.
	 */
	private void bindingService() {
		if (!isBinding) {
			Intent service = new Intent(context, BTService.class);
			bindService(service, mServiceConnection, BIND_AUTO_CREATE);
		}
	}
	
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LogUtil.d(TAG, "onServiceConnected Service Connected");
			isBinding = true;
			// The binder is expected to be a BTService.MainBinder; any other binder type would
			// throw ClassCastException here.
			mBTService = ((BTService.MainBinder) service).getService();
			getDiagDataFromPlatform(true);
			// Only onDiagnostic does work on this screen; the other callbacks are left empty.
			mBTService.setBTServiceCallback(new BTService.BTServiceCallback() {

				@Override
				public void onReceivePacketCount(final int receiveCnt) {
			
				}

				@Override
				public void onNack() {

				}

				@Override
				public void onSaveCompleted(String target) {

				}

				@Override
				public void onConnectState(int target) {

				}

				@Override
				public void onDiagnostic(final ArrayList<Byte> data) {
					// Switches to the UI thread because getSettingValue below updates views.
					runOnUiThread(new Runnable() { 
						public void run() {
							// One two-byte buffer is reused for all three fields, read from
							// offsets 0-1, 12-13 and 32-33, so data needs at least 34 elements or
							// get throws IndexOutOfBoundsException; the byte order is whatever
							// convertByteArrayToShort applies.
							byte[] temp = new byte[2]; 
							// platform SW version at offset 0
							temp[0]=data.get(0+0);
							temp[1]=data.get(0+1);
							platSw = CommonUtil.convertByteArrayToShort(temp);	
							pref.setPlatfSW(Integer.toString(platSw));
							
							// module type at offset 12
							temp[0]=data.get(12+0);
							temp[1]=data.get(12+1);
							moduleType = CommonUtil.convertByteArrayToShort(temp);	
							pref.setWaveLength(moduleType);
							
							// OTDR HW version at offset 32
							temp[0]=data.get(32+0);
							temp[1]=data.get(32+1);
							otdrHw = CommonUtil.convertByteArrayToShort(temp);	
							pref.setOtdrHW(Integer.toString(otdrHw));
							// Refreshes every widget from preferences so the new hardware version
							// shows; any failure here is swallowed without logging.
							try{
							getSettingValue();
							}catch(Exception e){	
								
							}
						}
					});
					
				}
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// From here until the next connection, mBTService is null.
			mBTService = null;
			isBinding = false;
		}
	};
	
	
	/**
	 * Only unbinds when a connection was made, since unbindService on an unbound connection throws
	 * IllegalArgumentException.
	 */
	private void unbindingService() {
		if (isBinding) {
			unbindService(mServiceConnection);
		}
	}
	
	/**
	 * Only manualSave, prefixChk, prefixSOR, coreSOR, the two threshold texts and the two buttons
	 * get this click listener; hrMode, savePDF, saveXLS and saveSOR are only read when saving.
	 */
	private void initLayout() {
		thresholdMenu = (LinearLayout) findViewById(R.id.thresholdMenu);
		manualSave = (CheckBox) findViewById(R.id.manualSave);
		manualSave.setOnClickListener(this);
		hrMode = (CheckBox) findViewById(R.id.CheckHrMode);

		savePDF = (CheckBox) findViewById(R.id.savePDF);
		saveSOR = (CheckBox) findViewById(R.id.saveSOR);
		saveXLS = (CheckBox) findViewById(R.id.saveXLS);
		prefixChk = (CheckBox) findViewById(R.id.prefixChk);
		prefixChk.setOnClickListener(this);
		
		
		otdrrHW = (TextView) findViewById(R.id.otdrrHW);
		otdrrHW.setText(pref.getOtdrHW());
		prefixSOR = (TextView) findViewById(R.id.prefixSOR);
		prefixSOR.setOnClickListener(this);
		coreSOR = (TextView) findViewById(R.id.coreSOR);
		coreSOR.setOnClickListener(this);

		textWaveLength = (TextView) findViewById(R.id.textWaveLength);
		textDistance = (TextView) findViewById(R.id.textDistanceSpan);
		textPulseWidth = (TextView) findViewById(R.id.textPulseWidth);
		textLossEventThreshold = (TextView) findViewById(R.id.textLossEventThreshold);
		textLossEventThreshold.setOnClickListener(this);
		textLossEventThreshold.setText(String.valueOf(pref
				.getLossEventThresholdEx()));
		textReflEventThreshold = (TextView) findViewById(R.id.textReflEventThreshold);
		textReflEventThreshold.setOnClickListener(this);
		textReflEventThreshold.setText(String.valueOf(pref
				.getReflEventThresholdEx()));
		textAverage = (TextView) findViewById(R.id.textAverage);
		textIOR = (TextView) findViewById(R.id.textIOR);
		

		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(this);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);

	}

	/**
	 * Copies preferences into the widgets and the working fields; needs initLayout to have run.
	 * String.format uses the default locale, so a distance of 12.34 shows as "12.3" and an IOR of
	 * 1.4677 as "1.4677", with a comma as the separator in some locales.
	 */
	public void getSettingValue() throws Exception{
		if (pref.getSorSaveMode() == 1)
			manualSave.setChecked(true);
		else
			manualSave.setChecked(false);

		if (pref.getHrMode())
			hrMode.setChecked(true);
		else
			hrMode.setChecked(false);

		if (pref.getSavePDF())
			savePDF.setChecked(true);
		else
			savePDF.setChecked(false);

		if (pref.getSaveXLS())
			saveXLS.setChecked(true);
		else
			saveXLS.setChecked(false);

		if (pref.getSaveSOR())
			saveSOR.setChecked(true);
		else
			saveSOR.setChecked(false);

		if (pref.getPrefixChk())
			prefixChk.setChecked(true);
		else
			prefixChk.setChecked(false);
		
		otdrrHW.setText(pref.getOtdrHW());
		prefixSOR.setText(pref.getPrefixSOR());
		coreSOR.setText(pref.getCoreSOR());
		textLossEventThreshold.setText(String.valueOf(pref
				.getLossEventThresholdEx()));
		textReflEventThreshold.setText(String.valueOf(pref
				.getReflEventThresholdEx()));

		arrWaveLen = getResources().getStringArray(R.array.wavelen_ex_xxx);
		arrDisanceSpan = getResources().getStringArray(R.array.distance_span_ex);
		arrEventThreshold = getResources().getStringArray(R.array.event_threshold_ex);
		arrAverage = getResources().getStringArray(R.array.average_ex);

		 textWaveLength.setText(pref.getWavelenString());
		 
		textDistance.setText(String.format("%.1f", pref.getDistanceSpanEx()));

		// A stored pulse width of -1 means automatic and is shown as AUTO; onActivityResult maps
		// AUTO back to -1.
		if ( pref.getPulseWidthEx() == -1 )
			textPulseWidth.setText("AUTO");
		else
			textPulseWidth.setText(String.valueOf(pref.getPulseWidthEx()));
		

		textLossEventThreshold.setText(String.valueOf(pref
				.getLossEventThresholdEx()));
		textReflEventThreshold.setText(String.valueOf(pref
				.getReflEventThresholdEx()));
		textAverage.setText(String.valueOf(pref.getAverageEx()));
		pref.getReadLenEx();
		textIOR.setText(String.format("%.4f", pref.getIOREx()));

		mWaveLen = pref.getWavelenString();
		mDistanceSpan = pref.getDistanceSpanEx();
		mPulse = pref.getPulseWidthEx();
		mLossEventThreshold = pref.getLossEventThresholdEx();
		mReflEventThreshold = pref.getReflEventThresholdEx();
		mAverage = pref.getAverageEx();
		mReadLen = pref.getReadLenEx();
		mSamplingMhz = pref.getSamplingMhzEx();
		mIOR = pref.getIOREx();
		
	}

	/**
	 * chkVal always returns true, so this always returns true. Unlike Confirm, it neither clears
	 * the prefix and core strings nor ties save mode and prefix to saveSOR, but it does write both
	 * thresholds from the working fields.
	 */
	private boolean saveValue() {
		boolean isResult = chkVal();

		pref.setLossEventThresholdEx(mLossEventThreshold);
		pref.setReflEventThresholdEx(mReflEventThreshold);

		if (manualSave.isChecked()) {
			mSorSaveMode = 1;
			pref.setSorSaveMode(1);
		} else {
			mSorSaveMode = 0;
			pref.setSorSaveMode(0);
		}

		if (hrMode.isChecked()) {
			mHrMode = 1;
			pref.setHrMode(true);
		} else {
			mHrMode = 0;
			pref.setHrMode(false);
		}

		if (savePDF.isChecked()) {
			mPDF = 1;
			pref.setSavePDF(true);
		} else {
			mPDF = 0;
			pref.setSavePDF(false);
		}

		if (saveXLS.isChecked()) {
			mXLS = 1;
			pref.setSaveXLS(true);
		} else {
			mXLS = 0;
			pref.setSaveXLS(false);
		}

		if (saveSOR.isChecked()) {
			mSOR = 1;
			pref.setSaveSOR(true);
		} else {
			mSOR = 0;
			pref.setSaveSOR(false);
		}

		if (prefixChk.isChecked()) {
			pref.setPrefixChk(true);
		} else {
			pref.setPrefixChk(false);
		}
		
		return isResult;
	}

	/**
	 * Accepts every value unconditionally.
	 */
	private boolean chkVal() {

		return true;
	}

	/**
	 * Binds on every resume, whatever isBinding holds, so a fresh connection repeats the
	 * diagnostic request.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		Intent service = new Intent(context, BTService.class);
		bindService(service, mServiceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds after the base class teardown so the service connection is released with the
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindingService();
	}

	/**
	 * Back opens a three-way prompt: OK saves through saveValue and closes, No closes without
	 * saving checkboxes, and Cancel only dismisses. Returning true consumes the key so the default
	 * back handling does not finish the activity; other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);

			dlgAlert.setMessage(R.string.save_exit);
			dlgAlert.setTitle(R.string.setup_setting_otdr);
			dlgAlert.setPositiveButton(R.string.common_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							saveValue();
							finish();
						}
					});

			dlgAlert.setNegativeButton(R.string.common_no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							finish();
						}
					});
			dlgAlert.setNeutralButton(R.string.common_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
						}
					});

			dlgAlert.setCancelable(true);
			dlgAlert.create().show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Manual save and prefix naming exclude each other, so checking one unchecks the other and
		// persists that at once.
		case R.id.manualSave:
			if (prefixChk.isChecked()) {
				pref.setPrefixChk(false);
				prefixChk.setChecked(false);
			}
			break;
		case R.id.prefixChk:
			if (manualSave.isChecked()) {
				mSorSaveMode = 0;
				pref.setSorSaveMode(0);
				manualSave.setChecked(false);
			}
			break;
		// Thresholds are not written here because their dialogs already stored them. Order
		// matters: later blocks override the save mode set first.
		case R.id.btnConfirm:
			
			if (manualSave.isChecked()) {
				mSorSaveMode = 1;
				pref.setSorSaveMode(1);
			} else {
				mSorSaveMode = 0;
				pref.setSorSaveMode(0);
			}

			if (hrMode.isChecked()) {
				mHrMode = 1;
				pref.setHrMode(true);
			} else {
				mHrMode = 0;
				pref.setHrMode(false);
			}

			if (savePDF.isChecked()) {
				mPDF = 1;
				pref.setSavePDF(true);
			} else {
				mPDF = 0;
				pref.setSavePDF(false);
			}

			if (saveXLS.isChecked()) {
				mXLS = 1;
				pref.setSaveXLS(true);
			} else {
				mXLS = 0;
				pref.setSaveXLS(false);
			}
			
			// Compares the stored prefix and core, which the dialogs wrote on OK, not the text
			// views. Both must be non-empty to keep prefix naming, which also forces save mode 0;
			// otherwise the flag is cleared and both strings are emptied.
			if (prefixChk.isChecked()) {
				if(( !"".equals(pref.getPrefixSOR())) && (!"".equals(pref.getCoreSOR())))
				{
					pref.setPrefixChk(true);
					pref.setSorSaveMode(0);
				}
				else
				{
					pref.setPrefixChk(false);
					pref.setPrefixSOR("");
					pref.setCoreSOR("");
				}
			} else {
				pref.setPrefixChk(false);
				pref.setPrefixSOR("");
				pref.setCoreSOR("");
			}
			
			// An unchecked saveSOR resets save mode, prefix flag and both strings last, overriding
			// earlier blocks. For example, with manual save checked and saveSOR unchecked, save
			// mode ends at 0.
			if (saveSOR.isChecked() ) {
				mSOR = 1;
				pref.setSaveSOR(true);
			} else {
				mSOR = 0;
				pref.setSaveSOR(false);
				pref.setSorSaveMode(0);
				pref.setPrefixChk(false);
				pref.setPrefixSOR("");
				pref.setCoreSOR("");
			}


			// The toast is shown before finish so it appears as the screen closes.
			Toast.makeText(context,	getResources().getString(R.string.setting_saved), Toast.LENGTH_SHORT).show();
			finish();
			break;
		case R.id.btnCancel:
			finish();
			break;
		// The first title is replaced by the second call; OK writes the view, field and preference
		// at once, so later pressing Cancel on the screen does not undo it.
		case R.id.prefixSOR:
			AlertDialog.Builder alert2 = new AlertDialog.Builder(this); 
			alert2.setTitle("Title");
			final EditText input2 = new EditText(this);
			input2.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
			alert2.setView(input2);
			alert2.setTitle("Location");
			input2.setText(""+ pref.getPrefixSOR());
			alert2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mPrefixSOR = input2.getText().toString();
					prefixSOR.setText(""+ mPrefixSOR);
					pref.setPrefixSOR(mPrefixSOR);
				}
			});

			alert2.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}
			});
			alert2.show();
			
			break;
		case R.id.coreSOR:
			AlertDialog.Builder alert3 = new AlertDialog.Builder(this); 
			alert3.setTitle("Title");
			final EditText input3 = new EditText(this);
			// Numeric-only input for the core number; like the prefix, it is stored as soon as OK
			// is pressed.
			input3.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			alert3.setView(input3);
			alert3.setTitle("Core No.");
			input3.setText(""+ pref.getCoreSOR());

			alert3.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mCoreSOR = input3.getText().toString();
					coreSOR.setText(""+ mCoreSOR);
					pref.setCoreSOR(mCoreSOR);
				}
			});

			alert3.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}
			});
			alert3.show();		
			
			break;	
		case R.id.textLossEventThreshold:
			AlertDialog.Builder alert = new AlertDialog.Builder(this); 
			alert.setTitle("Title");
			final EditText input = new EditText(this);
			// Decimal input is allowed so fractional dB values can be typed.
			input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
			alert.setView(input);
			alert.setTitle("Loss Event Threshold(dB)");

			input.setText("" + pref.getLossEventThresholdEx());

			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// values of 0.9 and above are clamped to 0.9 with a warning
					float lessLimit;
					// A cleared field keeps the current threshold.
					if (CommonUtil.isNull(input.getText().toString())) return;
					lessLimit = Float.valueOf(input.getText().toString());
						// The float is widened to double for this comparison, so 1.2 is clamped to
						// 0.9 with a warning, 0.5 is stored as typed, and typing exactly 0.9 takes
						// the else branch because 0.9f is just below the double 0.9.
						if (lessLimit >= 0.9) {
							Toast.makeText(context, getResources().getString(R.string.loss_warn), Toast.LENGTH_SHORT).show();
							mLossEventThreshold = 0.9f;
							textLossEventThreshold.setText("" + mLossEventThreshold);
							pref.setLossEventThresholdEx(mLossEventThreshold);
						} else {
							mLossEventThreshold = Float.valueOf(input.getText().toString());
							textLossEventThreshold.setText("" + mLossEventThreshold);
							pref.setLossEventThresholdEx(mLossEventThreshold);
						}
				}
			});

			alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}
			});
			alert.show();
			break;
		case R.id.textReflEventThreshold:
			AlertDialog.Builder alert1 = new AlertDialog.Builder(this); 
			alert1.setTitle("Title");
			final EditText input1 = new EditText(this);
			input1.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
			alert1.setView(input1);
			alert1.setTitle("Refl. Event Threshold(dB)");
			input1.setText("" + pref.getReflEventThresholdEx());

			alert1.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Unlike the loss threshold, no upper limit is applied here. The value
							// is stored at once. A cleared field keeps the current threshold.
							if (CommonUtil.isNull(input1.getText().toString())) return;
							mReflEventThreshold = Float.valueOf(input1.getText().toString());
							textReflEventThreshold.setText("" + mReflEventThreshold);
							pref.setReflEventThresholdEx(mReflEventThreshold);
						}
					});

			alert1.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Canceled.
				}
			});
			alert1.show();
			break;
		}
		
	}


	/**
	 * Canceled or failed results are ignored. Returned selections update only the views and
	 * working fields, not preferences, so a change reaches storage only where saveValue writes it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (resultCode != Activity.RESULT_OK) 
			return;
		
		String returnValue = data.getStringExtra( "SELECTED_VALUE" );
		int position = data.getIntExtra( "POSITION", 0 ) + 1;
		
		switch ( requestCode )
		{
		case REQ_WAVE_LEN:
			textWaveLength.setText( returnValue );
			mWaveLen = returnValue;
			break;
		case REQ_DISTANCE:
			textDistance.setText( returnValue );
			// A distance selection also re-parses the IOR from its formatted text, so mIOR takes
			// the four-decimal value shown.
			mDistanceSpan = Float.valueOf( returnValue );
			mIOR = Float.valueOf(textIOR.getText().toString());
			break;
		case REQ_PULSE_WIDTH:
			// AUTO is turned into -1 before parsing, so Integer.valueOf sees a number either way.
			if ( returnValue.equals("AUTO") ) 
			{
				textPulseWidth.setText( "AUTO" );
				returnValue = "-1";
			}
			else
			{
				textPulseWidth.setText( returnValue );
			}
			mPulse = Integer.valueOf( returnValue );
			break;
			
		case REQ_AVERAGE:
			textAverage.setText( returnValue );
			mAverage = Integer.valueOf( returnValue );
			break;
		// A single threshold selection sets both the loss and reflection thresholds to the same
		// value.
		case REQ_EVENT_THRESHOLD:
			textLossEventThreshold.setText( returnValue );
			textReflEventThreshold.setText( returnValue );
			mLossEventThreshold = Float.valueOf( returnValue );
			mReflEventThreshold = Float.valueOf( returnValue );
			break;
			
		}	
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
