/*
 * Handles taps on grid cells by opening a history input panel for the tapped cell. The click
 * listener first asks any open panel to close and stops if that panel refuses. An optional
 * validator can then veto the cell. After that, the field definition is resolved, the cell is
 * bound to the shared GridCellEditor, and the panel is shown in the configured container. The last
 * tapped cell is kept so the panel's clear callback can redraw its drawables.
 */
package com.draderio.mapzone.mzform.view;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.draderio.panel.HistoryPanel;
import com.draderio.panel.Panel;
import com.draderio.panel.PanelManager;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.grid.cell.IndexedCell;
import com.calvira.dradavo.listener.ViewClickListener;
import com.draderio.mapzone.uniform.view.UniFormCallback;

/**
 * @description: 单元格被点击的后续控制
 */
public class CellClickController {
    private CellInputListener callback;
    private GridCellEditor editor;

    private FrameLayout container;

    /**
     * Passed to HistoryPanel.setMode each time a panel opens.
     */
    private int containerId;
    /**
     * Last tapped cell. It is set after the panel is shown and redrawn when the history is
     * cleared.
     */
    private HistoryEditText activeCell;

    public CellClickController(CellInputListener cb, GridCellEditor editor) {
        callback = cb;
        this.editor = editor;
    }

    /**
     * 根据单元格获取字段定义
     */
    private FieldDefinition findFieldDef(IndexedCell cell) {

        // The cell's row key selects the layer. If the layer or the field is missing, the result
        // is null, and null is still passed to the editor and the panel.
        TableDefinition table = DataManager.getInstance().findLayer(cell.getRowKey());
        if (table != null) {
            FieldDefinition fd = table.getTableInfo().applyMultiSelect(cell.getSuffix());
            if (fd != null) {
                return fd;
            }
        }
        return null;
    }

    private HistoryPanel.ClearCallback refreshListener = new HistoryPanel.ClearCallback() {
        @Override
        public void onClear() {
            activeCell.refreshDrawables();
        }
    };

    ViewClickListener clickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) {
            Panel panel = PanelManager.getPanel();
            // A panel that refuses to close stops the tap from switching cells.
            if (panel != null && !panel.close()) {
                return;
            }

            Object tag = v.getTag();
            if (tag != null && tag instanceof IndexedCell) {
                TextView cellView = (TextView) v;
                IndexedCell data = (IndexedCell) tag;

                // A true result from the validator consumes the tap, so no panel opens.
                if (cellValidator != null && cellValidator.validateCell(data)) {
                    return;
                }

                FieldDefinition field = findFieldDef(data);
                callback.onCellFocused(cellView);
                editor.bindCell(cellView, data, field);
                
                String name = data.getName();
                // The column name is the cell name without its first character and without
                // everything from the last dash; for example, "Fname-1" gives "name".
                String columnName = name.substring(1, name.lastIndexOf('-'));
                HistoryPanel historyPanel = PanelManager.createHistoryPanel(field, columnName);
                historyPanel.setController(editor);
                historyPanel.setClearCallback(refreshListener);
                historyPanel.attachTo(container);
                historyPanel.setMode(containerId);
                historyPanel.show((FragmentActivity) v.getContext());
                activeCell = (HistoryEditText) cellView;
            }
        }
    };

    public void setContainer(FrameLayout container) {
        this.container = container;
    }

    public void setCellValidator(UniFormCallback cellValidator) {
        this.cellValidator = cellValidator;
    }
    private UniFormCallback cellValidator;
    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }
}
