/*
 * Shows a list of AdvancedSettingBean entries, one row per entry with the field's alias name and
 * three buttons. All three buttons of every row share the single ViewClickListener and carry the
 * row position as their tag, so the listener can look the setting up in the list. The mode string
 * decides which buttons are visible and how the combined button is labelled. setMode and
 * setClickListener must both be called before the list first asks for views.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.bean.AdvancedSettingBean;

import com.calvira.dradavo.listener.ViewClickListener;

import java.util.List;

public class AdvancedSettingAdapter extends BaseAdapter {

    private List<AdvancedSettingBean> settings;
    private Context context;

    /**
     * Compared with equals in getView, so it must be non-null by the time any row is drawn.
     */
    private String mode;//模式

    public void setMode(String mode){
        this.mode = mode;
    }

    public AdvancedSettingAdapter(List<AdvancedSettingBean> settings, Context context){
        this.settings = settings;
        this.context = context;
    }

    /**
     * Attached only when a row view is first inflated, so recycled rows keep whichever listener
     * they got then.
     */
    private ViewClickListener clickListener;
    @Override
    public int getCount() {
        return settings.size();
    }

    @Override
    public Object getItem(int position) {
        return settings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdvancedSettingViewHolder viewHolder;
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.feature_advanced_adapter, parent, false);
            viewHolder = new AdvancedSettingViewHolder();

            viewHolder.fieldNameView = convertView.findViewById(R.id.field_name);

            viewHolder.nameButton = convertView.findViewById(R.id.custom_name);

            viewHolder.valueButton = convertView.findViewById(R.id.custom_value);

            viewHolder.nameValueButton = convertView.findViewById(R.id.custom_name_value);

            viewHolder.nameButton.setOnClickListener(clickListener);

            viewHolder.valueButton.setOnClickListener(clickListener);

            viewHolder.nameValueButton.setOnClickListener(clickListener);

            convertView.setTag(viewHolder);
        }else {
            viewHolder = (AdvancedSettingViewHolder) convertView.getTag();
        }
        viewHolder.fieldNameView.setText(settings.get(position).getFieldAliasName());
        // Tags are rewritten on every bind because a recycled row may have shown a different
        // position before.
        viewHolder.nameButton.setTag(position);
        viewHolder.valueButton.setTag(position);
        viewHolder.nameValueButton.setTag(position);

        // In the "可区分标识定义" mode only the combined button stays visible. INVISIBLE still reserves
        // the space, so every row keeps the same layout.
        if(mode.equals("可区分标识定义")){
            viewHolder.nameButton.setVisibility(View.INVISIBLE);
            viewHolder.valueButton.setVisibility(View.INVISIBLE);
        }else{
            viewHolder.nameButton.setVisibility(View.VISIBLE);
            viewHolder.valueButton.setVisibility(View.VISIBLE);
        }

        // Only the "附件命名定义" mode joins name and value with an underscore; every other mode uses a
        // colon.
        if(mode.equals("附件命名定义")){
            viewHolder.nameValueButton.setText("名_值");
        }else{
            viewHolder.nameValueButton.setText("名:值");
        }

        return convertView;
    }

    public void setClickListener(ViewClickListener clickListener){
        this.clickListener = clickListener;
    }

    class AdvancedSettingViewHolder{
        TextView fieldNameView;
        Button nameButton;
        Button valueButton;
        Button nameValueButton;
    }
}
