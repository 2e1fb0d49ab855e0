/*
 * List adapter for choosing fields by checkbox, which keeps the selection both as a list of names
 * and as a comma-terminated text. The constructor splits the incoming comma-separated text into
 * the name list, then builds one row per field definition and marks the rows whose field name is
 * in that list. toggleSelect updates a row's flag, the list and the text together, and
 * getSelectedText returns the text without its last comma.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.bean.AdvancedSettingBean;

import com.draderio.layer.config.FieldDefinition;

import java.util.ArrayList;
import java.util.List;

public class AdvancedFieldAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<AdvancedSettingBean> items;

	private String selectedText = "";
	private ArrayList<String> selectedNames = new ArrayList<String>();
	private int selectedCount = 0;

	public AdvancedFieldAdapter(ArrayList<FieldDefinition> infos, Context context, String s) {
		inflater = LayoutInflater.from(context);
		// A trailing comma is added so that each name ends in one: A,B becomes A,B, while an empty
		// string stays empty. The argument must not be null.
		selectedText = (s.length() > 0) ? s + "," : "";
		parseSelected();
		buildItems(infos);
	}

	/** 设置显示内容 */
	private void buildItems(ArrayList<FieldDefinition> list) {
		items = new ArrayList<AdvancedSettingBean>();
		for (FieldDefinition fdef : list) {
			AdvancedSettingBean m = new AdvancedSettingBean();
			m.setFieldName(fdef.fieldName);
			// Fields without an alias show their field name.
			if (TextUtils.isEmpty(fdef.aliasName)) {
				m.setFieldAliasName(fdef.fieldName);
			} else {
				m.setFieldAliasName(fdef.aliasName);
			}
			// 是否选中
			if (selectedNames.contains(fdef.fieldName)) {
				m.setSelect(true);
			}

			items.add(m);
		}
	}

	private void parseSelected() {
		if (TextUtils.isEmpty(selectedText))
			return;
		// split drops the trailing empty piece, so A,B, yields exactly A and B.
		String[] splits = selectedText.split(",");
		for (String s : splits) {
			selectedNames.add(s);
		}
		selectedCount = selectedNames.size();
	}

	public ArrayList<String> getSelectedNames() {
		return selectedNames;
	}

	public String getSelectedText() {
		String text = "";
		if(TextUtils.isEmpty(selectedText)){
		}else{
			// Removes the final comma: A,B, returns A,B, and empty text returns an empty string.
			text = selectedText.substring(0, selectedText.length()-1);
		}
		
		return text;
	}

	/** 获取对象总数目 */
	public int getCount() {
		return items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FieldViewHolder fieldViewHolder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.feature_advanced_show_query_field_adapter, parent, false);
			fieldViewHolder = new FieldViewHolder();
			fieldViewHolder.textView = (TextView) convertView.findViewById(R.id.field_name);
			fieldViewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.ib_check_show_field);

			convertView.setTag(fieldViewHolder);
		} else {
			fieldViewHolder = (FieldViewHolder) convertView.getTag();

		}

		AdvancedSettingBean m = items.get(position);
		fieldViewHolder.textView.setText(m.getFieldAliasName());
		fieldViewHolder.checkBox.setChecked(m.isSelect());

		return convertView;
	}

	static class FieldViewHolder {
		TextView textView;
		CheckBox checkBox;
	}

	public AdvancedSettingBean getItem(int i) {
		return items.get(i);
	}

	public long getItemId(int i) {
		return i;
	}

	public void toggleSelect(int position) {
		AdvancedSettingBean n = items.get(position);
		n.setSelect(!n.isSelect());

		if (n.isSelect()) {
			selectedCount++;
			selectedNames.add(n.getFieldName());

			// Appends with a trailing comma to keep the text format: selecting C turns A, into
			// A,C,.
			selectedText = selectedText + n.getFieldName() + ",";
		} else {
			selectedCount--;
			selectedNames.remove(n.getFieldName());

			// Rebuilds the text from selectedNames, so names like "A" and "BA" stay intact.
			selectedText = selectedNames.isEmpty() ? "" : TextUtils.join(",", selectedNames) + ",";
		}

		notifyDataSetChanged();
	}
	
	public void clearSelection() {
		for(AdvancedSettingBean n: items){
			n.setSelect(false);
		}
		// The name list and the text are cleared along with the row flags.
		selectedNames.clear();
		selectedText = "";
		
		notifyDataSetChanged();
	}

}
