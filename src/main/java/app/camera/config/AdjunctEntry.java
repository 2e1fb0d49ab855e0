/*
 * Holds one attachment entry: its model, its position, its file list, and mutable selection and
 * enabled state.
 */
package app.camera.config;

import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.base.model.AdjunctModel;
import com.calvira.dradavo.base.store.RecordStore;

import java.util.List;

public class AdjunctEntry {

    private AdjunctModel info;

    private int position;

    /**
     * Defaults to false until setEnabled is called.
     */
    private boolean enabled;

    private List<AdjunctFileInfo> items;

    /**
     * Stays null until setSelected is called, so callers of getSelected must handle null.
     */
    private RecordStore selected;

    private AdjunctChecker checker;

    public AdjunctEntry(List<AdjunctFileInfo> items, int position, AdjunctModel info) {
        this.items = items;
        this.position = position;
        this.info = info;
    }

    public AdjunctModel getInfo() {
        return info;
    }

    public RecordStore getSelected() {
        return selected;
    }

    public AdjunctChecker getChecker() {
        return checker;
    }

    public int getPosition() {
        return position;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<AdjunctFileInfo> getItems() {
        return items;
    }

    public void setSelected(RecordStore selected) {
        this.selected = selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
