/*
 * An activity that lists a trace's key events, received as a serialized ArrayList under
 * EXTRA_EVENT_LIST. ListAdapter formats one row per event. Tapping a row parses its location text
 * back into kilometres and stores it through PrefManager.setEventClick before finishing; the
 * confirm button stores 0 instead. The choice is handed back through preferences, not as an
 * activity result. convertForExcel copies the six text fields of a given row view into the public
 * e* fields.
 */
package com.alnevex.otdrv3rt.view.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnevex.otdrv3rt.R;
import com.alnevex.otdrv3rt.preference.PrefManager;
import com.alnevex.otdrv3rt.sor.KeyEvents;
import com.alnevex.otdrv3rt.view.measurement.MeasureActivity;

import java.util.ArrayList;
import java.util.Locale;

public class EventListDialog extends Activity {

	private static final String TAG = "EventListDialog";
	private Context context;
	private Button btnConfirm;
	private ListView fileListView;
	private ListAdapter listAdapter;
	/**
	 * Null when the intent lacks the extra; initListView then shows a toast instead of a list.
	 */
	public ArrayList<KeyEvents.EventItemReal> arrayList;

	public static final String EXTRA_EVENT_LIST = "EXTRA_EVENT_LIST";

	public PrefManager pref;
	public MeasureActivity ma;

	/**
	 * Overwritten by getView for every row drawn, so these hold the values of the last row
	 * rendered, not of a selected one.
	 */
	public int pos;
	public String str;
	public float locType, lossType, reflType;

	public String eLoc;
	public String eLoss;
	public String eRefl;
	public String eNo;
	public String eType;
	public String eTech;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		this.setContentView(R.layout.activity_dialog_event);
		pref = new PrefManager(context);
		ma = new MeasureActivity();

		// The cast is unchecked, so the caller must put an ArrayList of KeyEvents.EventItemReal
		// under this key.
		arrayList = (ArrayList<KeyEvents.EventItemReal>)this.getIntent().getSerializableExtra(EXTRA_EVENT_LIST);
		
