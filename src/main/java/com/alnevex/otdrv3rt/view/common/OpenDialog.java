/*
 * Lets the user browse files under three base directories from Const, for SOR, PDF and spreadsheet
 * files, and open or share one. Each directory is read into its own FileItem list at start. flag
 * picks which list initListView puts into a new ListAdapter, and the three image buttons change
 * flag and rebuild it. Tapping a row either enters a directory or records the file in mFileItem
 * and shows its name. Confirm returns a SOR file's path, name and type to the caller and closes,
 * or opens a PDF or spreadsheet in another app; Share sends the selected file through an
 * ACTION_SEND chooser.
 */
package com.alnevex.otdrv3rt.view.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alnevex.otdrv3rt.R;
import com.alnevex.otdrv3rt.common.CommonUtil;
import com.alnevex.otdrv3rt.common.Const;
import com.alnevex.otdrv3rt.preference.PrefManager;

import java.io.File;
import java.util.ArrayList;

public class OpenDialog extends Activity implements View.OnClickListener {
	@SuppressWarnings("unused")
	private static final String TAG = "SaveDialog";

	public static final String EXTRA_FILE_NAME = "EXTRA_FILE_NAME";
	public static final String EXTRA_FILE_NAME1 = "EXTRA_FILE_NAME1";
	public static final String EXTRA_FILE_TYPE = "EXTRA_FILE_TYPE";

	private Context context;

	View previouslySelectedItem = null;

	private TextView textDirectoryName;
	private TextView textOpenFileName;
	private ListView fileListView;
	private Button btnConfirm;
	private Button btnShare;
	private Button btnCancel;

	private ImageView openSorList;
	private ImageView openPdfList;
	private ImageView openXlsList;

	private String basicPath;
	private String basicPathPdf;
	private String basicPathXls;

	private ArrayList<FileItem> arrayList;
	private ArrayList<FileItem> arrayListPDF;
	private ArrayList<FileItem> arrayListXLS;

	/**
	 * The file picked by the last row tap. It is set together with textOpenFileName and cleared
	 * with it on a directory change, so an empty name means no usable selection.
	 */
	private FileItem mFileItem;
	private ListAdapter listAdapter;

	private PrefManager pref;

	// 0인경우는 sor파일 1인경우는 pdf파일 , 2인 경우는 excel 파일 
	private int flag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		setContentView(R.layout.activity_dialog_open);

