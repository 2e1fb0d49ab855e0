/*
 * Selectable whose features are kept as a list of key-only HitResult entries, next to a separate
 * list of selected keys. Each list is paired with a map used only to reject duplicate keys, so the
 * lists keep insertion order and hold each key once. Making the object non-editable or inactive
 * empties the item list, while selected keys stay until clearSelection.
 */
package app.layer.render;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/**
 * 基于列表的图层（可选择）
 * <p>
 * 基于列表的图层，系统自动维护列表
 */
public abstract class SelectableList extends Selectable {

    /**
     * items and itemIndex must change together, and every method here updates both.
     */
    protected ArrayList<HitResult> items = new ArrayList<>();
    protected Map<String, String> itemIndex = new HashMap<>();

    protected ArrayList<String> selectedKeys = new ArrayList<>();
    protected Map<String, String> selectedIndex = new HashMap<>();
    private boolean active = true;
    private boolean highlightable = true;
    protected boolean locked = true;

    /**
     * @param keys
     */
    public List<HitResult> addItems(List<String> keys) {
        // addItem skips duplicates. The live items list is returned, not a copy.
        for (int i = 0; i < keys.size(); i++) {
            String id = keys.get(i);
            this.addItem(id);
        }
        return items;
    }

    @Override
    public void setHighlightable(boolean b) {
        this.highlightable = b;
    }

    /**
     * @param key
     */
    public void removeItem(String key) {
        if (itemIndex.containsKey(key)) {
            itemIndex.remove(key);
            int i = -1;
            // Returns right after removing the first entry with this id, so the loop never
            // continues over the changed list.
            for (HitResult info : items) {
                i++;
                if (info.getId().equals(key)) {
                    items.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * @param id
     */
    public void addItem(String id) {
        if (!itemIndex.containsKey(id)) {
            itemIndex.put(id, id);
            items.add(new HitResult(this, id));
        }
    }

    public void addSelectedKey(String key) {
        if (!selectedIndex.containsKey(key)) {
            selectedIndex.put(key, key);
            selectedKeys.add(key);
        }
    }

    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        if (!editable) {
            clearItems();
        }
    }


    @Override
    public boolean isHighlightable() {

        return highlightable;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * 清除所有选择信息
     */
    public void clearSelection() {
        selectedIndex.clear();
        selectedKeys.clear();
    }

    /**
     * @return true：清除前列表不为空
     */
    public boolean clearItems() {
        // Measured before clearing, so the caller learns whether anything was removed.
        boolean changed = itemIndex.size() > 0 || items.size() > 0;
        itemIndex.clear();
        items.clear();
        return changed;
    }

    public ArrayList<HitResult> getItems() {
        return items;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
        if (!active) {
            clearItems();
        }
    }

}
