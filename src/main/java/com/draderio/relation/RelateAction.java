/*
 * Holds one configured relation action. execute dispatches on the RelateType and then refreshes
 * the table. The two strings mean different things per type: for a calculation, targetCells is an
 * expression template and sourceCell a comma list of cell names. For a dictionary subset,
 * sourceCell names the cell and targetCells is the subset. For Y/N, targetCells is a comma list of
 * "row-suffix[-index][-state]" entries.
 */
package com.draderio.relation;

import android.text.TextUtils;

import com.draderio.grid.cell.Cell;
import com.draderio.grid.cell.CellTable;
import com.draderio.grid.cell.IndexedCell;

public class RelateAction {
	private RelateType relateType;
	public String targetCells;
	private String sourceCell;

	public RelateAction(RelateType type, String cells, String values) {
		this.relateType = type;
		this.targetCells = cells;
		this.sourceCell = values;
	}

	public void execute(CellTable table) {
		switch (relateType) {
		case UniRelateCalcValue:
			applyCalc(table);
			break;

		case UniRelateDictioarySubset:
			applyDictionary(table);
			break;

		case UniRelateInputYN:
			applyYesNo(table);
			break;

		default:
			break;
		}

		// Refresh runs after every call, including for types that have no branch here.
		table.refresh();
	}

	/**
	 * Replaces each listed cell name in the template with its text, in list order, and resolves
	 * the result via lookupValue. For example, sourceCell "a,b" with template "a+b" and texts "1"
	 * and "2" looks up "1+2". The result is written into the first listed cell at index 0.
	 */
	public void applyCalc(CellTable table) {

		String[] cols = sourceCell.split(",");
		String express = targetCells;

		for (int i = 0; i < cols.length; i++) {
			String value = table.getText(cols[i]);
			express = express.replace(cols[i], value);
		}

		String result = table.lookupValue(express);
		IndexedCell cell = table.findCell(cols[0], 0);
		table.storeCellText(cell, result);
	}

	public void applyDictionary(CellTable table) {

		// The subset is applied to index 0 of the named cell.
		IndexedCell destCell = table.findCell(sourceCell, 0);
		destCell.setDictionarySubset(targetCells);
	}

	/**
	 * 按配置设置各cell的YN状态
	 * 
	 * @param table
	 *            单元格所在表
	 */
	public void applyYesNo(CellTable table) {
		// Each entry names a cell and optionally a state; entries whose cell is not found are
		// skipped.
		String[] conds = targetCells.split(",");

		for (int i = 0; i < conds.length; i++) {
			String[] options = conds[i].split("-");
			IndexedCell cell = table.findCell(options[0] + "-" + options[1],
					options.length > 2 && TextUtils.isDigitsOnly(options[2]) ? Integer.parseInt(options[2]) : 0);

			if (cell != null) {
				// The state is the fourth part if present; with exactly three parts, a non-numeric
				// third part is the state. So "R1-s-2-Y" sets Y on index 2, "R1-s-N" sets N on
				// index 0, and "R1-s-3" gives "nochange".
				String expr = options.length > 3 ? options[3]
						: (options.length == 3 && (!TextUtils.isDigitsOnly(options[2])) ? options[2] : "nochange");

				// Any state text without a case here, "nochange" included, leaves the cell
				// untouched.
				switch (expr) {
				case "Y":
					table.setState(cell, Cell.StateFlag.CellYNStateY);
					break;
				case "N":
					table.setState(cell, Cell.StateFlag.CellYNStateN);
					break;
				case "A":
					table.setState(cell, Cell.StateFlag.CellYNStateA);
					break;
				case "R":
					table.setState(cell, Cell.StateFlag.CellYNStateR);
					break;
				case "YC":
					table.setState(cell, Cell.StateFlag.CellYNStateYC);
					break;
				case "NC":
					table.setState(cell, Cell.StateFlag.CellYNStateNC);
					break;
				case "AC":
					table.setState(cell, Cell.StateFlag.CellYNStateAC);
					break;
				case "RC":
					table.setState(cell, Cell.StateFlag.CellYNStateRC);
					break;
				default:
					break;
				}
			}
		}
	}
}
