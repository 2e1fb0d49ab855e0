/*
 * Lists SavedState entries as layers, each row with a geometry icon and a name, for picking
 * several at once. The constructor puts the base SelectableListAdapter into multiple-choice mode.
 * onItemAction toggles a position in the shared checkedItems and redraws, while onItemClick has an
 * empty body.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.helper2.UiHelper;
import cn.dradavo.mapzone.wiget.SavedState;

import java.util.ArrayList;

public class ShapeLayerAdapter extends SelectableListAdapter {

    public ShapeLayerAdapter(Context context, ArrayList<SavedState> data) {
        super(context, data);
        setChoiceMode(CHOICE_MODE_MULTIPLE);
        checkable = false;
    }


    /**
     * 每一项图层的名称、类型图标
     *
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    @Override
    protected View newItemView(int position, View convertView, ViewGroup parent) {
        ShapeLayerViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.export_shape_item, parent, false);

            viewHolder = new ShapeLayerViewHolder();
            viewHolder.typeIcon = convertView.findViewById(R.id.layer_type);
            viewHolder.nameView = convertView.findViewById(R.id.layer_name);
            viewHolder.toggleButton = convertView.findViewById(R.id.layer_item_cbshow);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ShapeLayerViewHolder) convertView.getTag();
        }

        //隐藏显示切换按钮
        viewHolder.toggleButton.setVisibility(View.GONE);

        // The base class is used without a type argument, so each item is cast back to SavedState;
        // the list must hold only SavedState objects.
        SavedState item = (SavedState) items.get(position);
        viewHolder.nameView.setText(item.getName());
        viewHolder.typeIcon.setImageResource(UiHelper.getGeometryIcon(item.getTarget()));

        return convertView;
    }

    class ShapeLayerViewHolder {
        private ImageView typeIcon;
        private TextView nameView;
        private ImageButton toggleButton;

    }

    //重载该方法 自定义操作。

    @Override
    protected void onItemAction(View view, int index) {
        // A position that was never checked reads as false, so the first action checks it. A
        // second action deletes the entry instead of storing false, which leaves only checked
        // positions in checkedItems.
        if (!checkedItems.get(index)) {//无选中时，则选中
            checkedItems.put(index, true);
        } else
        //有选中时，则取消选中
        {
            checkedItems.delete(index);
        }
        // Redraws so that each row's check state reflects the change.
        notifyDataSetChanged();


    }

    @Override
    protected void onItemClick(View view, int index) {
    }

}
