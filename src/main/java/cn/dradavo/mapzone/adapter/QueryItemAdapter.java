/*
 * Each value string is split into a code and a label. The label is shown in a new centred
 * TextView, and the code is compared with this field's comma-separated entry in
 * QueryFilterFieldAdapter.conditions to pick the background.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.draderio.layer.config.FieldDefinition;

import java.util.ArrayList;

/**
 * Grid of choosable values for one field; values already picked for that field in
 * QueryFilterFieldAdapter.conditions are shown with the selected background.
 */
public class QueryItemAdapter extends BaseAdapter {

    private Context context;
    private FieldDefinition layerField;
    private ArrayList<String> data;


    public QueryItemAdapter(Context context, ArrayList<String> data, FieldDefinition layerField) {
        this.context = context;
        this.data = data;
        this.layerField = layerField;
    }

    /**
     * Replaces both the values and the field without notifying the list, so the caller must
     * redraw.
     */
    public void setData(ArrayList<String> data, FieldDefinition layerField) {
        this.data = data;
        this.layerField = layerField;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and every call builds a new TextView.
        TextView textView = new TextView(context);

        // Only a value made entirely of dashes splits into zero parts, and it gets an unstyled
        // empty view.
        if (data.get(position).split("-").length > 0) {

            String item = data.get(position);
            String realname = "";
            // "code-label" shows "label" and compares "code". "code-a-b" shows "a-b". Four or more
            // parts compare the whole value and set no text.
            if (item.contains("-")) {
                String[] ss = item.split("-");
                if (ss.length == 2) {
                    realname = ss[0];
                    textView.setText(ss[1]);
                } else if (ss.length == 3) {
                    realname = ss[0];
                    textView.setText(ss[1] + "-" + ss[2]);
                } else {
                    realname = data.get(position);
                }
            } else {
                realname = data.get(position);
                textView.setText(data.get(position));
            }

            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(Color.BLACK);
            textView.setSingleLine(true);

            String fieldname = layerField.fieldName;
            // The code must exactly equal one of the comma-separated entries. For example, the
            // condition "01,03" marks "01-Forest" but not "010-X".
            String layervalue = QueryFilterFieldAdapter.conditions.get(fieldname);
            textView.setBackgroundResource(R.drawable.query_simple_item_bg);
            if (!TextUtils.isEmpty(layervalue)) {
                String[] fieldvalues = layervalue.split(",");
                boolean isSelect = false;
                for (int i = 0; i < fieldvalues.length; i++) {
                    String onefieldname = fieldvalues[i];
                    if (realname.equals(onefieldname)) {
                        isSelect = true;
                        break;
                    }
                }
                if (isSelect) {
                    textView.setBackgroundResource(R.drawable.query_simple_item_selected_bg);//背景选中
                }

            }
            // Vertical padding comes from the padding_8 dimension, and horizontal padding is a
            // fixed 2 pixels on each side.
            textView.setPadding(2, (int) context.getResources().getDimension(R.dimen.padding_8), 2, (int) context.getResources().getDimension(R.dimen.padding_8));
        }

        return textView;
    }


}
