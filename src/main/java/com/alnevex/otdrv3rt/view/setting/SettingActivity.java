/*
 * Shows the stored measurement settings so the user can edit them, and saves them back to
 * PrefManager. onCreate looks up the views and fills the buttons and checkboxes from the
 * preferences. Each value button opens ListViewPopup through pick, and onActivityResult writes the
 * chosen text back onto that button. On Confirm, readVariable reparses every label and
 * range-checks it, and setSettingValue stores the values only if all of them pass. Init refills
 * the labels with the PrefManager defaults without storing them, and Cancel closes the screen
 * without writing anything.
 */
package com.alnevex.otdrv3rt.view.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alnevex.otdrv3rt.R;
import com.alnevex.otdrv3rt.common.CommonUtil;
import com.alnevex.otdrv3rt.preference.PrefManager;
import com.alnevex.otdrv3rt.view.common.CustomDialog;
import com.alnevex.otdrv3rt.view.common.ListViewPopup;

public class SettingActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "SetupActivity";
    /**
     * Request codes handed to startActivityForResult by pick; onActivityResult switches on them to
     * tell which button the returned choice belongs to.
     */
    private static final int REQ_DISTANCE = 1;
    private static final int REQ_PULSE = 3;
    private static final int REQ_IOR = 4;
    private static final int REQ_WAVE_LEN = 5;
    private static final int REQ_RSO = 6;
    private static final int REQ_FIBER = 7;

    private Context context;
    private PrefManager pref;

    private TextView textTechnique;
    private EditText  editLoss;
    private CheckBox  checkBoxFastMode;
    private CheckBox  checkBoxSorSaveMode;
    private CheckBox  checkBoxCodedPulseMode;

    private Button    btnFiber;
    private Button    btnDistance;
    private Button    btnPulse;
    private Button    btnIOR;
    private Button    btnWaveLength;
    private Button    btnConfirm;
    private Button    btnCancel;
    private Button    btnInit;

    /**
     * Parsed copies of the on-screen values: readVariable fills them from the labels and
     * setSettingValue writes them to the preferences, so they only hold checked values after
     * readVariable returns true.
     */
    private String    mTechnique;
    private float     mLoss;
    private int       mFiber;
    private float     mDistance;
    private int       mSecond;
    private int       mPulse;
    private float     mIOR;
    private int       mWaveLen;
    /**
     * Mode flags are 0 or 1, taken from the checkbox states.
     */
    private int       mFastMode;
    private int       mSorSaveMode;
    private int       mCodedPulseMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        pref = PrefManager.getInstance(context);
        // The layout must be set before initLayout, and initLayout must run before
        // getSettingValue, because showValues writes into the views that initLayout looks up; in
        // any other order those fields would still be null.
        setContentView(R.layout.activity_setup_new);

        // initialize layout
        initLayout();

        // get setting value
        getSettingValue();
    }

    private void initLayout() {
        textTechnique = (TextView) findViewById(R.id.textAverage);
        textTechnique.setOnClickListener(this);
        editLoss = (EditText) findViewById(R.id.editLoss);
        btnFiber = (Button)findViewById(R.id.btnFiber);
        btnFiber.setOnClickListener(this);
        btnDistance = (Button)findViewById(R.id.btnDistanceSpan);
        btnDistance.setOnClickListener(this);
        btnPulse = (Button)findViewById(R.id.btnPulseWidth);
        btnPulse.setOnClickListener(this);
        btnIOR = (Button)findViewById(R.id.btnIOR);
        btnIOR.setOnClickListener(this);
        btnWaveLength = (Button)findViewById(R.id.btnWaveLength);
        btnWaveLength.setOnClickListener(this);
        btnConfirm = (Button)findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);
        btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnInit = (Button)findViewById(R.id.btnInit);
        btnInit.setOnClickListener(this);
        checkBoxFastMode = (CheckBox) findViewById(R.id.checkbox);
        checkBoxSorSaveMode = (CheckBox) findViewById(R.id.checkboxSor);
        checkBoxCodedPulseMode = (CheckBox) findViewById(R.id.checkboxCoded1Pulse0);
    }

    /**
     * Fills the labels from the stored preferences; a stored pulse of -1 appears as Auto.
     */
    private void getSettingValue() {
        showValues(pref.getEndOfFiber(), pref.getDistance(), pref.getPulse(), pref.getIOREx(), pref.getWaveLength(),
                pref.getFastMode(), pref.getSorSaveMode());
    }

    /** Shows the values in the labels readVariable parses. */
    private void showValues(int fiber, float distance, int pulse, float ior, int waveLen, int fastMode, int sorSaveMode) {
        btnFiber.setText(String.valueOf(fiber));
        btnDistance.setText(distance + " Km");
        // -1 is the automatic-pulse marker; readVariable and onActivityResult turn the Auto label
        // back into -1.
        btnPulse.setText(pulse == -1 ? "Auto" : String.valueOf(pulse));
        btnIOR.setText(String.valueOf(ior));
        String[] waveLengths = getResources().getStringArray(R.array.setup_wavelength);
        // Only indices 1 up to the array length minus one are shown, so index 0 or an out-of-range
        // value leaves the label's earlier text; with waveLen 2 the label becomes the array's
        // third entry.
        if (waveLen >= 1 && waveLen < waveLengths.length) btnWaveLength.setText(waveLengths[waveLen]);
        checkBoxFastMode.setChecked(fastMode == 1);
        checkBoxSorSaveMode.setChecked(sorSaveMode == 1);
    }

    /** Opens the list picker for a value; the choice comes back to onActivityResult. */
    private void pick(int items, String item, int requestCode) {
        Intent intent = new Intent(context, ListViewPopup.class);
        intent.putExtra(ListViewPopup.EXTRA_KEY_ITEMS, getResources().getStringArray(items));
        intent.putExtra(ListViewPopup.EXTRA_KEY_ITEM, item);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Throws NumberFormatException when a label cannot be parsed; onClick catches it and shows a
     * toast. A value readVariable refuses stores nothing.
     */
    private boolean setSettingValue() throws NumberFormatException {

        // Validation runs before any write, so a refused value leaves every preference unchanged.
        boolean isResult = readVariable();
        if (!isResult) return false;

        pref.setEndOfFiber(mFiber);
        pref.setDistance(mDistance);
        pref.setSecond(mSecond);
        pref.setPulse(mPulse);
        pref.setIOR_usingIOREx(mIOR);
        pref.setWaveLength(mWaveLen);

        if(checkBoxFastMode.isChecked()){
            mFastMode = 1;
        } else mFastMode = 0;

        if(checkBoxSorSaveMode.isChecked())
            mSorSaveMode = 1;
        else mSorSaveMode = 0;

        pref.setFastMode(mFastMode);
        pref.setSorSaveMode(mSorSaveMode);

        return isResult;
    }

    private boolean readVariable() throws NumberFormatException {
        mTechnique = textTechnique.getText().toString();
        // An empty or non-numeric loss box throws here before any range check, and onClick reports
        // that as a generic input error.
        mLoss = Float.parseFloat(editLoss.getText().toString());

        mFiber = Integer.parseInt(btnFiber.getText().toString());
        // Fiber is accepted from 5 to 10 inclusive; 4 or 11 shows a toast and returns false, and
        // checking stops at the first refused value.
        if((mFiber < 5) || (mFiber > 10)) {
            Toast.makeText(context, "Out of Range.(5db ~ 10db)", Toast.LENGTH_SHORT).show();
            return false;
        }
        mDistance = Float.parseFloat(CommonUtil.convertStringToDigString( btnDistance.getText().toString()));
        // Only an upper bound is checked: 30 passes, 30.5 is refused.
        if(mDistance > 30f) {
            Toast.makeText(context, "Out of Range.(0 ~ 30Km)", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Auto maps to -1, the same marker showValues turns into Auto; any other label is parsed
        // as a number.
        if( btnPulse.getText().equals("Auto") ) mPulse = -1;
        else mPulse = Integer.parseInt(CommonUtil.convertStringToDigString(btnPulse.getText().toString()));

        mIOR = Float.parseFloat(CommonUtil.convertStringToDigString(btnIOR.getText().toString()));
        // IOR must lie between 1.00 and 2.00 inclusive: 1.4682 passes, 2.01 is refused.
        if((mIOR < 1.00f) || (mIOR > 2.00f)) {
            Toast.makeText(context, "Out of Range.(1.0f ~ 2.0f)", Toast.LENGTH_SHORT).show();
            return false;
        }

        // The wavelength index comes from matching the label text exactly against three names; a
        // label that matches none leaves mWaveLen with the value onActivityResult or an earlier
        // call set.
        if(btnWaveLength.getText().toString().equals("SM1310nm"))
            mWaveLen = 1;
        else if(btnWaveLength.getText().toString().equals("SM1625nm"))
            mWaveLen = 2;
        else if(btnWaveLength.getText().toString().equals("MM1300nm"))
            mWaveLen = 3;

        if(checkBoxFastMode.isChecked()){
            mFastMode = 1;
        } else mFastMode = 0;
        if((mFastMode != 0) && (mFastMode != 1)) {
            Toast.makeText(context, "Out of Range.(FastMode 0 , 1)", Toast.LENGTH_SHORT).show();
            return false;
        }

        if(checkBoxSorSaveMode.isChecked())
            mSorSaveMode = 1;
        else mSorSaveMode = 0;
        if((mSorSaveMode != 0) && (mSorSaveMode != 1)) {
            Toast.makeText(context, "Out of Range.(SorSaveMode 0 , 1)", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }


    /**
     * Puts the PrefManager defaults on the labels and checkboxes only; nothing is stored until
     * Confirm succeeds, so Cancel after Init keeps the old preferences.
     */
    private void getDefaultValue() {
        showValues(PrefManager.DEFAULT_END_OF_FIBER, PrefManager.DEFAULT_DISTANCE, PrefManager.DEFAULT_PULSE,
                PrefManager.DEFAULT_IOR, PrefManager.DEFAULT_WAVE_LENGTH, PrefManager.DEFAULT_FAST_MODE,
                PrefManager.DEFAULT_SOR_SAVE_MODE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onClick(View v) {
        CustomDialog customDialog;
        switch(v.getId()) {
            case R.id.textAverage:
                if(textTechnique.getText().toString().equals("LS")) textTechnique.setText("LS");
                else textTechnique.setText("LS");
                break;
            case R.id.btnFiber:
                pick(R.array.setup_fiber, null, REQ_FIBER);
                break;
            case R.id.btnDistanceSpan:
                pick(R.array.setup_distance, null, REQ_DISTANCE);
                break;
            case R.id.btnPulseWidth:
                pick(R.array.pulsewidth_ex, null, REQ_PULSE);
                break;
            case R.id.btnIOR:
                // The Input row opens the number box, and the typed IOR keeps four places.
                pick(R.array.setup_ior, ListViewPopup.ITEM_IOR, REQ_IOR);
                break;
            case R.id.btnWaveLength:
                pick(R.array.setup_wavelength, null, REQ_WAVE_LEN);
                break;
            // A false result means readVariable has already shown its own range toast, so the
            // method just returns; a parse failure shows the generic toast instead.
            case R.id.btnConfirm:
                try {
                    if(!setSettingValue()) return;
                } catch (NumberFormatException e) {
                    Toast.makeText(context, "Please check the input value.", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The dialog is made non-cancelable, and its positive button dismisses it and
                // finishes the activity; the settings are already saved before the dialog appears.
                customDialog = new CustomDialog(context);
                customDialog.setCancelable(false);
                customDialog.setTitle(R.string.common_dialog_title);
                customDialog.setMessage(R.string.dialog_msg_save_completed);
                customDialog.setPositiveButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        customDialog.dismiss();
                        finish();
                    }
                });
                customDialog.setNegativeButton(null);
                customDialog.show();
                break;
            case R.id.btnCancel:
                // Leaves without writing anything, so label edits and Init defaults are dropped.
                finish();
                break;
            case R.id.btnInit:
                getDefaultValue();
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns before data is read, so every label keeps its text.
        if(resultCode != RESULT_OK) return;
        // Each branch writes the chosen text to its label and parses it into the matching field;
        // on Confirm readVariable reparses the labels, so the label text is what gets saved,
        // except that mWaveLen keeps this value when the label matches none of the three known
        // names.
        String returnValue = data.getStringExtra("SELECTED_VALUE");
        switch(requestCode) {
            case REQ_DISTANCE:
                btnDistance.setText(returnValue);
                mDistance = Float.parseFloat(CommonUtil.convertStringToDigString(returnValue));
                break;
            case REQ_PULSE:
                btnPulse.setText(returnValue);
                // The label is compared after setText, so a returned Auto gives -1, just as in
                // readVariable.
                if( !btnPulse.getText().equals("Auto") ) mPulse = Integer.parseInt(CommonUtil.convertStringToDigString(returnValue));
                else mPulse = -1;
                break;
            case REQ_IOR:
                btnIOR.setText(returnValue);
                mIOR = Float.parseFloat(CommonUtil.convertStringToDigString(returnValue));
                break;
            case REQ_WAVE_LEN:
                btnWaveLength.setText(returnValue);
                mWaveLen = (int)Float.parseFloat(CommonUtil.convertStringToDigString(returnValue));
                break;
            case REQ_FIBER:
                btnFiber.setText(returnValue);
                mFiber = Integer.parseInt(CommonUtil.convertStringToDigString(returnValue));
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
