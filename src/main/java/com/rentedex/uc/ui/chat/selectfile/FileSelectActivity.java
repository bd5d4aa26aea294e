/*
 * Lets the user walk the file system and pick one file, starting from the path of the intent's
 * data URI. onCreate wires up the title, the path label, the up button and the list, then calls
 * showDir. showDir is the only place that changes currentDir and refills FileAdapter. Folder
 * clicks and the up button both go through showDir, so the label, the up button's visibility and
 * the list always describe the same directory. Picking a file finishes with RESULT_OK and the
 * absolute path in the "path" extra; backing out leaves the default result.
 */
package com.rentedex.uc.ui.chat.selectfile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentedex.uc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 文件选择：从 intent 的 data 目录开始浏览，点击文件夹进入，点击"上一级"返回上层目录，
 * 点击文件后以 RESULT_OK 返回，extra "path" 为文件绝对路径。
 */
public class FileSelectActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/** 标题的 extra 名称 */
	public static final String C_sFileSelect_Title = "file_select_title";

	/**
	 * Shows the absolute path of currentDir and is updated only in showDir.
	 */
	private TextView tvPath;

	/**
	 * The up button. showDir sets it INVISIBLE, not GONE, when the directory has no parent (such
	 * as "/"), so the header layout keeps its space.
	 */
	private View upView;

	private FileAdapter adapter;

	/** 当前浏览的目录 */
	private File currentDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uc_activity_select_file);
		TextView tvTitle = (TextView) findViewById(R.id.tv_file_title);
		tvTitle.setText(getIntent().getStringExtra(C_sFileSelect_Title));
		tvPath = (TextView) findViewById(R.id.tv_selectfile_path);
		upView = findViewById(R.id.img_selectfile_back);
		upView.setOnClickListener(this);
		ListView listView = (ListView) findViewById(R.id.lv_selectfile_list);
		adapter = new FileAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// The starting directory is only the path part of the data URI, so the caller must put a
		// file-style URI in the intent's data.
		showDir(new File(getIntent().getData().getPath()));
	}

	/**
	 * 显示目录内容：文件夹在前，文件在后，各按名称排序
	 */
	private void showDir(File dir) {
		currentDir = dir;
		tvPath.setText(dir.getAbsolutePath());
		upView.setVisibility(dir.getParentFile() != null ? View.VISIBLE
				: View.INVISIBLE);
		// listFiles gives null when dir is not a readable directory; the check below then shows an
		// empty list instead of throwing.
		File[] files = dir.listFiles();
		List<File> list = new ArrayList<File>();
		if (files != null) {
			list.addAll(Arrays.asList(files));
		}
		// Directories sort before files, and each group compares names ignoring case; for example
		// [b.txt, A, a.txt] becomes [A, a.txt, b.txt].
		Collections.sort(list, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				if (lhs.isDirectory() != rhs.isDirectory()) {
					return lhs.isDirectory() ? -1 : 1;
				}
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		});
		// The adapter keeps this list object as it is and redraws the rows.
		adapter.setFiles(list);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_selectfile_back:// 上一级
			// Goes up from currentDir, so it is always one level above what the list shows; the
			// null check covers the root even though the button is hidden there.
			File parent = currentDir.getParentFile();
			if (parent != null) {
				showDir(parent);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row position indexes the sorted list last given to setFiles.
		File file = (File) adapter.getItem(position);
		if (file.isDirectory()) {
			showDir(file);
		} else {
			Intent data = new Intent();
			data.putExtra("path", file.getAbsolutePath());
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private class FileAdapter extends BaseAdapter {
		private List<File> files = new ArrayList<File>();

		void setFiles(List<File> files) {
			this.files = files;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// A row is inflated only when no recycled view is offered; its child views are
				// cached in a ViewHolder tag so later reuse skips findViewById.
				convertView = View.inflate(FileSelectActivity.this,
						R.layout.uc_view_archive_listitem, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.iv_archive_listitem_icon);
				holder.name = (TextView) convertView
						.findViewById(R.id.tv_archive_listitem_line1_title);
				holder.size = (TextView) convertView
						.findViewById(R.id.tv_archive_listitem_size);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			File file = files.get(position);
			holder.name.setText(file.getName());
			if (file.isDirectory()) {
				holder.icon.setImageResource(R.drawable.icon_dir);
				holder.size.setVisibility(View.GONE);
			} else {
				holder.icon.setImageResource(R.drawable.icon_file);
				// Set back to VISIBLE because a recycled row may have hidden the size while
				// showing a directory.
				holder.size.setVisibility(View.VISIBLE);
				holder.size.setText(Formatter.formatFileSize(
						FileSelectActivity.this, file.length()));
			}
			return convertView;
		}
	}

	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView size;
	}
}
