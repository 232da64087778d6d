/*
 * A serializable entry for a file browser, holding a type code, name, full path and size, plus
 * static helpers that build the entries for one directory. getFileList first creates the base
 * directory if it is missing. It then lists the target directory in reverse case-insensitive name
 * order and prepends a "../" entry for the parent unless the path equals Const.ROOT_PATH. It keeps
 * directories and .dat, .fdata, .sor, .pdf and .xls files, and in SAVE_FILE mode appends a save
 * row last.
 */
package com.alnevex.otdrv3rt.view.common;

import com.alnevex.otdrv3rt.common.Const;
import com.alnevex.otdrv3rt.common.LogUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FileItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "FileItem";
	/**
	 * The codes are compared by value, not by order; PDF and XLS take 10 and 11 after the save
	 * types.
	 */
	public static final int TYPE_DIRECTORY = 0;
	public static final int TYPE_PREV_DIR = 1;
	public static final int TYPE_MEDIA = 2;
	public static final int TYPE_APPLICATION = 3;
	public static final int TYPE_OTDR_DATA = 4;
	public static final int TYPE_OTDR_DATA2 = 5;
	public static final int TYPE_SOR_DATA = 6;
	public static final int TYPE_PDF_DATA = 10;
	public static final int TYPE_XLS_DATA = 11;
	public static final int TYPE_OTHER = 7;
	public static final int TYPE_SAVE_SERVER = 8;
	public static final int TYPE_SAVE_SDCARD = 9;
	
	/**
	 * Values for getFileList's fileGbn: SAVE_FILE adds the trailing save row, and any other value
	 * adds nothing.
	 */
	public static final int SAVE_FILE = 1;
	public static final int OPEN_FILE = 2;

	private int type;						///< TYPE_DIRECTORY, TYPE_PREV_DIR, TYPE_MEDIA, TYPE_APPLICATION, TYPE_OTHER
	private String name;				///< 파일명
	private String path;				///< 전체 경로
	private long size;					///< 파일사이즈

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public static ArrayList<FileItem> getFileList( String basicPath, String path, int fileGbn) {
		//기본 파일 생성
		File basicFile = new File(basicPath);
		// The mkdirs result is only logged; a failure does not stop the listing.
		if ( !basicFile.exists() ) {
			boolean isSuccess = basicFile.mkdirs();
			LogUtil.d(TAG, "Basic Path = "+ basicPath +", Success ? "+ isSuccess);
		}
		//파일 이동
		LogUtil.d(TAG, "path = "+path);
		File file = new File(path);
		// Returns null, not an empty list, for a missing path, so callers must check for null.
		if (!file.exists()) return null;

		File[] files = file.listFiles();
		// listFiles gives null when the path is not a directory or cannot be read; the list then
		// holds only the "../" and save rows.
		if (files != null && files.length > 0) sortFileName(files);
		ArrayList<FileItem> list = new ArrayList<FileItem>();

		// 파일 리스트 추가
		FileItem fileItem = new FileItem();

		if (!path.equals( Const.ROOT_PATH ) ) {
			// Rebuilds the parent by rejoining every segment except the last, each followed by a
			// separator. For example, "/sdcard/otdr/data" splits to "", "sdcard", "otdr", "data"
			// and gives "/sdcard/otdr/".
			String[] paths = path.split(File.separator);
			String prevPath = "";
			for (int i = 0; i < paths.length - 1; i++) {
				prevPath += paths[i] + File.separator;
			}

			fileItem.setPath(prevPath);
			fileItem.setName("../");
			fileItem.setSize(0);
			fileItem.setType(TYPE_PREV_DIR);
			list.add(fileItem);
		}

		if (files != null && files.length > 0) {
			for (File fp : files) {
				fileItem = new FileItem();
				fileItem.setName(fp.getName());

				// media, application and other files are left out of the list
				if (fp.isDirectory()) {
					fileItem.setType(TYPE_DIRECTORY);
				} else {
					// Extensions are matched on the lower-cased name, so ".SOR" and ".sor" are
					// treated alike.
					if (fp.getName().toLowerCase().endsWith(".mpg") || 
							fp.getName().toLowerCase().endsWith(".avi") || 
							fp.getName().toLowerCase().endsWith(".wmv") || 
							fp.getName().toLowerCase().endsWith(".asf") || 
							fp.getName().toLowerCase().endsWith(".mp4") || 
							fp.getName().toLowerCase().endsWith(".mkv") || 
							fp.getName().toLowerCase().endsWith(".m4v") || 
							fp.getName().toLowerCase().endsWith(".3gp")) {
						fileItem.setType(TYPE_MEDIA);
						continue;
					} else if (fp.getName().toLowerCase().endsWith(".apk")) {
						fileItem.setType(TYPE_APPLICATION);
						continue;
					} 
					else if( fp.getName().toLowerCase().endsWith(".dat"))
					{
						fileItem.setType(TYPE_OTDR_DATA);
					}
					else if( fp.getName().toLowerCase().endsWith(".fdata"))
					{
						fileItem.setType(TYPE_OTDR_DATA2);
					}
					else if( fp.getName().toLowerCase().endsWith(".sor"))
					{
						fileItem.setType(TYPE_SOR_DATA);
					}
					else if(fp.getName().toLowerCase().endsWith(".pdf")) {
						fileItem.setType(TYPE_PDF_DATA);
					}
					else if (fp.getName().toLowerCase().endsWith(".xls")) {
						fileItem.setType(TYPE_XLS_DATA);
					}
					else 
					{
						fileItem.setType(TYPE_OTHER);
						continue;
					}
				}
				
				fileItem.setPath(fp.getPath());
				// Directories keep size 0, the field's default.
				if (fileItem.getType() != TYPE_DIRECTORY) {
					fileItem.setSize(fp.length());
				}
				
				//////////////////////// 파일 이름 추가
				list.add(fileItem);
			}
		}
		
		// The save row's path is the directory being listed, and its name is a fixed label rather
		// than a real file name.
		if( fileGbn == SAVE_FILE )
		{
			/////////////// 저장 타입 추가
			fileItem = new FileItem();
			fileItem.setName("File name");
			fileItem.setType(TYPE_SAVE_SDCARD);
			fileItem.setPath( file.getPath() );
			fileItem.setSize(0);
			list.add(fileItem);
		}
		
		return list;
	}

	/**
	 * Compares the second name to the first, which gives descending order; "b.sor" sorts before
	 * "A.sor".
	 */
	public static void sortFileName(File[] filterResult) {
		Arrays.sort(filterResult, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				File one = (File) o1;
				File two = (File) o2;
				return two.getName().compareToIgnoreCase(one.getName());
			}
		});
	}

	/**
	 * Rejoins every segment with a trailing separator, so "/a/b" becomes "/a/b/"; the empty first
	 * segment restores the leading separator.
	 */
	public static String getDirectoryName(String path) {
		String[] paths = path.split(File.separator);
		String prevPath = "";
		for (int i = 0; i < paths.length; i++) {
			prevPath += paths[i] + File.separator;
		}
		return prevPath;
	}
}
