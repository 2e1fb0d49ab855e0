/*
 * Supplies a form page, its record, a title and the field names to show or hide.
 */
package com.lorvetec.common.query.model;

import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.model.RecordModel;

import java.util.List;

public interface QueryGroup {

	List<String> getVisibleNames();

	List<String> getHiddenNames();

	RecordModel getData();

	FormPage getForm();

	String getTitle();

}
