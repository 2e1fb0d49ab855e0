/*
 * Named, labelled item ordered by its integer rank, which SortedItemGroup relies on when sorting.
 */
package com.draderio.rules.model;

public class RankedItem implements Comparable<RankedItem> {

    private String name;
    private int rank;
    private String label;

    public RankedItem(String name, int rank, String label){
        this.name = name;
        this.rank = rank;
        this.label = label;
    }

    public RankedItem(){

    }

    public String getLabel(){
        return this.label;
    }

    public String getName(){
        return name;
    }

    public int getRank(){
        return rank;
    }

    public void setSortOrder(int sortOrder){

    }

    /**
     * Orders by rank in ascending order. Integer.compare avoids the overflow that subtracting
     * ranks could cause, and equal ranks compare as 0 whatever the name or label.
     */
    @Override
    public int compareTo(RankedItem another) {
        return Integer.compare(rank, another.getRank());
    }
}
