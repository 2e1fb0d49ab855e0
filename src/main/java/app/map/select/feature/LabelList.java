/*
 * Holds LabelItem objects in insertion order, with reading and removal by index and clearing.
 */
package app.map.select.feature;

import java.util.ArrayList;
import java.util.List;

public class LabelList {

    private List<LabelItem> labels;

    public LabelList() {
        labels = new ArrayList<>();
    }

    public void addLabel(LabelItem label) {
        labels.add(label);
    }

    public int getCount() {
        return labels.size();
    }

    public LabelItem getLabel(int index) {
        return labels.get(index);
    }

    /**
     * Returns the removed item; an index out of range throws IndexOutOfBoundsException.
     */
    public LabelItem removeLabel(int index) {
        return labels.remove(index);
    }

    public void clear() {
        labels.clear();
    }
}
