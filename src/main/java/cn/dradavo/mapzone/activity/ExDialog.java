package cn.dradavo.mapzone.activity;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import app.log.Logger;

import com.calvira.dradavo.error.ImmediateTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExDialog extends ListActivity {
	/**
	 * Both static fields are shared across instances, and selectedPath keeps the last clicked path
	 * even after the activity closes.
	 */
	public static String currentDirectory = "/sdcard";

	public static String selectedPath = "";

	private List<Map<String, Object>> fileList;
	private int orientation;

	public class FileListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public FileListAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		/**
		 * How many items are in the data set represented by this Adapter.
		 * 
		 * @return Count of items.
		 */
		public int getCount() {
			return fileList.size();
		}

		/**
		 * Not used; always returns null.
		 */
		public Object getItem(int position) {
			return null;
		}

		/**
		 * Not used; always returns 0.
		 */
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Get a View that displays the data at the specified position in the
		 * data set, reusing convertView when possible.
		 * 
		 * @param position
		 *            The position of the item within the adapter's data set of
		 *            the item whose view we want.
		 * @param convertView
		 *            The old view to reuse, if possible.
		 * @param parent
		 *            The parent that this view will eventually be attached to
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			FileItemHolder holder;

			if (convertView == null) {

				holder = new FileItemHolder();

				convertView = mInflater.inflate(R.layout.exdialog_listview, null);

				holder.imgImageView = (ImageView) convertView.findViewById(R.id.img);
				holder.titleTextView = (TextView) convertView.findViewById(R.id.title);
				holder.infoTextView = (TextView) convertView.findViewById(R.id.info);

				convertView.setTag(holder);

			} else {

				holder = (FileItemHolder) convertView.getTag();

			}

			// Every list entry must carry all three keys; a missing "imgImageView" would fail when
			// null is unboxed to int.
			holder.imgImageView.setBackgroundResource((Integer) fileList.get(position).get("imgImageView"));
			holder.titleTextView.setText((String) fileList.get(position).get("titleTextView"));
			holder.infoTextView.setText((String) fileList.get(position).get("info"));

			return convertView;

		}

	}

	public final class FileItemHolder {

		public ImageView imgImageView;
		public TextView titleTextView;
		public TextView infoTextView;
	}

	/**
	 * Strip extension from filename
	 * 
	 * @param str
	 *            file name
	 */
	public static String stripExtension(String str) {
		// Handle null case specially.

		if (str == null)
			return null;

		// Get position of last '.'.

		int pos = str.lastIndexOf(".");

		// If there wasn't any '.' just return the string as is.

		if (pos == -1)
			return str;

		// Otherwise return the string, up to the dot.

		return str.substring(0, pos);

	}

	/**
	 * 
	 * Called when the activity is first created.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// 设置横竖屏配置
		orientation = getResources().getConfiguration().orientation;
		lockOrientation();

		// Browsing always restarts at /sdcard, whatever the previous instance left in
		// currentDirectory.
		currentDirectory = new File("/sdcard").getPath();

		setTitle("文件浏览器");

		fileList = buildFileList();

		setListAdapter(new FileListAdapter(this));

		Display display = getWindowManager().getDefaultDisplay();

		Point size = new Point();

		display.getSize(size);

		int width = size.x;
		int height = size.y;

		WindowManager.LayoutParams params = getWindow().getAttributes();

		// The dialog window takes 90% of the long side and 50% of the short side; for example a
		// 1080x1920 portrait screen gives 972 wide and 960 high.
		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {

			params.height = (int) (height * 0.9);
			params.width = (int) (width * 0.5);

		} else if (Configuration.ORIENTATION_PORTRAIT == orientation) {

			params.height = (int) (height * 0.5);
			params.width = (int) (width * 0.9);

		}

		getWindow().setAttributes(params);

	}

	/**
	 * 
	 * Determine if the list item clicked was a directory. If so, navigate into
	 * the directory. If not then set value to return to calling application.
	 */

	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) {

		new ImmediateTask(ExDialog.this) {

			@Override

			public void performTask(Context context) throws Exception {

				setActionInfo("");

				Log.d("MyListView4-click", (String) fileList.get(position).get("info"));

				selectedPath = (String) fileList.get(position).get("info");

				// Any directory is entered, even an empty or unreadable one; only files are
				// returned as the chosen file.
				if (new File(selectedPath).isDirectory()) {

					currentDirectory = (String) fileList.get(position).get("info");

					fileList = buildFileList();

					FileListAdapter adapter = new FileListAdapter(ExDialog.this);

					setListAdapter(adapter);

				} else {
					Logger.logMessage("", "path: " + (String) fileList.get(position).get("info"));
					finishWithPath((String) fileList.get(position).get("info"));
				}

			}

		};

	}

	private void lockOrientation() {

		Configuration conf = getResources().getConfiguration();
		if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		} else {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		}
	}

	/**
	 * 
	 * Traverse the selected directory. Add a parent entry unless at the root,
	 * then add all entries of the directory to the list.
	 */

	private List<Map<String, Object>> buildFileList() {

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		File dir = new File(currentDirectory);

		File[] files = dir.listFiles();

		// No "up" entry is added at /sdcard, which is the upper limit for navigation.
		if (!currentDirectory.equals("/sdcard")) {

			Map<String, Object> item = new HashMap<String, Object>();

			item.put("titleTextView", "上一级 ../");
			// At the filesystem root getParent returns null, so this entry's info and any later
			// click on it would be null.
			item.put("info", dir.getParent());
			item.put("imgImageView", R.drawable.ex_folder);
			list.add(item);

		}

		if (files != null) {

			for (int i = 0; i < files.length; i++) {

				Map<String, Object> item = new HashMap<String, Object>();

				// Only the text after the last dot is removed, so "a.tar.gz" shows as "a.tar".
				item.put("titleTextView", stripExtension(files[i].getName()));
				item.put("info", files[i].getPath());

				if (files[i].isDirectory()) {

					item.put("imgImageView", R.drawable.ex_folder);
				} else {

					item.put("imgImageView", R.drawable.ex_doc);
				}
				list.add(item);
			}

		}
		return list;

	}

	private void finishWithPath(String path) {
		Bundle bundle = new Bundle();
		bundle.putString("filePath", path);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		// The caller reads the chosen path under "filePath" with result code 12.
		setResult(12, intent);
		finish();
	}

}
