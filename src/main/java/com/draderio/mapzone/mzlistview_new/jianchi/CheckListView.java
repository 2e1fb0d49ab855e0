/*
 * Grid whose cells all share one field definition: createCell attaches the current fieldDef to
 * each new ValueCell, so setFieldDef has to be called before the grid creates any cells.
 */
package com.draderio.mapzone.mzlistview_new.jianchi;

import android.content.Context;

import com.draderio.layer.config.FieldDefinition;
import com.draderio.mapzone.mzlistview_new.CellGrid;
import com.draderio.mapzone.mzlistview_new.CellSpan;
import com.draderio.mapzone.mzlistview_new.form.ValueCell;

public class CheckListView extends CellGrid {

    private FieldDefinition fieldDef;

    public CheckListView(Context context) {
        super(context);
    }

    public void setFieldDef(FieldDefinition fieldDef) {
        this.fieldDef = fieldDef;
    }

    /**
     * 创建绑定当前字段定义的 ValueCell。
     */
    @Override
    public CellSpan createCell(int row, int column) {
        ValueCell cell = new ValueCell(row, column);
        cell.setValue(this.fieldDef);
        return cell;
    }

}