		initLayout();
	}

	/**
	 * 레이아웃 초기화
	 */
	private void initLayout() {
	
		// 디렉토리 경로 얻기
		basicPath = Const.BASIC_PATH;
		basicPathPdf = Const.BASIC_PATH_PDF;
		basicPathXls = Const.BASIC_PATH_XLS;

		// 파일리스트 갖는 arrayList
		arrayList = FileItem.getFileList(basicPath, basicPath, FileItem.OPEN_FILE);
		// Each list is built once here, with its base directory as both root and starting path;
		// later, only arrayList is reloaded, when a directory row is tapped.
		arrayListPDF = FileItem.getFileList(basicPathPdf, basicPathPdf, FileItem.OPEN_FILE);
		arrayListXLS = FileItem.getFileList(basicPathXls, basicPathXls, FileItem.OPEN_FILE);

		// 디렉토리명 설정
		textDirectoryName = (TextView) findViewById(R.id.textDirectoryName);
		textOpenFileName = (TextView) findViewById(R.id.textOpenFileName);
		fileListView = (ListView) findViewById(R.id.fileListView);

		openSorList = (ImageView) findViewById(R.id.openSorList);
		openSorList.setOnClickListener(this);

		openPdfList = (ImageView) findViewById(R.id.openPdfList);
		openPdfList.setOnClickListener(this);

		openXlsList = (ImageView) findViewById(R.id.openXlsList);
		openXlsList.setOnClickListener(this);

		// The header starts at the SOR directory name even though any list can be shown later;
		// only a directory tap changes it.
		textDirectoryName.setText(FileItem.getDirectoryName(basicPath));
		
		initListView();
		
		// Confirm 버튼
		btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(this);
		
		// Share 버튼
		btnShare = (Button) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(this);

		// Cancel 버튼
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
	}


	/**
	 *
	 * 파일 리스트 초기화 함수
	 */
	private void initListView() {

		// Builds a new adapter on every call, so switching lists or directories discards the old
		// one. A null list for the current flag only shows a toast and leaves the previous adapter
		// in place.
		if (flag == 0 && arrayList != null) {
			listAdapter = new ListAdapter(this, R.layout.file_list_item, arrayList);
			fileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			fileListView.setAdapter(listAdapter);
		} else if (flag == 1 && arrayListPDF != null) {
			listAdapter = new ListAdapter(this, R.layout.file_list_item, arrayListPDF);
			fileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			fileListView.setAdapter(listAdapter);
		} else if (flag == 2 && arrayListXLS != null) {
			listAdapter = new ListAdapter(this, R.layout.file_list_item, arrayListXLS);
			fileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			fileListView.setAdapter(listAdapter);
		}else {
			Toast.makeText(context, R.string.no_files, Toast.LENGTH_SHORT).show();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	/*
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {

		case R.id.btnConfirm:
			// The empty-name check also guards the mFileItem calls below, because the name is only
			// non-empty after a row tap has set mFileItem.
			String fileName = textOpenFileName.getText().toString();

			// 파일 선택하지 않고 오픈 선택시 메시지 출력
			if (CommonUtil.isNull(fileName)) {
				Toast.makeText(context, getResources().getString(R.string.no_files), Toast.LENGTH_SHORT).show();
				return;
			}

			// 6: sor, 10: pdf, 11: xls
			if (mFileItem.getType() == FileItem.TYPE_SOR_DATA && mFileItem != null
					&& mFileItem.getName() != null) {
				// The item's own path, so a file in an entered folder opens too.
				intent = new Intent();
				intent.putExtra(EXTRA_FILE_NAME, mFileItem.getPath());
				intent.putExtra(EXTRA_FILE_NAME1, mFileItem.getName());
				intent.putExtra(EXTRA_FILE_TYPE, mFileItem.getType());
				setResult(Activity.RESULT_OK, intent);
				finish();
				return;
			}else if(mFileItem.getType() == FileItem.TYPE_PDF_DATA){

				Intent myIntent;

				// PDFs and spreadsheets go to another app through a chooser with a file URI; the
				// dialog does not finish and returns no result.
				File file1 = new File(mFileItem.getPath());
				myIntent = new Intent(Intent.ACTION_VIEW);
				myIntent.setData(Uri.fromFile(file1));
				Intent intent1 = Intent.createChooser(myIntent, getResources().getString(R.string.open_open));
				startActivity(intent1);
			}else if(mFileItem.getType() == FileItem.TYPE_XLS_DATA){
				Intent myIntent;

				File file1 = new File(mFileItem.getPath());
				myIntent = new Intent(Intent.ACTION_VIEW);
				myIntent.setData(Uri.fromFile(file1));
				Intent intent1 = Intent.createChooser(myIntent, getResources().getString(R.string.open_open));
				startActivity(intent1);
			}
			else {
				// 그외에 선택은 오픈 불가능
				Toast.makeText(context, getResources().getString(R.string.no_files), Toast.LENGTH_SHORT).show();
				// Also reached for OTDR_DATA and OTDR_DATA2 entries: they can be selected, but
				// only TYPE_SOR_DATA is returned to the caller.
				return;
			}
			break;


		case R.id.btnShare:
			// Same guard as Confirm: an empty name means mFileItem was never set or was cleared by
			// a directory change.
			String filename1 = textOpenFileName.getText().toString();

			// 파일 선택하지 않고 공유 선택시 메시지 출력
			if (CommonUtil.isNull(filename1)) {
				Toast.makeText(context, getResources().getString(R.string.no_files), Toast.LENGTH_SHORT).show();
				return;
			}

			// Each type shares the item's own path with its own MIME type. The dialog stays
			// open in every case.
			if (mFileItem.getType() == FileItem.TYPE_SOR_DATA) {

				// The file URI goes in EXTRA_STREAM, and the MIME type set on the intent decides
				// which receiving apps the chooser lists.
				File filelocation = new File(mFileItem.getPath());
				Uri path = Uri.fromFile(filelocation);
				Intent intentShareFile = new Intent(Intent.ACTION_SEND);
				// set the type
				intentShareFile.setType("application/sor");
				// add the URI to the intent_extra
				intentShareFile.putExtra(Intent.EXTRA_STREAM, path);
				// start the chooser activity
				startActivity(Intent.createChooser(intentShareFile, getResources().getString(R.string.share_sor)));

				return;
			}
			else if(mFileItem.getType() == FileItem.TYPE_PDF_DATA){
				File filelocation = new File(mFileItem.getPath());
				Uri path = Uri.fromFile(filelocation);
				Intent intentShareFile = new Intent(Intent.ACTION_SEND);

				intentShareFile.setType("application/pdf");
				intentShareFile.putExtra(Intent.EXTRA_STREAM, path);

				startActivity(Intent.createChooser(intentShareFile, getResources().getString(R.string.share_pdf)));
			}
			else	if(mFileItem.getType() == FileItem.TYPE_XLS_DATA){
				File filelocation = new File(mFileItem.getPath());
				Uri path = Uri.fromFile(filelocation);
				Intent intentShareFile = new Intent(Intent.ACTION_SEND);

				intentShareFile.setType("application/excel");
				intentShareFile.putExtra(Intent.EXTRA_STREAM, path);

				startActivity(Intent.createChooser(intentShareFile, getResources().getString(R.string.share_xls)));
			}
			else {
				// 그외에 선택은 공유 불가능
				Toast.makeText(context, R.string.share_err, Toast.LENGTH_SHORT).show();
				// Reached for OTDR_DATA and OTDR_DATA2 selections, which have no share branch.
				return;
			}
			break;

			// 취소버튼
		case R.id.btnCancel:
			finish();
			break;
		case R.id.openSorList:
			// Switching lists does not clear mFileItem, so a file picked in another list stays
			// selected for Confirm and Share.
			flag = 0;
			initListView();
			break;
		case R.id.openPdfList:
			flag = 1;
			initListView();
			break;
		case R.id.openXlsList:
			flag = 2;
			initListView();
			break;
		}
	}

	class ListAdapter extends BaseAdapter {
		ArrayList<FileItem> titleList = null;

		Context ctx;
		int itemLayout;

		/**
		 * Keeps a reference to the given list. Reloading arrayList assigns a new list, so the
		 * adapter has to be rebuilt through initListView to show it.
		 */
		public ListAdapter(Context ctx, int itemLayout, ArrayList<FileItem> titleList) {
			this.ctx = ctx;
			this.itemLayout = itemLayout;
			this.titleList = titleList;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(itemLayout, parent, false);
			}

			fileListView.setItemChecked(position, true);

			// Position p binds titleList.get(p); the row's click listener captures this FileItem,
			// so a row acts on the item it was last bound to.
			final FileItem fileItem = titleList.get(position);
			ImageView fileImage = (ImageView) view.findViewById(R.id.fileImage);
			final TextView textFileName = (TextView) view.findViewById(R.id.textFileName);

			textFileName.setText(fileItem.getName());
			TextView textSaveName = (TextView) view.findViewById(R.id.textSaveName);
			// Hidden by default and shown only for the two save-location types, because a recycled
			// row may still show it from an earlier bind.
			textSaveName.setVisibility(View.GONE);
			
			switch (fileItem.getType()) {
			case FileItem.TYPE_DIRECTORY:
			case FileItem.TYPE_PREV_DIR:
				// 디렉토리
				fileImage.setImageResource(R.drawable.type_00_folder);
				break;
			case FileItem.TYPE_MEDIA:
				// 미디어
				fileImage.setImageResource(R.drawable.type_01_media);
				break;
			case FileItem.TYPE_APPLICATION:
				// 응용프로그램
				fileImage.setImageResource(R.drawable.type_02_application);
				break;
			case FileItem.TYPE_OTDR_DATA:
			case FileItem.TYPE_OTDR_DATA2:
			case FileItem.TYPE_SOR_DATA:
				// OTDR 측정파일
				fileImage.setImageResource(R.drawable.type_03_sor_data);
				break;
			case FileItem.TYPE_SAVE_SERVER:
				// Save-location rows show text instead of an icon, so the image and its background
				// are cleared.
				fileImage.setImageDrawable(null);
				fileImage.setBackgroundColor(Color.TRANSPARENT);
				textSaveName.setVisibility(View.VISIBLE);
				break;
			case FileItem.TYPE_SAVE_SDCARD:
				fileImage.setImageDrawable(null);
				fileImage.setBackgroundColor(Color.TRANSPARENT);
				textSaveName.setVisibility(View.VISIBLE);
				break;
			case FileItem.TYPE_PDF_DATA:
				//PDF파일
				fileImage.setImageResource(R.drawable.type_03_pdf_data);
				break;
			case FileItem.TYPE_XLS_DATA:
				//XLS파일
				fileImage.setImageResource(R.drawable.type_03_xls_data);
				break;
			default:
				// 기타 파일
				fileImage.setImageResource(R.drawable.type_04_other);
				break;
			}

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both directory types, including the parent entry, reload arrayList from the
					// tapped path and keep basicPath as the root. Taps on media, application or
					// other file types change nothing.
					if (fileItem.getType() == FileItem.TYPE_DIRECTORY
							|| fileItem.getType() == FileItem.TYPE_PREV_DIR) {
						// 디렉토리 변경
						arrayList = FileItem.getFileList(basicPath, fileItem.getPath(),
								FileItem.OPEN_FILE);
						textDirectoryName.setText(FileItem.getDirectoryName(fileItem.getPath()));

						// 파일 리스트 초기화
						initListView();

						// 파일명 창 초기화용
						mFileItem = null;
						// Clearing the name makes Confirm and Share stop at their empty-name check
						// until a new file is tapped.
						textOpenFileName.setText("");
					} else if (fileItem.getType() == FileItem.TYPE_SOR_DATA
							|| fileItem.getType() == FileItem.TYPE_OTDR_DATA
							|| fileItem.getType() == FileItem.TYPE_OTDR_DATA2) {
						// Sor 파일 선택
						mFileItem = fileItem;
						// OTDR_DATA and OTDR_DATA2 rows are selectable here, even though Confirm
						// and Share act only on SOR, PDF and XLS types.
						textOpenFileName.setText(fileItem.getName());
					}else if(fileItem.getType() == FileItem.TYPE_PDF_DATA){
						mFileItem = fileItem;
						textOpenFileName.setText(fileItem.getName());
					}else if(fileItem.getType() == FileItem.TYPE_XLS_DATA){
						mFileItem = fileItem;
						textOpenFileName.setText(fileItem.getName());
					}
				}
			});
			return view;
		}
	}
}
