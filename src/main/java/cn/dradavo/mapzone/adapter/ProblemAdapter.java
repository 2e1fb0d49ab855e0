/*
 * Shows a list of plain strings, one per row, each in the single text view of the item layout.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import java.util.List;

/**
 * 帮助页面的问题列表，每行一个问题
 */
public class ProblemAdapter extends BaseAdapter {

    private List<String> problems;
    private LayoutInflater inflater;

    public ProblemAdapter(Context context, List<String> problems) {
        this.problems = problems;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list shows as empty.
        return problems == null ? 0 : problems.size();
    }

    @Override
    public String getItem(int position) {
        return problems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and only its text is reset.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_problem, parent, false);
        }
        TextView textView = convertView.findViewById(R.id.tv_problem_item);
        textView.setText(problems.get(position));
        return convertView;
    }
}