		initLayout();
	}

	private void initLayout() {
		fileListView = (ListView) findViewById(R.id.eventListView);
		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing without a choice stores 0 as the clicked location.
				pref.setEventClick(0);
				finish();
			}
		});

		initListView();
	}

	private void initListView() {

		if (arrayList != null) {

			listAdapter = new ListAdapter(this, R.layout.event_list_item,
					arrayList);
			fileListView.setAdapter(listAdapter);
			fileListView.setOnItemClickListener(listEvent);
		} else {
			Toast.makeText(context, "파일이 존재하지 않습니다.", Toast.LENGTH_SHORT).show();
		}
	}

	/*
	 * list를 클릭하면 선택한 위치를 저장하고 창을 닫는다.
	 */
	public AdapterView.OnItemClickListener listEvent = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long l) {
			int i = position + 1;
			TextView temp = (TextView) view.findViewById(R.id.textEventLoc);
			str = temp.getText().toString();

			// Reverses getView's format: "1234.50m" becomes "1234.50", then 1234.50 / 1000 gives
			// 1.2345 km. Parsing relies on the point separator forced there with Locale.US.
			String strNum = str.replace("m", "");
			double diskm = Double.parseDouble(strNum) / 1000;
			float eventLoc = (float)diskm;
			pref.setEventClick(eventLoc);

			finish();
		}
	};
	
	/**
	 * The view must be a row inflated from event_list_item; otherwise the lookups find no
	 * TextViews.
	 */
	public void convertForExcel(View view) {
		

		TextView eventLoc = (TextView) view.findViewById(R.id.textEventLoc);
		this.eLoc = eventLoc.getText().toString();
		
		TextView eventLoss = (TextView) view.findViewById(R.id.textEventLoss);
		this.eLoss = eventLoss.getText().toString();
		
		TextView eventRefl = (TextView) view.findViewById(R.id.textEventRefl);
		this.eRefl = eventRefl.getText().toString();
		
		TextView eventNo = (TextView) view.findViewById(R.id.textEventNo);
		this.eNo = eventNo.getText().toString();

		TextView eventType = (TextView) view.findViewById(R.id.textEventType);
		this.eType = eventType.getText().toString();

		TextView eventTech = (TextView) view.findViewById(R.id.textEventTechnique);
		this.eTech = eventTech.getText().toString();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Keeps a reference to the caller's list, so rows reflect that list's current contents.
	 */
	class ListAdapter extends BaseAdapter {
		Context ctx;
		int itemLayout;
		ArrayList<KeyEvents.EventItemReal> eventList = null;

		public ListAdapter(Context ctx, int itemLayout,
				ArrayList<KeyEvents.EventItemReal> eventList) {
			this.ctx = ctx;
			this.itemLayout = itemLayout;
			this.eventList = eventList;
		}

		@Override
		public int getCount() {
			return eventList.size();
		}

		@Override
		public Object getItem(int position) {
			return eventList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are, so each field below must be set on every call
			// to avoid showing stale text.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) ctx
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(itemLayout, parent, false);
			}
			
			
			// Numbers rows from 1; position 0 is shown as "1. ".
			pos = position + 1;
			KeyEvents.EventItemReal event = eventList.get(position);
			
			
			TextView eventType = (TextView) convertView.findViewById(R.id.textEventType);
			
			if(event.getEventType().contains("1F"))
			{
				eventType.setText("Refl");
			}
			else if(event.getEventType().contains("0F"))
			{
				eventType.setText("Non-Ref");
			}
			else
			{
				eventType.setText(event.getEventType());
			}
			
			eventType.setText(event.getEventCmt());
			
			
			
			locType = event.getEventLocationKm();
			lossType = event.getEventLoss();
			reflType = event.getEventReflect();
			String eventDetect = event.getEventCmt();
			
			// Non-END events are labelled by loss band: [5,8) gives SPLIT(1:4), [8,11) gives 1:8,
			// [11,15) gives 1:16 and [15,18) gives 1:32. For example, a loss of 9.2 dB gives
			// SPLIT(1:8).
			if(!eventDetect.equals("END") && lossType >= 5 && lossType < 8)
			{
				TextView type = (TextView) convertView.findViewById(R.id.textEventTechnique);
				type.setText("SPLIT(1:4)");
			}
			else if(!eventDetect.equals("END") && lossType >= 8 && lossType < 11)
			{
				TextView type = (TextView) convertView.findViewById(R.id.textEventTechnique);
				type.setText("SPLIT(1:8)");
			}
			else if(!eventDetect.equals("END") && lossType >= 11 && lossType < 15)
			{
				TextView type = (TextView) convertView.findViewById(R.id.textEventTechnique);
				type.setText("SPLIT(1:16)");
			}
			else if(!eventDetect.equals("END") && lossType >= 15 && lossType < 18)
			{
				TextView type = (TextView) convertView.findViewById(R.id.textEventTechnique);
				type.setText("SPLIT(1:32)");
			}
			else
			{
				TextView type = (TextView) convertView.findViewById(R.id.textEventTechnique);
				// Set to empty explicitly so a recycled row cannot keep a split label from an
				// earlier event.
				type.setText("");
			}
			
			
			TextView textEventLoc = (TextView) convertView
					.findViewById(R.id.textEventLoc);

			// Kilometres times 1000 with two decimals, e.g. 1.2345 km gives "1234.50m", with a point
			// in any locale because listEvent parses this text back.
			textEventLoc.setText(String.format(Locale.US, "%.2f",
					event.getEventLocationKm() * 1000) + "m");

			TextView textEventLoss = (TextView) convertView
					.findViewById(R.id.textEventLoss);

			// Uses the default locale, so the decimal separator may be a comma here. Only the
			// location text is parsed back, so only it is pinned to Locale.US.
			textEventLoss.setText(String.format("%.3f", event.getEventLoss())
					+ "dB");

			TextView textEventRefl = (TextView) convertView
					.findViewById(R.id.textEventRefl);

			textEventRefl.setText(String.format("%.2f",
					event.getEventReflect()) + "dB");
			
			
			TextView textEventNo = (TextView) convertView
					.findViewById(R.id.textEventNo);
			
			

			// Displayed as "N. " using the one-based pos computed above.
			textEventNo.setText(pos + ". ");
			
			return convertView;
		}
	}

}
