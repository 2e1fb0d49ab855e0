/*
 * Holds a named count on top of a fixed base: increment raises count, and getTotal returns base
 * plus count.
 */
package cn.dradavo.mapzone.groupingstatistics;

public class GroupingCounter {
    public GroupingCounter(String name, int baseCount, int count) {
        this.name = name;
        this.baseCount = baseCount;
        this.count = count;
    }

    /**
     * This form starts count at 1, so a new counter's total is baseCount + 1.
     */
    public GroupingCounter(String name, int baseCount) {
        this.name = name;
        this.baseCount = baseCount;
        this.count = 1;
    }


    private String name;
    private int baseCount;
    private int count;

    public void increment() {
        count++;
    }

    public int getTotal() {
        return baseCount + count;
    }

    public int getCount() {
        return count;
    }

    public int getBaseCount() {
        return baseCount;
    }

    public String getName() {
        return name;
    }
}
