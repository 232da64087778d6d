/*
 * Lets the user name a finished measurement and saves it by renaming the file temp.sor under
 * Const.BASIC_PATH to a prefix plus a chosen name with a .sor extension. onCreate reads an event
 * list from the launching intent, then initLayout lists the base directory, builds a default name
 * from the current time and stored measurement settings, and restores the last prefix. Tapping a
 * directory row reloads the list and the directory label. Confirm stores the prefix in preferences
 * and then renames, and Cancel closes without touching the file.
 */
package com.alnevex.otdrv3rt.view.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnevex.otdrv3rt.R;
import com.alnevex.otdrv3rt.common.CommonUtil;
import com.alnevex.otdrv3rt.common.Const;
import com.alnevex.otdrv3rt.preference.PrefManager;
import com.alnevex.otdrv3rt.sor.KeyEvents;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class SaveDialog extends Activity implements View.OnClickListener {
	private static final String TAG = "SaveDialog";

	public static final String EXTRA_SOR_FILE = "EXTRA_SOR_FILE";
	private static final String TEMP_FILE = Const.BASIC_PATH + "temp";

	public static final String EXTRA_EVENT_LIST = "EXTRA_EVENT_LIST";

	private Button btnConfirm,btnCancel;
	private EditText sorfile,editPrefix;
	private TextView sor_file,textPrefix,textSaveFileName;
	private ListView fileListView;
	private ArrayList<FileItem> arrayList;
	private ListAdapter listAdapter;
	private String basicPath;
	private PrefManager pref;

	private String  oldPrefix,filename1,justmeas,automeas;
	private String  datetime,date,time,sor,prefix;
	/**
	 * These formatters and nowDate are set once when the activity object is built, so the default
	 * name keeps that instant even if the dialog stays open.
	 */
	DateFormat sdFormat = new SimpleDateFormat("yyMMdd_HHmmss");
	DateFormat sdFormat1 = new SimpleDateFormat("yyyy/MM/dd");
	DateFormat sdFormat2 = new SimpleDateFormat("HH:mm:ss");
	Date nowDate= new Date();
	//xls
	private  ArrayList<ItemExcel> mItems = new ArrayList<ItemExcel>();
	public ArrayList<KeyEvents.EventItemReal> arrayList1;
	//event Excel print out
	private  ArrayList<ItemEventExcel> mEvents= new ArrayList<ItemEventExcel>();
	private Context context;
	private Bitmap bitmap;
	public String eNo,eLoss,eType,eLoc,eRefl,eTech;
//Xls End
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.activity_dialog_save);
		 pref = new PrefManager(context.getApplicationContext());
		// getSerializableExtra returns null when the intent has no such extra, so arrayList1 may
		// be null here.
		arrayList1 = (ArrayList<KeyEvents.EventItemReal>) getIntent().getSerializableExtra(EXTRA_EVENT_LIST);
		initLayout();
}
	private void initLayout() {
		sorfile = (EditText) findViewById(R.id.editFileName);
		sor_file = (TextView) findViewById(R.id.textDirectoryName);
		textSaveFileName = (TextView) findViewById(R.id.textSaveFileName);
		textSaveFileName.setOnClickListener(this);
		// listview 는 파일의 list가 들어가야 한다.
		fileListView = (ListView) findViewById(R.id.fileListView);
		//여기서 기본 경ㄹ 설정
		basicPath = Const.BASIC_PATH;

		// The first argument is the root and the second the directory to show; both start at the
		// base path, and row clicks later pass a new current path with the same root.
		arrayList = FileItem.getFileList(basicPath, basicPath, FileItem.SAVE_FILE);
		sor_file.setText(FileItem.getDirectoryName(basicPath));
		initListView();

		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(this);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);

		editPrefix=(EditText)findViewById(R.id.editPrefix);
		editPrefix.setSelection(editPrefix.length());
		textPrefix=(TextView)findViewById(R.id.textPrefix);
		textPrefix.setOnClickListener(this);
		datetime=sdFormat.format(nowDate);
		date=sdFormat1.format(nowDate);
		time=sdFormat2.format(nowDate);
		// Both suffixes share wavelength and pulse, for example pulse width 10 gives "_..._10ns_";
		// automeas then adds "Auto-" and the auto distance, while justmeas adds the fixed distance
		// span.
		automeas="_"+pref.getWavelenString()+"_"+pref.getRealPulseWidth()+"ns_"+"Auto-"+pref.getAutoKm()+"km";
		justmeas="_"+pref.getWavelenString()+"_"+pref.getRealPulseWidth()+"ns_"+pref.getDistanceSpanEx()+"km";

		// A distance span of 0 selects the auto suffix, so span 0 with auto distance 20 gives a
		// name ending "ns_Auto-20km", while span 5 gives one ending "ns_5km".
		if(pref.getDistanceSpanEx()==0){filename1=datetime+automeas;}		else {filename1=datetime+justmeas;}
		textSaveFileName.setText(filename1);
		sorfile.getText();
		sorfile.setText(filename1);
		// The prefix is shown both as a label and in the edit field so the user starts from the
		// last saved value.
		oldPrefix=pref.getPrefix();
		textPrefix.setText(oldPrefix);
		editPrefix.getText();
		editPrefix.setText(oldPrefix);
	}
	/**
	 * A new adapter is built on every call, so after navigation the list shows whatever arrayList
	 * currently holds; a null list leaves the old adapter in place and only shows a toast.
	 */
	private void initListView() {
		if (arrayList != null) {
			listAdapter = new ListAdapter(this, R.layout.file_list_item, arrayList);
			fileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			fileListView.setAdapter(listAdapter);
		} else {
			Toast.makeText(context, "파일이 존재하지 않습니다.", Toast.LENGTH_SHORT).show();
		}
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
		int id = v.getId();
		switch (id) {
			case R.id.btnConfirm:
				// An empty name field is refilled with the default name, so sor below is never
				// empty unless the default is.
				if (CommonUtil.isNull(sorfile.getText().toString())) {
					sorfile.getText().toString();
					sorfile.setText(filename1);
				}
				prefix = editPrefix.getText().toString();
				// The prefix is written to preferences before the rename, so it is kept even when
				// the rename fails.
				pref.setPrefix(prefix);
				sor = sorfile.getText().toString();

					// With an empty prefix the name is used alone; otherwise an underscore joins
					// them, so prefix "A" and name "trace1" give Const.BASIC_PATH +
					// "A_trace1.sor". The target is always under the base path, not the directory
					// being browsed.
					if (CommonUtil.isNull(editPrefix.getText().toString())) {
						String nfilename = Const.BASIC_PATH + prefix+ sor;
						File oldFile = new File(Const.BASIC_PATH + "temp.sor");
						File newFile = new File(nfilename + ".sor");
						// renameTo reports failure by returning false rather than throwing; on
						// failure the dialog stays open so the user can change the name and retry.
						boolean isResult = oldFile.renameTo(newFile);
						if (isResult) {
							Toast.makeText(context, getResources().getString(R.string.file_saved), Toast.LENGTH_SHORT).show();
							finish();
						} else {Toast.makeText(context, getResources().getString(R.string.file_failed), Toast.LENGTH_SHORT).show();}
						return;
					} else {
						String nfilename = Const.BASIC_PATH + prefix + "_" + sor;
						File oldFile = new File(Const.BASIC_PATH + "temp.sor");
						File newFile = new File(nfilename + ".sor");
						boolean isResult = oldFile.renameTo(newFile);
						if (isResult) {
							Toast.makeText(context, getResources().getString(R.string.file_saved), Toast.LENGTH_SHORT).show();
							finish();
						} else {Toast.makeText(context, getResources().getString(R.string.file_failed), Toast.LENGTH_SHORT).show();}
					}

			break;
			// Cancel leaves temp.sor as it is.
			case R.id.btnCancel: finish();
			break;
		}
	}
	/**
	 * 파일 리스트 adapter
	 */
	class ListAdapter extends BaseAdapter {
		Context ctx;
		int itemLayout;
		ArrayList<FileItem> titleList = null;

		/**
		 * The adapter keeps the given list reference and does not copy it; navigation replaces the
		 * whole adapter instead of changing this list.
		 */
		public ListAdapter(Context ctx, int itemLayout, ArrayList<FileItem> color) {
			this.ctx = ctx;
			this.itemLayout = itemLayout;
			this.titleList = color;
		}

		@Override
		public int getCount() {
			return titleList.size();
		}

		@Override
		public Object getItem(int position) {
			return titleList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every branch below must set the icon and the save-name
			// visibility itself; that label is hidden first and shown only for the two save entry
			// types.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(itemLayout, parent, false);
			}

			final FileItem fileItem = titleList.get(position);

			ImageView fileImage = (ImageView) convertView.findViewById(R.id.fileImage);
			TextView textFileName = (TextView) convertView.findViewById(R.id.textFileName);
			textFileName.setText(fileItem.getName());
			TextView textSaveName = (TextView) convertView.findViewById(R.id.textSaveName);
			textSaveName.setVisibility(View.GONE);
			switch (fileItem.getType()) {
				case FileItem.TYPE_PREV_DIR:
				case FileItem.TYPE_DIRECTORY:
					fileImage.setImageResource(R.drawable.type_00_folder);
					break;

				case FileItem.TYPE_MEDIA:
					fileImage.setImageResource(R.drawable.type_01_media);
					break;

				case FileItem.TYPE_APPLICATION:
					fileImage.setImageResource(R.drawable.type_02_application);
					break;

				case FileItem.TYPE_OTDR_DATA:
				case FileItem.TYPE_SOR_DATA:
					fileImage.setImageResource(R.drawable.type_03_otdr_data);
					break;

				case FileItem.TYPE_SAVE_SERVER:
				case FileItem.TYPE_SAVE_SDCARD:
					// No icon; a recycled row's earlier icon is cleared.
					fileImage.setImageDrawable(null);
					fileImage.setBackgroundColor(0);
					textSaveName.setVisibility(View.VISIBLE);
					break;
				default:
					fileImage.setImageResource(R.drawable.type_04_other);
			}

			// A fresh listener is bound on each getView so it captures this row's item; only
			// directory and parent entries react, and file rows do nothing on click.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//폴더경로 +1
					if (fileItem.getType() == FileItem.TYPE_DIRECTORY || fileItem.getType() == FileItem.TYPE_PREV_DIR) {
						// This assigns the outer arrayList field, which initListView then wraps in
						// a new adapter, and the label switches to the clicked directory's name.
						arrayList = FileItem.getFileList(basicPath, fileItem.getPath(), FileItem.SAVE_FILE);
						sor_file.setText(FileItem.getDirectoryName(fileItem.getPath()));
						initListView();
					}
				}
			});
			return convertView;
		}
	}
}
