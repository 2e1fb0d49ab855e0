/*
 * Lists tables as "name:alias" rows and shows a check button only on the row at selectedIndex. A
 * value of -1, or any index outside the list, marks no row. setSelectedIndex only stores the
 * index, so the list changes only after notifyDataSetChanged.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.bean.TableNameBean;

import java.util.ArrayList;

/**
 * 选择数据表的Adapter
 */
public class TableCheckAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private ArrayList<TableNameBean> beans;
	private int selectedIndex = -1;

	public TableCheckAdapter(Context context, ArrayList<TableNameBean> beans, int selectedIndex) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.beans = beans;
		this.selectedIndex = selectedIndex;
	}


	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
	public int getCount() {
		return beans.size();
	}

	@Override
	public TableNameBean getItem(int position) {
		return beans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TableCheckViewHolder viewHolder;
		// Recycled rows reuse the holder kept in the view's tag, which avoids repeated
		// findViewById calls.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.lv_forbid_stride_boundary_item, parent, false);
			viewHolder = new TableCheckViewHolder();
			viewHolder.nameView = convertView.findViewById(R.id.tv_table_name);
			viewHolder.checkButton = convertView.findViewById(R.id.ib_table_checked);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (TableCheckViewHolder) convertView.getTag();
		}

		TableNameBean tableNameBean = beans.get(position);
		viewHolder.nameView.setText(tableNameBean.getTableName() + ":" + tableNameBean.getTableAliasName());

		// Both branches must set visibility because a recycled row may still show an earlier
		// check. INVISIBLE keeps the button's space so row text stays aligned.
		if (selectedIndex == position)

			viewHolder.checkButton.setVisibility(View.VISIBLE);

		else

			viewHolder.checkButton.setVisibility(View.INVISIBLE);

		return convertView;
	}

	class TableCheckViewHolder {
		TextView nameView;
		ImageButton checkButton;
	}
}
