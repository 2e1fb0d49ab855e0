/*
 * Builds one centered TextView cell per option string of the form value-label. A cell is
 * highlighted when its value appears in the comma-separated selection that
 * QueryFieldAdapter.savedValues holds under this field's name. setData swaps the options and field
 * without notifying the grid, so the caller must refresh it.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.draderio.layer.config.FieldDefinition;

import java.util.ArrayList;

public class QueryOptionGridAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> names;
    private FieldDefinition tableDefinition;

    public QueryOptionGridAdapter(Context context, ArrayList<String> names,
                              FieldDefinition tableDefinition) {
        super();
        this.context = context;
        this.names = names;
        this.tableDefinition = tableDefinition;

        float density = context.getResources().getDisplayMetrics().density;
    }


    public void setData(ArrayList<String> names, FieldDefinition tableDefinition) {
        this.names = names;
        this.tableDefinition = tableDefinition;
    }


    @Override
    public int getCount() {
        return names.size();
    }


    @Override
    public Object getItem(int position) {
        return names.get(position);
    }


    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new TextView is made on every call and convertView is ignored, so no styling carries
        // over between cells.
        TextView tv = new TextView(context);
        // split always returns at least one element, so only entries containing "-" have a label
        // at index 1.
        if (names.get(position).split("-").length > 1) {
            // "01-Pine" gives the value "01" and the label "Pine". With "a-b-c" only "b" is shown.
            // Entries without "-" return an unstyled empty TextView.
            String value = names.get(position).split("-")[0];
            tv.setText(names.get(position).split("-")[1]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.BLACK);

            tv.setSingleLine(true);
            // The saved selection is keyed by field name. For example, saved "01,03" highlights
            // the cells whose value is "01" or "03".
            String values = QueryFieldAdapter.savedValues.get(tableDefinition.fieldName);
            tv.setBackgroundResource(R.drawable.query_simple_item_bg);

            if (!TextUtils.isEmpty(values)) {
                String[] split = values.split(",");
                boolean isSelect = false;
                for (String item : split) {
                    if (value.equals(item)) {
                        isSelect = true;
                        break;
                    }
                }
                // The unselected background is set first, so only exact value matches switch to
                // the selected background.
                if (isSelect) {
                    tv.setBackgroundResource(R.drawable.query_simple_item_selected_bg);
                }

            }

            tv.setPadding(2, (int) context.getResources().getDimension(R.dimen.padding_8), 2,
                    (int) context.getResources().getDimension(R.dimen.padding_8));
        }

        return tv;

    }
}
