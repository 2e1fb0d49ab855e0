/*
 * Adapts a list of strings to centered single-line text views. It shows at most six rows, and when
 * there are more, the sixth row reads "...". Each row displays the second "-"-separated segment of
 * its string.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import java.util.ArrayList;

public class TextListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> items;
	// set once more than 6 items exist; the last shown row becomes "..."
	boolean overflow = false;

	public TextListAdapter(Context context, ArrayList<String> items) {
		this.context = context;
		this.items = items;
	}
	public void setItems(ArrayList<String> items){
		this.items=items;
	}

	@Override
	public int getCount() {
		// With 8 items the count is 6: rows 0 to 4 show text and row 5 shows "...".
		if (items.size() > 6) {
			overflow = true;
			return 6;
		}
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new TextView is built on every call and convertView is not reused.
		TextView textView = new TextView(context);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_small2));
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.BLACK);
		textView.setSingleLine(true);
		textView.setBackgroundResource(R.drawable.query_simple_item_selected_bg);
		int padding =(int) context.getResources().getDimension(R.dimen.padding_8);
		textView.setPadding(2, padding, 2, padding);
		if (overflow) {
			if (position < 5) {
				// "01-Forest-A" shows "Forest"; a string without "-" leaves the row blank.
				if(items.get(position).split("-").length>1){
					textView.setText(items.get(position).split("-")[1]);
				}

			} else {
				textView.setText("...");
			}
		} else {
			if(items.get(position).split("-").length>1){
				textView.setText(items.get(position).split("-")[1]);
			}

		}
		return textView;
	}

}
