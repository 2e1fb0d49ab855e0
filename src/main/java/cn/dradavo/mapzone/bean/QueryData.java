/*
 * Pages through the rows of one table for a query view. It holds the current page in data and
 * re-queries through the table's DataProvider when a requested absolute index falls outside that
 * page. The shared QueryParams carries table, fields, order, page size and offset. The pager
 * methods change its pageOffset in place, so every holder of the same QueryParams sees the move.
 */
package cn.dradavo.mapzone.bean;

import android.util.SparseArray;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.mapzone.data.provider.DataProvider;
import com.draderio.mapzone.widget.query.QueryLoadTask.QueryParams;

import java.util.ArrayList;
import java.util.LinkedList;

public class QueryData {

    public ArrayList<DataRow> data = new ArrayList<DataRow>();
    public SparseArray<DataRow> cache = new SparseArray<DataRow>();
    private  LinkedList<Integer> cacheIndexs = new LinkedList<Integer>();
    public int position = -1;
    private int pageSize;
	public QueryParams queryBean;
    
    public QueryData(ArrayList<DataRow> dataRows, int pos, QueryParams queryBean) {
    	this.data = dataRows;	
    	// Stores an absolute row index. pos is relative to the page passed in, so pos 3 with
    	// pageOffset 40 gives 43.
    	this.position = pos + queryBean.pageOffset;
    	this.queryBean = queryBean;
    	this.pageSize = queryBean.pageSize;
    }
    
    /**
     * Keeps at most pageSize entries, removing the earliest inserted index first.
     */
    private void addCache( int pos,DataRow data) {
    	cache.put(pos, data);
    	cacheIndexs.add(pos);
    	if (cacheIndexs.size() > pageSize) {
    		int index = cacheIndexs.remove(0);
    		cache.remove(index);
    	}
    }
    
    
    private String[] createTitles(String tbName, String[] cns) {
        
        TableDefinition layer = DataManager.getInstance().getLayerByName(tbName);
        // Each column name becomes its field's toString(). A missing layer returns all names
        // unchanged, and a missing field keeps just that name.
        if(layer == null) {
            return cns;
        }
        int nColumnCount = cns.length;
        String[] strArray = new String[nColumnCount];

            for (int i = 0; i < nColumnCount; i++) {
                FieldDefinition fieldDefinition =  layer.getField(cns[i]);
                if (fieldDefinition == null) {
                    strArray[i] = cns[i];
                    continue;
                }
                strArray[i] = fieldDefinition.toString();
            }
        return strArray;
    }
    
    private void lastPager() {
    	queryBean.pageOffset = Math.max(queryBean.pageOffset - queryBean.pageSize, 0);
    	data = loadData();
    }
    
    private ArrayList<DataRow> loadData() {
		// LIMIT and OFFSET come from the current QueryParams, so pageOffset must be moved before
		// this is called.
		String limit = " LIMIT " + Integer.toString(queryBean.pageSize) + " OFFSET " + Integer.toString(queryBean.pageOffset);

        TableDefinition layer = DataManager.getInstance().findLayer(this.queryBean.tableName);
        if (layer == null) {
        	return new ArrayList<DataRow>();
        }
        DataProvider dataProvider = layer.getProviderForTable();
		return dataProvider.queryTable(queryBean.tableName, queryBean.fields, queryBean.orderBy,  "" ,limit).getRows();
    }
    
    
    private void nextPager() {
        queryBean.pageOffset = queryBean.pageOffset + pageSize;
        data = loadData();
    }
    
	public DataRow getCurrentData() {
		return data.get(position - queryBean.pageOffset);
	}
	
    /**
     * Moves at most one page per call. With pageSize 20 and pageOffset 40, pos 65 moves the offset
     * to 60 and returns data index 5, cached under 65. pos 30 moves the offset to 20 and returns
     * index 10. A pos more than one page away lands outside data and yields null.
     */
    public DataRow getDataRow(int pos) {
    	DataRow row = null;
    	// cache
    	row = cache.get(pos);
    	if (row != null) {
    		return row;
    	}
    	// data
    	int offset = queryBean.pageOffset;
    	if (pos < offset) {
    		lastPager();
    	}
    	else if(pos > offset + queryBean.pageSize - 1) {
    		nextPager(); 	    		
    	} 
    	pos = pos - queryBean.pageOffset;
    	if(pos >= 0 && pos < data.size()) {
			row = data.get(pos);
			cache.put(pos + queryBean.pageOffset, row);
    	}
    	return row;
    }
    
    
    public String[] getTitles() {
    	
    	return createTitles(queryBean.tableName, queryBean.condition.split(","));
    }
    
    
    public String[] showFields() {
    	return this.queryBean.condition.split(",");
    }
}
