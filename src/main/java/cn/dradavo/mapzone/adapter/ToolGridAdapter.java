/*
 * Fills a grid with tool menu entries, each cell showing the entry's icon and its name. A recycled
 * convertView is reused, but its two child views are looked up again on every bind.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.bean.DetailsMenusBean;

import java.util.ArrayList;
import java.util.List;

public class ToolGridAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * The initial empty list is replaced by the list the constructor receives, and the adapter
	 * keeps that same reference.
	 */
	private List<DetailsMenusBean> menus = new ArrayList<DetailsMenusBean>(); // 图片数据源

	public ToolGridAdapter(Context context, List<DetailsMenusBean> menus2) {
		super();
		this.context = context;
		this.menus = menus2;
	}

	@Override
	public int getCount() {
		return menus.size();
	}

	@Override
	public DetailsMenusBean getItem(int position) {
		return menus.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView = LayoutInflater.from(context).inflate(R.layout.item_layout_gridview_tool,parent, false);
		}
		ImageView menuIcon = (ImageView) convertView.findViewById(R.id.im_menu_icon_sidebar_tool);
		TextView menuText = (TextView) convertView.findViewById(R.id.im_menu_text_sidebar_tool);

		DetailsMenusBean menus = getItem(position);
		// The icon is set as the ImageView's background rather than as its image.
		menuIcon.setBackgroundResource(menus.getMenuImgResourceId());
		menuText.setText(menus.getMenuName());

		return convertView;
	}

}
