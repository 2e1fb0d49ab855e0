/*
 * Group of RankedItem entries with a name, id and index. It can look up an item by rank and sort
 * its own list by rank in place.
 */
package com.draderio.rules.model;

import java.util.Collections;
import java.util.List;

public class SortedItemGroup {

    private String name;

    private int id = -1;

    private int index = -1;

    private List<RankedItem> items;

    public SortedItemGroup(){

    }

    public int getIndex() {
        return index;
    }

    /**
     * 名称
     */
    public String getName(){
        return name;
    }

    public List<RankedItem> getItems(){
        return items;
    }

    /**
     * 组ID
     */
    public int getId(){
        return id;
    }

    /**
     * Returns the first item with a matching rank in the current list order, so after sortItems(2)
     * a duplicate rank may resolve to a different item. Returns null when there is no match or no
     * list.
     */
    public RankedItem findItem(int rank){
        if(items != null && !items.isEmpty()){
            for (RankedItem item : items){
                if(item.getRank() == rank){
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * 按 rank 升序排序，order 为 2 时倒序
     */
    public List<RankedItem> sortItems(int order){
        if(items!= null && !items.isEmpty()){
            // 填入排序方式
            items = applyOrder(items, order);
            // Collections.sort needs a modifiable list; an unmodifiable one throws
            // UnsupportedOperationException.
            Collections.sort(items);
            if(order == 2){
                Collections.reverse(items);
            }
            return items;
        }
        return null;
    }

    public SortedItemGroup(String name, int id, int index, List<RankedItem> items){
        this.name = name;
        this.id = id;
        this.index = index;
        this.items = items;
    }

    /**
     * 应用排序方式
     */
    private List<RankedItem> applyOrder(List<RankedItem> items, int order){
        if(items!= null && !items.isEmpty()){
            for (RankedItem item : items) {
                 item.setSortOrder(order);
            }
            return items;
        }
        return null;
    }

}
