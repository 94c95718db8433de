package com.ixvoro.applock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drameria.filelocker.fileutils.FileComparator;
import com.drameria.filelocker.fileutils.FileInfo;
import com.ixvoro.applock.service.FileDecryptionService;
import com.ixvoro.applock.service.FileEncryptionService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 文件锁主界面：浏览外部存储，对选中的文件加密或解密
 */
public class FileLockerMainActivity extends Activity implements AdapterView.OnItemClickListener {

	/** 加解密服务处理完一个文件后发出的广播 */
	public static final String FINISH_ACTION = "com.drameria.szhuoweiwannengjiami.FileLockerMainActivity.finish_action";

	private String rootPath;
	private String currentPath;
	private List<FileInfo> fileList = new ArrayList<FileInfo>();
	private TextView filePathText;
	private FileAdapter adapter;

	/**
	 * Each finished file relists the folder on screen, so the new en_ or de_ file shows up.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			openFolder(currentPath);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filelocker_main);
		filePathText = (TextView) findViewById(R.id.file_path);
		ListView listView = (ListView) findViewById(R.id.file_list);
		adapter = new FileAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// The root is also the limit for Back navigation in onKeyDown.
		rootPath = Environment.getExternalStorageDirectory().getPath();
		openFolder(rootPath);
		// currentPath is already set when this runs, so the first broadcast has a folder to
		// relist.
		registerReceiver(finishReceiver, new IntentFilter(FINISH_ACTION));
	}

	@Override
	protected void onDestroy() {
		// Must pair with registerReceiver in onCreate.
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}

	/** 列出文件夹内容，文件夹在前 */
	private void openFolder(String path) {
		currentPath = path;
		filePathText.setText(path);
		fileList.clear();
		// listFiles gives null for an unreadable path or a non-folder; the list is then shown
		// empty.
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File f : files) {
				FileInfo info = new FileInfo();
				info.Name = f.getName();
				info.Path = f.getPath();
				info.IsDirectory = f.isDirectory();
				info.Size = f.length();
				fileList.add(info);
			}
		}
		// Must come before notifyDataSetChanged, because the adapter reads fileList directly.
		Collections.sort(fileList, new FileComparator());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions index fileList, which is only valid until the next openFolder.
		final FileInfo info = fileList.get(position);
		if (info.IsDirectory) {
			openFolder(info.Path);
			return;
		}
		new AlertDialog.Builder(this).setTitle(info.Name)
				.setItems(new String[] { getString(R.string.file_encryption), getString(R.string.file_decryption) },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// which follows the array order above: 0 is encryption, 1 is
								// decryption.
								if (which == 0) {
									startFileService(FileEncryptionService.class, info, "en_");
								} else {
									startFileService(FileDecryptionService.class, info, "de_");
								}
							}
						}).show();
	}

	/** 输出文件放在原文件旁，保留扩展名（加解密方式按扩展名选择） */
	private void startFileService(Class<?> service, FileInfo info, String prefix) {
		Intent intent = new Intent(this, service);
		intent.putExtra("fileInputPath", info.Path);
		// The prefix goes in front of the name, so the extension is kept, e.g. photo.jpg gives
		// en_photo.jpg in the same folder.
		intent.putExtra("fileOutPath", new File(currentPath, prefix + info.Name).getPath());
		startService(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back climbs one folder at a time until the root. At the root, or on key repeat, the
		// default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && !currentPath.equals(rootPath)) {
			openFolder(new File(currentPath).getParent());
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private class FileAdapter extends BaseAdapter {
		public int getCount() {
			return fileList.size();
		}

		public Object getItem(int position) {
			return fileList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are reused, so every field below is set again for the current file.
				convertView = getLayoutInflater().inflate(R.layout.file_item, parent, false);
			}
			FileInfo info = fileList.get(position);
			((ImageView) convertView.findViewById(R.id.file_icon)).setImageResource(info.getIconResourceId());
			((TextView) convertView.findViewById(R.id.file_name)).setText(info.Name);
			((TextView) convertView.findViewById(R.id.file_size)).setText(info.IsDirectory ? ""
					: Formatter.formatFileSize(FileLockerMainActivity.this, info.Size));
			return convertView;
		}
	}
}
