/*
 * Holds a division node paired with an integer level; both are set in the constructor and only
 * read afterward.
 */
package cn.dradavo.mapzone.district;

import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.DivisionNode;

public class DistrictRecord {
    private int level;
    private DivisionNode district;

    public DistrictRecord(int level, DivisionNode division) {
        this.level = level;
        this.district = division;
    }

    public DivisionNode getDistrict() {
        return this.district;
    }

    public int getLevel() {
        return this.level;
    }
}
