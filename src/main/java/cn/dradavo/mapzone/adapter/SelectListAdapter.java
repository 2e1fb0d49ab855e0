/*
 * Adapter for a list of templates that drives a second list showing the selected template's
 * layers. One template is selected at a time, starting with the first. bindListView fills the
 * layer list for it, and onItemAction moves the selection, refreshes the layer list and redraws
 * the check marks.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.template.LayerDef;
import app.template.TemplateParser;

import cn.dradavo.mapzone.R;

import java.util.List;

public class SelectListAdapter extends SelectableListAdapter<TemplateParser> {

    private ListView listView;
    private LayerMenuAdapter subAdapter;

    /**
     * Index into items of the template whose layers are shown; it starts at 0, so the list must
     * not be empty when bindListView runs.
     */
    private int selectedPosition = 0;

    public SelectListAdapter(Context context, List<TemplateParser> templateParsers) {
        super(context, null);
        items = templateParsers;
        showExtraButton = false;
    }

    public void bindListView(ListView listView) {
        this.listView = listView;//设置子列表UI控件
        if(null != listView) {
            List<LayerDef> menuParsers = getSubItems(selectedPosition);//获取对应子列表数据
            subAdapter = new LayerMenuAdapter(context, menuParsers);//初始化适配器
            subAdapter.showExtraButton = false;
            listView.setAdapter(subAdapter);//设置适配器
        }
    }

    @Override
    protected void onItemAction(View v, int position) {
        // Tapping the template that is already selected does nothing; tapping another one replaces
        // the layer list and moves the check.
        if(position != selectedPosition) {
            selectedPosition = position;
            // Until bindListView has been given a list view, only the selection moves.
            if(null!= listView) {
                subAdapter.appendItems(getSubItems(selectedPosition), true);//更新子列表适配器数据。
            }
            notifyDataSetChanged();//刷新选择项
        }
    }

    @Override
    protected void onItemClick(View v, int position) {

    }

    @Override
    protected View newItemView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_textview_array_adapter, parent, false);

            holder = new ViewHolder();
            ImageView selectImage = (ImageView) convertView.findViewById(R.id.pop_iv);
            holder.textView = (TextView) convertView.findViewById(R.id.pop_text);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.pop_item_selectedidentify);
            holder.checkBox.setVisibility(View.VISIBLE);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        int size = items.size();

        TemplateParser template = items.get(position);
        holder.textView.setText(template.getTemplateName());
        // Only the row at selectedPosition is checked, so a single template shows as chosen.
        holder.checkBox.setChecked(selectedPosition == position);

        return convertView;
    }

    private List<LayerDef> getSubItems(int pos){
        return items.get(pos).getLayers();
    }

    private class ViewHolder {
        TextView textView;
        CheckBox checkBox;
    }
}
