/*
 * Holds one map level number and whether it is selected. The level is fixed at construction, while
 * selection can be toggled.
 */
package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

public class LevelItem {
    private int 	level;
    private boolean selected;

    public int getLevel() {
        return level;
    }
    public boolean isSelected() {
        return selected;
    }


    public LevelItem() {
        super();
    }
    public LevelItem(int level, boolean selected) {
        this.level = level;
        this.selected = selected;
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
