/*
 * Fills each row with a project's name, using the inflater and the items list inherited from
 * SelectableListAdapter.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.bean.MapProjectBean;

import java.util.ArrayList;

/**
 * 工程列表：每行显示工程名称；选择模式下可全选、反选、删除（见 SelectableListAdapter）。
 */
public class ProjectListAdapter extends SelectableListAdapter<MapProjectBean> {

    public ProjectListAdapter(Context context, ArrayList<MapProjectBean> projects) {
        // The project list is handed straight to the base class.
        super(context, projects);
    }

    @Override
    protected View newItemView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and only its name text is reset.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_project_list, parent, false);
        }
        TextView nameView = convertView.findViewById(R.id.tv_project_list_name);
        nameView.setText(items.get(position).getProjectName());
        return convertView;
    }

    @Override
    protected void onItemClick(View itemView, int position) {
    }

    @Override
    protected void onItemAction(View itemView, int position) {
    }
}
