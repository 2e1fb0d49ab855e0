/*
 * Hosts a QueryList inflated from a layout and configures it from a QueryParams object. Setters
 * and newInstance write into the held params before any view exists; createView inflates the list,
 * applies padding and clickability, then passes the params through applyQueryBean. Params changed
 * after that reach the list only through another bindParams call, and setData and setQueryParams
 * replace the params object rather than merging into it.
 */
package com.draderio.mapzone.widget.query;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.draderio.R;
import com.draderio.base.data.AbstractDataTarget;
import com.draderio.mapzone.widget.query.QueryLoadTask.QueryParams;

public class QueryResultFragment extends AbstractDataTarget<QueryParams> {
    private QueryList queryList;
    private QueryParams queryParams = new QueryParams();
    private boolean clickable = true;

    /**
     * Must run after queryList is assigned; the top padding comes from a dimension resource.
     */
    private void setupList() {
        int paddingTop = (int) getResources().getDimension(R.dimen.query_result_btn_marginlorr);
        setListPadding(paddingTop);
        queryList.setItemClickable(clickable);
    }

    public void setQueryParams(QueryParams queryParams) {
        this.queryParams = queryParams;
    }

    public void setListPadding(int paddingTop) {
        // Before createView there is no list, so padding requests are dropped.
        if (this.queryList != null) {
            this.queryList.setPadding(0, paddingTop, 0, 0);
        }
    }

    public void setOrderBy(String orderBy) {
        this.queryParams.setOrderBy(orderBy);
    }

    public void setFields(String fields) {
        this.queryParams.setFields(fields);
    }

    public void setCondition(String condition) {
        this.queryParams.setCondition(condition);
    }

    public void setTableName(String tableName) {
        this.queryParams.setTableName(tableName);
    }

    public void reload() {
        this.queryList.refreshTitles();
    }

    public void bindParams() {
        // Requires createView to have run, since queryList is null before that.
        this.queryList.applyQueryBean(queryParams);

    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 装入界面
        queryList = (QueryList) inflater.inflate(
                R.layout.fragment_query_result, container, false);
        setupList();
        bindParams();
        return queryList;
    }

    public void search(String tableName, String condition, String orderBy) {
        if (this.queryList != null) {
            // Does nothing before the list is created.
            queryList.setQuery(tableName, condition, orderBy);
        }
    }

    @Override
    public boolean isValid() {
        return false;
    }

    public static QueryResultFragment newInstance(
            String tableName,
            String orderBy,
            String fields,
            String condition
    ) {
        QueryResultFragment fm = new QueryResultFragment();
        fm.setTableName(tableName);
        fm.setOrderBy(orderBy);
        fm.setFields(fields);
        fm.setCondition(condition);
        return fm;
    }

    public static QueryResultFragment newInstanceForTable(String tableName, String orderBy) {
        // Leaves fields and display fields as empty strings.
        return newInstance(tableName, orderBy, "", "");
    }

    @Override
    public void setData(QueryParams queryParams) {
        this.queryParams = queryParams;
    }

}
