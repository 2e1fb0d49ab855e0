/*
 * Holds two ExpressionRules, each with its comma-separated cell list. check passes only when both
 * evaluate true. matchesCell tells whether a cell feeds either rule. applyToCells sets the error
 * flag on every cell of the second list, and getCells joins both lists.
 */
package com.draderio.relation;

import com.draderio.grid.cell.CellTable;
import com.draderio.grid.cell.IndexedCell;

import java.util.ArrayList;

/**
 * 管理一组ExpressionRule以供CellTable的默认关联关系使用。
 *
 */
public class RuleSet {

    private ExpressionRule firstRule = null;
    private ExpressionRule secondRule = null;
    private String firstCellList = null;
    private String secondCellList = null;

    public RuleSet(String ruleExpr, String ruleCells, String errExpr, String errCells) {
        firstRule = new ExpressionRule(ruleExpr, ruleCells);
        secondRule = new ExpressionRule(errExpr, errCells);
        firstCellList = ruleCells;
        secondCellList = errCells;
    }

    /**
     * 检验是否符合一致性规则
     *
     * @param table
     * @return true是符合一致性规则
     */
    public boolean check(CellTable table) {
        // The && short-circuits, so the second rule is not evaluated when the first one fails.
        return (firstRule.evaluate(table)) && secondRule.evaluate(table);
    }

    public void applyToCells(CellTable table, boolean result) {
        String[] cells = secondCellList.split(",");
        for (int i = 0; i < cells.length; i++) {
            // Each entry is used as the cell name at index 0, and the given result is passed on
            // unchanged.
            table.setError(table.findCell(cells[i], 0), result);
        }
    }

    /**
     * 当前cell是否出现在默认关联表达式中
     *
     * @param cell
     * @return true-可能在表达式中
     */
    public boolean matchesCell(IndexedCell cell) {
        // A cell counts when it appears in either rule's patterns, with the same padding to index
        // 0.
        String pattern = "#" + cell.getRowKey() + "-" + cell.getSuffix() + "-" + cell.getIndex();
        return (firstRule.matchesPattern(pattern) || secondRule.matchesPattern(pattern));
    }

    /**
     * Entries from the first list come first, then the second list, with duplicates kept.
     */
    public ArrayList<String> getCells() {
        ArrayList<String> cl = new ArrayList<>();

        String[] cells = firstCellList.split(",");
        for (int i = 0; i < cells.length; i++) {
            cl.add(cells[i]);
        }

        cells = secondCellList.split(",");
        for (int i = 0; i < cells.length; i++) {
            cl.add(cells[i]);
        }
        return cl;
    }

}
