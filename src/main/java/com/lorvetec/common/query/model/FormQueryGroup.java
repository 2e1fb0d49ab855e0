/*
 * Adapts a FormPage and its record into a QueryGroup. The visible and hidden field names and the
 * title come from the page's data source when it has one. Otherwise the name lists are null.
 */
package com.lorvetec.common.query.model;

import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.model.RecordModel;

import java.util.List;

public class FormQueryGroup implements QueryGroup {
	private FormPage form;
	private QueryGroupInfo groupInfo;
	private RecordModel data;

	public FormQueryGroup(FormPage form, RecordModel data) {
		this.form = form;
		this.groupInfo = form.getDataSource();
		this.data = data;
	}

	@Override
	public List<String> getVisibleNames() {
		return this.groupInfo != null ? this.groupInfo.getVisibleNames() : null;
	}

	@Override
	public List<String> getHiddenNames() {
		return this.groupInfo != null ? this.groupInfo.getHiddenNames() : null;
	}

	@Override
	public RecordModel getData() {
		return this.data;
	}

	@Override
	public FormPage getForm() {
		return this.form;
	}

	@Override
	public String getTitle() {
		// Uses the raw name, not the display name, when a data source exists; without one, the
		// form id is the title.
		return groupInfo != null ? this.groupInfo.getRawName() : this.form.getFormId();
	}
}
