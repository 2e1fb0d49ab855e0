package com.lorvetec.common.query.callback;

import com.lorvetec.common.model.FormModel;
import com.lorvetec.common.model.RecordModel;

/**
 * A form display that can be filled with a record, paged, titled, shown and hidden.
 */
public interface FormView {

	void refresh();

	void setPage(int page);

	void setData(RecordModel data);

	void setTitle(String title);

	void show();

	void hide();

	FormModel getForm();
}
