/*
 * Shows a dialog listing preset scale ranges and passes the tapped ScaleItem to the listener after
 * dismissing the dialog. Items are rebuilt on every show. The list labels come from
 * ScaleItem.toString in the same order, so a clicked position indexes straight into the item list.
 */
package cn.dradavo.mapzone.helper2;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.dradavo.mapzone.R;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;

public class ScaleSelectDialog {
	public OnScaleSelectListener listener;
	public Context context;

	public ScaleSelectDialog(Context context) {
		this.context = context;
	}

	/**
	 * Arguments are name, minScale and maxScale, where 0 means unlimited. minScale holds the
	 * larger denominator, e.g. 250000 against 25000 in the third entry.
	 */
	private ArrayList<ScaleItem> buildScaleItems() {
		ArrayList<ScaleItem> scaleItems = new ArrayList<ScaleItem>();
		scaleItems.add(new ScaleItem("保持显示", 0, 0));
		scaleItems.add(new ScaleItem("地块", 50000, 0));
		scaleItems.add(new ScaleItem("村级", 250000, 25000));
		scaleItems.add(new ScaleItem("乡级", 500000, 100000));
		scaleItems.add(new ScaleItem("县级", 1000000, 250000));
		scaleItems.add(new ScaleItem("市级", 0, 500000));
		return scaleItems;
	}

	public void setListener(OnScaleSelectListener listener) {
		this.listener = listener;
	}

	public void show() {
		MzLog.logDebug("");
		ArrayList<ScaleItem> list = buildScaleItems();
		String[] arr = toStringArray(list);

		LayoutInflater inflater = LayoutInflater.from(this.context);
		View view = inflater.inflate(R.layout.dialog_content_listview, null);
		ListView listView = (ListView) view.findViewById(R.id.listview_dialog_content);
		listView.setDivider(null);
		// Padding values are in pixels, not dp.
		listView.setPadding(64, 0, 64, 0);

		ListAdapter adapter = new ArrayAdapter(context, R.layout.dialog_tv_item, arr);
		listView.setAdapter(adapter);

		DialogUtils dutils = DialogUtils.getInstance();
		final AlertDialog dialog = dutils.showViewDialogOnly(this.context, view, true);

		listView.setOnItemClickListener(new ItemClickListener() {
			@Override
			public void onItemClickTry(AdapterView<?> arg0, View childView, final int index, long arg3) {
				// The dialog closes even when no listener is set.
				dialog.dismiss();
				if (listener != null) {
					listener.onScaleSelected(list.get(index));
				}
			}
		});
	}

	public String[] toStringArray(ArrayList<ScaleItem> list) {
		MzLog.logDebug("");
		int c = list.size();
		String[] arr = new String[c];
		for (int i = 0; i < c; i++) {
			arr[i] = list.get(i).toString();
		}
		return arr;
	}

	public interface OnScaleSelectListener {
		public void onScaleSelected(ScaleItem scale);
	}

	public class ScaleItem {
		public int minScale;
		public int maxScale;
		public String name;

		public ScaleItem(String name, int minScale, int maxScale) {
			this.minScale = minScale;
			this.maxScale = maxScale;
			this.name = name;
		}

		/**
		 * Values below 10000 print as plain integers. Larger ones are divided by 10000 and shown
		 * with one decimal and the 万 suffix, e.g. 50000 gives "5.0万". String.format uses the
		 * default locale for the decimal separator.
		 */
		public String formatScale(int num) {
			if (num < 10000) {
				return String.valueOf(num);
			} else {
				return String.format("%.1f万", num / 10000.0);
			}
		}

		@Override
		public String toString() {
			// maxScale is printed before minScale. Example: min 250000 and max 25000 give
			// "[1:2.5万-1:25.0万]", and a 0 bound prints as 不限.
			String smax = this.maxScale == 0 ? "不限" : "1:" + formatScale(this.maxScale);
			String smin = this.minScale == 0 ? "不限" : "1:" + formatScale(this.minScale);
			return this.name + "[" + smax + "-" + smin + "]";
		}
	}
}
