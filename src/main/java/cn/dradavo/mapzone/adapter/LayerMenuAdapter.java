/*
 * Lists layer definitions for a menu, each row showing the layer name and an icon chosen from its
 * geometry type. Row rendering and click dispatch come from SelectableListAdapter, which calls
 * newItemView, onItemAction and onItemClick. A plain click opens a one-entry popup whose only
 * action asks for confirmation and then removes the layer from the list. The extra action opens
 * the layer creation screen, but only when createEnabled is set.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.CreateLayerActivity;
import cn.dradavo.mapzone.constants.MapSourceConfig;
import cn.dradavo.mapzone.helper2.UiHelper;
import cn.dradavo.mapzone.view.BasePopup;

import app.template.LayerDef;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class LayerMenuAdapter extends SelectableListAdapter<LayerDef> {
    /**
     * Off by default, so the extra-button action does nothing until a caller sets it.
     */
    public boolean createEnabled = false;

    public LayerMenuAdapter(Context context, List<LayerDef> dataList) {
        super(context, dataList);
        // Turns on the base class's extra button, whose presses arrive in onItemAction.
        showExtraButton = true;
    }

    @Override
    protected void onItemAction(View view, int position) {
        if (createEnabled) {
            // The context is cast to MzTitleBarActivity, so this adapter must be built with such
            // an activity; the result comes back to that activity under request code 12.
            Intent intent = new Intent(context, CreateLayerActivity.class);
            ((MzTitleBarActivity) context).startActivityForResult(intent, 12);
        }
    }

    /**
     * 删除菜单项。
     *
     * @param view
     */
    @Override
    protected void onItemClick(View view, final int position) {

        // The icon and label lists are index-aligned: entry 0 of each describes the single delete
        // action.
        ArrayList<Integer> ImagelistViewList = new ArrayList<>();
        ImagelistViewList.add(R.drawable.ic_sketch_delete_pressed);

        ArrayList<String> moreList = new ArrayList<>();
        moreList.add("删除");

        new BasePopup(context, view, ImagelistViewList, moreList, true, new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> adapter, View arg1, int arg2, long arg3) {
                // Index 0 is the only entry, the delete action.
                if (arg2 == 0) {
                    String title = "是否删除图层：" + items.get(position).getName();

                    DialogUtils.getInstance().showMessageDialogOptional(context, MapSourceConfig.appName, title, false, new DialogUtils.ClickHandler() {
                        @Override
                        public void onClickListener_try(View v, Dialog dlg) {
                            dlg.dismiss();
                            int viewId = v.getId();
                            // Only the cancel button aborts; any other button in the dialog counts
                            // as confirmation.
                            if (viewId == R.id.dialog_cancel) {
                                return;
                            }
                            // Removes the item at the position captured when the popup was opened,
                            // then redraws the list.
                            items.remove(position);
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    private class LayerMenuViewHolder{
        TextView nameView;
        ImageView iconView;
    }

    /**
     * 创建或者返回layer布局界面。
     *
     * @param position
     * @param convertView
     * @param parent
     * @return
     */
    @Override
    protected View newItemView(int position, View convertView, ViewGroup parent) {
        LayerMenuViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_textview_array_adapter, parent, false);

            viewHolder = new LayerMenuViewHolder();
            viewHolder.iconView = convertView.findViewById(R.id.pop_iv);
            viewHolder.nameView = convertView.findViewById(R.id.pop_text);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LayerMenuViewHolder) convertView.getTag();
        }

        // Rebinds name and icon on every call, since a recycled view may still show another layer.
        LayerDef layer = items.get(position);

        viewHolder.nameView.setText(layer.getName());
        //图层菜单图标
        viewHolder.iconView.setImageResource(UiHelper.getGeometryIcon(layer.getGeometryType()));

        return convertView;

    }
}
