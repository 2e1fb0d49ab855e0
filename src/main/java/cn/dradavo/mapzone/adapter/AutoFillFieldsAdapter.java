/*
 * Shows a list of ValueBinding items, one row per field, with the field's formatted value in an
 * old DataRow, an arrow, and its formatted value in a new DataRow. It plugs into the
 * SelectableListAdapter row frame in multiple-choice mode, so rows show a checkbox and toggle
 * selection when clicked. setSources must run before any row is bound, because newItemView reads
 * both rows on every bind. Field labels come from the table definition found by the old row's
 * table name, falling back to the raw field name.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.TableDefinition;
import com.draderio.rules.model.ValueBinding;

import java.util.List;

public class AutoFillFieldsAdapter extends SelectableListAdapter {

	private TableDefinition mapping;
	DataRow oldSource, newSource;

	public AutoFillFieldsAdapter(Context context, List mParcels) {
		super(context, mParcels);

		// Multiple mode makes the base class show checkboxes, restore their state from
		// checkedItems and toggle selection on row clicks.
		setChoiceMode(SelectableListAdapter.CHOICE_MODE_MULTIPLE);
		// With checkable false, bind never attaches the checkbox change listener, so selection
		// changes only through row clicks or the base class's bulk methods.
		this.checkable = false;
	}

	public void setSources(DataRow oldSource, DataRow newSource) {
		this.oldSource = oldSource;
		this.newSource = newSource;

		// A null lookup result is allowed: translateFieldName then shows the raw field name.
		this.mapping = DataManager.getInstance().getLayerByName(
				oldSource.getTableName());
	}

	@Override
	protected View newItemView(int position, View convertView,
			ViewGroup parent) {
		FieldViewHolder holder;

		// The base class passes null on first inflation and the earlier content view on reuse, so
		// only a reused view carries a FieldViewHolder tag.
		if (convertView == null) {
			// 加载列表项内容视图

			LayoutInflater layoutInflater = LayoutInflater.from(context);
			convertView = layoutInflater.inflate(
					R.layout.dialog_detail_update_auto_fill_fileds_item,
					parent, false);

			holder = new FieldViewHolder();

			holder.nameView = (TextView) convertView
					.findViewById(R.id.tv_field_name);
			holder.oldValueView = (TextView) convertView
					.findViewById(R.id.tv_field_old_value);
			holder.signView = (TextView) convertView
					.findViewById(R.id.tv_field_sign);
			holder.newValueView = (TextView) convertView
					.findViewById(R.id.tv_field_new_value);

			convertView.setTag(holder);
		} else {
			holder = (FieldViewHolder) convertView.getTag();
		}

		// 获取当前项
		ValueBinding item = (ValueBinding) items.get(position);
		String fieldName = item.getName();

		holder.nameView.setText(translateFieldName(fieldName));
		holder.signView.setText("===>");
		holder.oldValueView.setText(oldSource.getFormattedValue(fieldName));
		holder.newValueView.setText(newSource.getFormattedValue(fieldName));

		return convertView;
	}

	private String translateFieldName(String fieldName) {
		if (mapping != null) {
			// The label is the field definition's toString, not its field name.
			return mapping.getField(fieldName).toString();
		}

		return fieldName;
	}

	/**
	 * Neither hook acts, so the extra button does nothing here and row clicks only toggle
	 * selection, since the mode is not CHOICE_MODE_NONE.
	 */
	@Override
	protected void onItemClick(View itemView, int position) {

	}

	@Override
	protected void onItemAction(View itemView, int position) {

	}

	class FieldViewHolder {
		private TextView nameView;
		private TextView oldValueView;
		private TextView signView;
		private TextView newValueView;
	}
}
