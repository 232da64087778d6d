/*
 * Shows a single-choice list built from the ITEMS extra and returns the chosen row together with a
 * value string. The first string is the title and the rest are the rows. Tapping a row updates the
 * itemChecked flags, then either copies the row text into textInputValue or, for a row containing
 * "Input", opens InputBoxPopup and fills textInputValue from its float result. Confirm writes the
 * first checked index and the current value into the launching intent and finishes with RESULT_OK;
 * Cancel finishes without setting a result.
 */
package com.alnevex.otdrv3rt.view.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alnevex.otdrv3rt.R;
import com.alnevex.otdrv3rt.common.CommonUtil;

public class ListViewPopup extends Activity implements View.OnClickListener {
	private static final String TAG = ListViewPopup.class.getSimpleName();
	/**
	 * Request code passed to startActivityForResult for InputBoxPopup and matched again in
	 * onActivityResult.
	 */
	private static final int RESULT_INPUT_BOX = 1;

	public static final String EXTRA_KEY_POSITION = "POSITION";
	public static final String EXTRA_KEY_SEL_VALUE = "SELECTED_VALUE";
	public static final String EXTRA_KEY_ITEMS = "ITEMS";
	public static final String EXTRA_KEY_ITEM = "ITEM";

	public static final String ITEM_IOR = "IOR";

	// view declaration
	private TextView titleText;
	private TextView textInputValue;
	private ListView listView;
	private Button btnConfirm;
	private Button btnCancel;

	private ListAdapter adapter;
	private String[] items;
	private Intent intent;

	private int selPosition;
	private float inputValue;
	private String selectItem;
	/**
	 * One flag per list row; a row click leaves exactly one of them true, and getView draws the
	 * radio buttons from them.
	 */
	private boolean[] itemChecked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.listview_popup);
		
		initLayout();

		intent = getIntent();
		items = intent.getStringArrayExtra(EXTRA_KEY_ITEMS);
		selectItem = intent.getStringExtra(EXTRA_KEY_ITEM);

		// Needs at least two strings, since items[1] is both the starting value and the first row.
		// For example {"Title", "A", "Input"} shows title "Title", value "A", and rows "A" and
		// "Input".
		titleText.setText(items[0]);
		textInputValue.setText(items[1]);

		// Sized to the rows only, without the title. Row 0 starts checked, so Confirm returns
		// position 0 and items[1] if nothing is tapped.
		itemChecked = new boolean[items.length-1];
		itemChecked[0] = true;

		adapter = new ListAdapter(this, R.layout.popup_list_item, items);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(adapter);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void initLayout() {

		// titleText
		titleText = (TextView) findViewById(R.id.titleText);
		textInputValue = (TextView) findViewById(R.id.textInputValue);

		listView = (ListView) findViewById(R.id.dialoglist);

		// Confirm button
		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(this);

		// Cancel button
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnConfirm:
			// Takes the first checked index; if none were true, selPosition would keep its last
			// value, which starts at 0.
			for (int i = 0; i < itemChecked.length; i++) {
				if(itemChecked[i]){
					selPosition = i;
					break;
				}
			}
			// The extras go onto the intent this activity was started with, so the caller also
			// gets its own ITEMS and ITEM extras back.
			intent.putExtra(EXTRA_KEY_POSITION, selPosition);
			intent.putExtra(EXTRA_KEY_SEL_VALUE, textInputValue.getText().toString());
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;

		case R.id.btnCancel:
			finish();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled input box leaves textInputValue empty, because the row click cleared it
		// before launching.
		if (resultCode != RESULT_OK) {
			inputValue = -1.0F;
			return;
		}

		if (requestCode == RESULT_INPUT_BOX) {
			inputValue = data.getFloatExtra("INPUT_VALUE", -1.0F);
			int type = data.getIntExtra("INPUT_TYPE", -1);

			switch (type) {
			case InputBoxPopup.TYPE_INTEGER:
				// integer input
				textInputValue.setText(String.format("%d", (int) inputValue));
				break;
			case InputBoxPopup.TYPE_FLOAT:
				// decimal input
				if(!CommonUtil.isNull(selectItem) && selectItem.equals(ITEM_IOR)){
					textInputValue.setText(String.format("%.4f", inputValue));
				}else{
					textInputValue.setText(String.format("%.2f", inputValue));
				}
				break;
			// -1 is the fallback when the result carries no INPUT_TYPE; the value text then shows
			// a fixed error message.
			case -1:
				textInputValue.setText("입력오류");
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Adapter over the rows that reads and writes the outer itemChecked array and textInputValue
	 * directly.
	 */
	class ListAdapter extends BaseAdapter {
		String[] titleList = null;

		Context ctx;
		int itemLayout;

		public ListAdapter(Context ctx, int itemLayout, String[] titleList) {
			this.ctx = ctx;
			this.itemLayout = itemLayout;
			// Copies every entry except index 0, the title, so row position p maps to items[p + 1]
			// and to itemChecked[p].
			this.titleList = new String[titleList.length - 1];

			for (int i = 0; i < titleList.length; i++) {
				if (i != 0) {
					this.titleList[i - 1] = titleList[i];
				}
			}
		}

		@Override
		public int getCount() {
			return titleList.length;
		}

		@Override
		public Object getItem(int position) {
			return titleList[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(itemLayout, parent, false);
			}
			final RadioButton selBtn = (RadioButton) view.findViewById(R.id.checkbtn);
			final TextView textItem = (TextView) view.findViewById(R.id.locationtextview);
			textItem.setText(titleList[position]);
			// The radio button only displays state; the click is handled on the whole row view so
			// it can update itemChecked.
			selBtn.setClickable(false);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i = 0; i < itemChecked.length; i++) {
						itemChecked[i] = position == i ? true : false;
						selBtn.setChecked(itemChecked[i]);
					}
					
					// Rows are matched by text: any row containing "Input" asks for a typed value
					// instead of using its own text.
					if(textItem.getText().toString().contains("Input")){
						textInputValue.setText("");

						Intent intent = new Intent(ctx, InputBoxPopup.class);
						intent.putExtra("INPUT_TYPE", InputBoxPopup.TYPE_FLOAT);
						startActivityForResult(intent, RESULT_INPUT_BOX);
					}else{
						textInputValue.setText(textItem.getText());
					}
					
					// Rebinds the visible rows so each radio button is set from the updated
					// itemChecked, which unchecks the previous choice.
					notifyDataSetChanged();
				}
			});

			// Set on every bind because a recycled view keeps the checked state of the row it
			// showed before.
			if (!itemChecked[position]) {
				selBtn.setChecked(false);
			} else {
				selBtn.setChecked(true);
			}

			return view;
		}
	}
}
