/*
 * Callback contract that matches fields and where clauses per table and receives loaded rows with
 * their total count and query parameters.
 */
package com.draderio.layer.config;

import java.util.ArrayList;

import com.draderio.mapzone.widget.query.QueryLoadTask.QueryParams;

public interface RowFilter {
	public boolean matchesField(String table, String fieldName);
	public boolean matchesValue(String table, String where);
	public boolean onRowsLoaded(ArrayList<DataRow> rows, int totalCount, QueryParams params);
}
