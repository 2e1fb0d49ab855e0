package com.lorvetec.common.query.callback;

import com.lorvetec.common.model.FormModel;
import com.lorvetec.common.model.RecordModel;

/**
 * A form display that can be filled with a record, paged, titled, reloaded and refreshed.
 */
public interface FormView {

	void refresh();

	void setPage(int page);

	void setData(RecordModel data);

	void setTitle(String title);

	void reloadForm();

	void postRefresh();

	FormModel getForm();
}
