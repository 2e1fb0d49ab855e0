/*
 * Pairs a condition, an ExpressionRule built from condExpr and condCells, with a RelateAction
 * built from the same type plus actionCells and extParams. A caller first uses matchesCell to see
 * whether an edited cell feeds the condition, then calls apply. apply runs the action only when
 * the condition evaluates true. getAllCells lists every cell key the rule touches.
 */
package com.draderio.relation;

import com.draderio.grid.cell.CellTable;
import com.draderio.grid.cell.IndexedCell;

import java.util.ArrayList;

/**
 * 监控满足ExpressionRule表达式的cell值，条件满足时执行相应的关联动作。
 *
 */
public class RelateRule {

	public RelateType relateType; // 动作类型
	private ExpressionRule condition = null; // 触发条件
	private RelateAction action = null; // 触发动作
	private String cellKeys;
	private String valueKeys;

	/**
	 * 这是一种基于查表的方式
	 *
	 * @param relaytype
	 *            运行关系
	 * @param condExpr
	 *            表达式
	 * @param condCells
	 *            构造条件的cell,用于判定condExpr表达式
	 * @param actionCells
	 *            当满足条件时需要调整的cell集合
	 * @param extParams
	 *            当满足条件时调整动作的的额外参数
	 */
	public RelateRule(RelateType relaytype, String condExpr, String condCells, String actionCells, String extParams) {
		relateType = relaytype;
		condition = new ExpressionRule(condExpr, condCells);
		action = new RelateAction(relaytype, actionCells, extParams);
		this.cellKeys = condCells;
		this.valueKeys = extParams;
	}

	/**
	 * 满足条件
	 *
	 * @return 满足条件返回true
	 */
	private boolean conditionMet(CellTable table) {
		return condition.evaluate(table);
	}

	/**
	 * 检测给定cell是否在触发条件的cell中
	 *
	 * @param cell
	 * @return true 则cell需要触发更新动作
	 */
	public boolean matchesCell(IndexedCell cell) {
		// Builds the same "#row-suffix-index" form that matchesPattern compares against, so
		// two-part patterns match index 0.
		String pattern = "#" + cell.getRowKey() + "-" + cell.getSuffix() + "-" + cell.getIndex();
		return condition.matchesPattern(pattern);
	}

	/**
	 * 判定条件是否满足，如果满足则执行动作，否则返回false
	 *
	 * @param table
	 * @return 条件不满足返回false
	 */
	public boolean apply(CellTable table) {
		if (!conditionMet(table)) {
			return false;
		}

		// execute also refreshes the table after the action.
		action.execute(table);

		return true;
	}

	/**
	 * Returns condition cells and extParams entries verbatim, duplicates kept, and for Y/N rules
	 * adds the second dash part of each action entry. For example, "R1-s-Y" contributes "s".
	 */
	public ArrayList<String> getAllCells() {
		ArrayList<String> cl = new ArrayList<>();

		String[] cells = cellKeys.split(",");
		for (int i = 0; i < cells.length; i++) {
			cl.add(cells[i]);
		}

		cells = valueKeys.split(",");
		for (int i = 0; i < cells.length; i++) {
			cl.add(cells[i]);
		}

		if (relateType == RelateType.UniRelateInputYN) {
			cells = action.targetCells.split(",");
			for (int i = 0; i < cells.length; i++) {
				String[] ids = cells[i].split("-");
				cl.add(ids[1]);
			}
		}

		return cl;
	}
}
