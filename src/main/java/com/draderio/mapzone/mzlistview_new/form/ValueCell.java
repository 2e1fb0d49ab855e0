/*
 * A grid cell that carries a FieldDefinition and an integer flags value. CellEditor reads the
 * flags to decide whether the cell may be edited, and FormCellAdapter reads them to choose a
 * background. Equality compares only the row start and column start, so a clone at the same origin
 * matches the original.
 */
package com.draderio.mapzone.mzlistview_new.form;

import com.draderio.layer.config.FieldDefinition;
import com.draderio.mapzone.mzlistview_new.CellSpan;

public class ValueCell extends CellSpan { 
	private int flags;
	private FieldDefinition layerField;

	public ValueCell(int row, int col) {
		// The two-argument form sets flags to 0, which CellEditor treats as editable.
		this(row, col, 0);
	}

	public void setValue(FieldDefinition value) { 
		this.layerField = value;
	}
	
	public String getText() {
		// Returns the field's fieldName, or an empty string when no field is set.
		return layerField != null ? this.layerField.fieldName : "";
	}

	@Override
	public boolean equals(Object o) {
		ValueCell cell = (ValueCell) o;
		return cell.getColStart() == getColStart() && cell.getRowStart() == getRowStart();
	}

	public FieldDefinition getValue() {
		return layerField;
	}

	public int getFlags() {
		return flags;
	}

	public ValueCell(int row, int col, int flags) {
		super(row, col);
		this.flags = flags;
	}
}
