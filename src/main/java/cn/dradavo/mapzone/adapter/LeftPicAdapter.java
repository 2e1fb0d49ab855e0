/*
 * Shows feature layers as a row of icon and name cells in a RecyclerView. Each cell's icon is
 * chosen by geometry type and shown in grayscale unless its layer is visible. Its title comes from
 * the dataset alias, falling back to the layer label. Clicks are passed to one listener together
 * with the whole list.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.helper2.UiHelper;

import app.layer.render.FeatureLayer;

import java.util.ArrayList;
import java.util.List;

public class LeftPicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private LayoutInflater inflater = null;
	private Context context;
	private List<FeatureLayer> items;
	private OnItemClickListener<List<FeatureLayer>> listener;

	public LeftPicAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		items = new ArrayList<>();
	}

	public List<FeatureLayer> getItems() {
		return this.items;
	}

	/**
	 * Does nothing on an empty list, so no redraw is triggered then.
	 */
	public void clearItems() {
		if (items != null && items.size() > 0) {
			items.removeAll(items);
			notifyDataSetChanged();
		}
	}

	public void setListener(OnItemClickListener<List<FeatureLayer>> listener) {
		this.listener = listener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.item_left_pic_adapter, null);
		return new PicViewHolder(view);
	}

	/**
	 * A null list is ignored; items are appended, never replaced.
	 */
	public void addItems(List<FeatureLayer> list) {
		if (list != null) {
			this.items.addAll(list);
			notifyDataSetChanged();
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof PicViewHolder) {
			PicViewHolder pvh = (PicViewHolder) holder;
			pvh.nameView.setTag(position);
			pvh.iconView.setImageResource(UiHelper.getGeometryIcon(items.get(position).getGeometryType()));
			// icon is grayed out unless the layer is visible
			ColorMatrix cm = new ColorMatrix();
			// Saturation 0 makes the icon grayscale; the filter is set on every bind so recycled
			// holders start gray.
			cm.setSaturation(0);
			ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
			pvh.iconView.setColorFilter(cf);
			if (items.get(position).isVisible()) {
				pvh.nameView.setTextColor(context.getResources().getColor(R.color.gps_blue));
				// Clearing the filter restores full color for visible layers.
				pvh.iconView.setColorFilter(null);
			} else {
				pvh.nameView.setTextColor(context.getResources().getColor(R.color.text_color_gray_6));
			}
			// With an empty alias, the label is cut to its first four characters, e.g.
			// "Boundaries" becomes "Boun". That value is written back as the alias, so later binds
			// take it directly.
			String title = items.get(position).getSource().getDataset().getAlias();
			if (TextUtils.isEmpty(title)) {
				title = items.get(position).getLabel();
				if (title.length() > 4) {
					title = title.substring(0, 4);
				}
				items.get(position).getSource().getDataset().setAlias(title);
			}
			pvh.nameView.setText(title);
			// The listener must be set before any click, since it is called without a null check;
			// it receives the whole list and the bound position.
			pvh.container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onItemClick(items, position);
				}
			});

		}
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	class PicViewHolder extends RecyclerView.ViewHolder {

		TextView nameView;
		LinearLayout container;
		ImageView iconView;


		public PicViewHolder(View itemView) {
			super(itemView);
			nameView = itemView.findViewById(R.id.tv_text_image_text_view);
			container = itemView.findViewById(R.id.ll_pic_name);
			iconView = itemView.findViewById(R.id.iv_icon_image_text_view);
		}
	}

	public interface OnItemClickListener<T> {
		void onItemClick(T selectItem, int clickPosition);
	}
}
