/*
 * An activity that asks for one number. It reads EXTRA_KEY_INPUT_TYPE at start. On confirm it
 * parses the text as a float and returns it, with the type, on the launching intent as RESULT_OK.
 * Cancel returns RESULT_CANCELED on the same intent.
 */
package com.alnevex.otdrv3rt.view.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alnevex.otdrv3rt.R;

public class InputBoxPopup extends Activity implements View.OnClickListener {

	private static final String TAG = "InputBoxPopup";
	public static final String EXTRA_KEY_INPUT_TYPE = "INPUT_TYPE";
	public static final String EXTRA_KEY_INPUT_VALUE = "INPUT_VALUE";
	
	public static final int TYPE_ERROR = -1;
	public static final int TYPE_INTEGER = 1;
	public static final int TYPE_FLOAT = 2;
	
	private Context context;
	private Button btnConfirm, btnCancel;
	private EditText inputEdit;
	private int inputType;
	private float inputValue;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		this.setContentView(R.layout.common_input_popup);
		initLayout();
	}

	private void initLayout() {
		inputEdit = (EditText) findViewById(R.id.inputEdit);
		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(this);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);

		// A missing extra yields TYPE_ERROR, for which every confirm shows the error toast.
		inputType = getIntent().getIntExtra( EXTRA_KEY_INPUT_TYPE, TYPE_ERROR );

	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Reuses the launching intent, so its original extras travel back with the result.
		Intent intent = getIntent();
		switch (id) {
			case R.id.btnConfirm:
				inputValue = convertStringToInputType( inputType, inputEdit.getText().toString() );
				// -1 doubles as the failure marker, so a typed value of -1 is reported as an error
				// and never returned.
				if ( inputValue != TYPE_ERROR ) 
				{
					intent.putExtra(EXTRA_KEY_INPUT_VALUE, inputValue);
					intent.putExtra(EXTRA_KEY_INPUT_TYPE, inputType);
					setResult(RESULT_OK, intent);
					finish();
				} 
				else
				{
					Toast.makeText( context, "Value error!", Toast.LENGTH_SHORT ).show();
				}
				break;
			case R.id.btnCancel:
				setResult( RESULT_CANCELED, intent );
				finish();
				break;
		}
	}
	
	private float convertStringToInputType(int inputType, String strFloatNInt)
	{		
		float res = 0;
		switch (inputType) 
		{
			case TYPE_ERROR:
				res = TYPE_ERROR;
				break;
			case TYPE_INTEGER:
			// Both types parse as float, so "12.5" is accepted even for TYPE_INTEGER.
			case TYPE_FLOAT:
				res = TYPE_ERROR;
				try
				{
					res = Float.parseFloat( strFloatNInt );
				}
				catch( NumberFormatException e ) {}
				
				break;
		}
		return res;
	}
}
