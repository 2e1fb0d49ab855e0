/*
 * Adapter for dictionary domain entries that shows each entry's domain name in a single text view;
 * item clicks and item actions do nothing here, and deletion goes through the base class.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.draderio.dictcache.DictDomain;

public class DicTextAdapter extends SelectableListAdapter<DictDomain> {
    /**
     * Passes null as the initial items, so entries must be supplied later through the base class.
     */
    public DicTextAdapter(Context context) {
        super(context, null);
        init();
    }

    public void init() {
    }

    @Override
    protected View newItemView(int position, View convertView, ViewGroup parent) {

        TextView holder;

        // The text view itself is stored as the tag, so recycled rows reuse it without another
        // lookup.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_textview_downward_dic, parent, false);
            holder = (TextView) convertView.findViewById(R.id.pop_text_dic);
            convertView.setTag(holder);
        } else {
            holder = (TextView) convertView.getTag();
        }
        bindText(holder, position);

        return convertView;
    }

    @Override
    public void confirmDeleteSelected() {
        super.confirmDeleteSelected();
    }

    public void bindText(TextView tv, int position) {
        tv.setText(getItem(position).getDomainName());
    }

    @Override
    protected void onItemClick(View v, int position) {

    }

    @Override
    protected void onItemAction(View v, int position) {

    }

}
