/*
 * A CellEditor backed by a FieldEditor, which the constructor creates and installs as the panel
 * model. onBeforeEdit binds that editor to the tapped view and reports the selection to the
 * MzListContract. The edit state comes from the CellListener, and the dictionary and current value
 * come from the CellTextProvider. setStateProvider and setClickListener update both this object
 * and the FieldEditor so the two stay in sync.
 */
package com.draderio.mapzone.mzlistview_new.form;

import android.content.Context;
import android.widget.TextView;

import com.draderio.dictcache.DictTree;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.mapzone.mzlistview_new.CellListener;
import com.draderio.mapzone.mzlistview_new.CellSpan;
import com.draderio.mapzone.mzlistview_new.MzListContract;

/**
 * 默认实现
 */
public class DefaultCellEditor extends CellEditor {
	private FieldEditor editor;
	private CellTextProvider provider;
	private MzListContract formListener;
	private CellListener listener;
	/**
	 * 初始化Model
	 */
	public DefaultCellEditor(Context context, CellTextProvider provider) {
		editor = new FieldEditor(context, provider);
		setModel(editor);
		this.provider = provider;
	}

	public void setListener(CellListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onBeforeEdit(TextView view, ValueCell cell) {
		editor.bind(view, cell);
		if (null != formListener) {
			formListener.onCellSelected(view, cell);
		}
	}
	
	@Override
	public void onCancelEdit(TextView view, ValueCell cell) {
		// A cancelled edit still reports the cell as selected to the form listener.
		if (null != formListener) {
			formListener.onCellSelected(view, cell);
		}
	}

	public void setClickListener(MzListContract formListener) {
		this.formListener = formListener;
		this.editor.setListener(formListener);
	}
	
	public void setStateProvider(CellTextProvider provider) {
		this.provider = provider;
		editor.setStore(provider);
	}
	
	@Override
	public DictTree getDictionary(CellSpan cell) {
		ValueCell cell2 = (ValueCell) cell;
		// If the provider finds a DataRow for the cell, the dictionary comes from that row's
		// lookup for the field; otherwise it falls back to the field catalog from DataManager.
		DataRow cellObj = this.provider.findRow(cell);
		if (null == cellObj) {
			return DataManager.getInstance().getFieldCatalog(cell2.getValue());
		} else {
			return cellObj.getLookupResult(cell2.getValue());
		}
	}

	@Override
	public int checkState(TextView view, ValueCell cell) {
		// Without a listener, the state is 0, which toggleEdit treats as a normal edit.
		return null != listener ? listener.getCellType(view, cell) : 0;
	}

	@Override
	public String getCellValue(CellSpan cell) {
		return this.provider.getFormattedValue(cell);
	}
}
