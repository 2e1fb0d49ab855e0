/*
 * Holds the grid's cells in layers, a CellIndex of DataRow lists by row key, and the relation
 * rules and rule sets that tie cells together. The expected order is: add cells to layers,
 * optionally duplicateLayers for repeated rows, then reset or rebuildCounts to size the index,
 * then load row sets. load copies data into index rows and runs all rules. IndexedCells read and
 * write their text through this table as a CellSource. notifyChange reruns only the rules touching
 * an edited cell and tells the view which cells to redraw.
 */
package com.draderio.grid.cell;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.mapzone.uniform.view.UniFormController;
import com.draderio.relation.RelateRule;
import com.draderio.relation.RelateType;
import com.draderio.relation.RuleSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CellTable implements CellSource {
    private int rowCount;
    private int columnCount;
    /**
     * Each inner list is one layer of cells; duplicateLayers appends copies of the last one.
     */
    private ArrayList<ArrayList<Cell>> layers = new ArrayList<>();
    private ArrayList<RuleSet> expressions = new ArrayList<>();
    private ArrayList<RelateRule> rules = new ArrayList<>();
    /**
     * Per row key, how many index rows rebuildCounts asks the index to hold.
     */
    Map<String,Integer> keyCounts=new HashMap<>();
    private boolean dirty;
    /**
     * Row sets from the last load call, read by applyRowValues.
     */
    private ArrayList<DataRowSet> rows;
    private CellIndex index;
    private CellCalculator calculator;
    private UniFormController view;

    /**
     * Creates maxLayers empty layers up front; maxRows is stored as columnCount, not rowCount.
     */
    public CellTable(int maxLayers, int maxRows) {
        dirty = false;
        index = new CellIndex(null);
        for (int i = 0; i < maxLayers; i++) {
            layers.add(new ArrayList<>());
        }
        setColumnCount(maxRows);
    }
    private ArrayList<DataRow> createCells(String key, int count) {
        ArrayList<DataRow> arr = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            arr.add(new DataRow(key,null));
        }
        return arr;
    }
    /**
     * Applies every relation rule, then checks each rule set and applies its result to its cells.
     * The view refreshes only when at least one rule set exists, because modified is set inside
     * that loop; relation rules alone do not refresh it.
     */
    private void recalculate() {
        for (int i = 0; i < rules.size(); i++) {
            RelateRule relationship = rules.get(i);
            relationship.apply(this);
        }
        boolean modified = false;
        for (int i = 0; i < expressions.size(); i++) {
            modified = true;
            RuleSet expression = expressions.get(i);
            boolean currentValue = expression.check(this);
            expression.applyToCells(this, currentValue);
        }
        if (modified && view != null) {
            view.refresh();
        }
    }

    /**
     * For each non-empty row set, the first row's table name picks the index list to fill. Index
     * row i gets a copy of row i, or of whatever the calculator returns for i. A null result
     * leaves that index row unchanged. Row sets whose table name has no index list are skipped.
     */
    private void applyRowValues() {
        if(rows==null) return;
        for (int y=0;y<rows.size();y++) {
            DataRowSet rl=rows.get(y);
            if(rl.getRowCount()==0) continue;
            DataRow row0 = rl.getRow(0);
            String tableName = row0.getTableName();
            ArrayList<DataRow> groupCells = index.getCells(tableName);
            if (groupCells != null) {
                for (int i = 0; i < groupCells.size(); i++) {
                    DataRow cell = groupCells.get(i);
                    DataRow row=null;
                    if (calculator == null) {
                        row=rl.getRow(i);
                    } else {
                        row= calculator.calculate(i,rl);
                    }
                    if (row != null) {
                        cell.copyFrom(row);
                        cell.onCopy(row);
                    }
                }
            }
        }
    }

    public void setView(UniFormController view) {
        this.view=view;
    }

    /**
     * True only when the last layer has two or more cells and all of them are IndexedCells sharing
     * one row key; an empty last layer gives false.
     */
    public boolean hasUniformHeaders() {
        if (layers.size() <= 0) {
            return false;
        }
        ArrayList<Cell> layer = layers.get(layers.size() - 1);
        if (layer.size() <= 1) {
            return false;
        }
        Cell previous = layer.get(0);
        for (int i = 1; i < layer.size(); i++) {
            Cell c = layer.get(i);
            if (previous instanceof IndexedCell && c instanceof IndexedCell) {
                String key1 = ((IndexedCell) previous).getRowKey();
                String key2 = ((IndexedCell) c).getRowKey();
                // Case-sensitive comparison, unlike the lowercased CellIndex lookups.
                if (!key1.equals(key2)) {
                    return false;
                }
            } else {
                return false;
            }
            previous = c;
        }
        return true;
    }

    public ArrayList<ArrayList<Cell>> getLayers() {
        return layers;
    }

    public CellIndex getIndex() {
        return index;
    }

    public int getRowCount() {
        return rowCount;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Empties the index and rebuilds it with fresh rows sized from the current layers; loaded data
     * is gone until load runs again.
     */
    public void reset() {
        index.clear();
        rebuildCounts();
    }

    public void refresh() {
        index.refreshAll();
    }

    /**
     * Appends to the end of the given layer, which must already exist from the constructor or
     * duplicateLayers.
     */
    public void addCell(int layer, int index, Cell cell) {
        layers.get(layer).add(cell);
    }

    /**
     * Data is copied into index rows before the rules run, so the rules see the loaded values.
     * Index lists must already exist through rebuildCounts, or the row sets are skipped.
     */
    public void load(ArrayList<DataRowSet> rows) {
        this.rows=rows;
        applyRowValues();
        recalculate();
    }

    /**
     * Counts the index rows each row key needs from its IndexedCells, then makes sure the index
     * holds at least that many. Longer lists are left as they are and never trimmed. Keys are
     * counted case-sensitively here, while the index lowercases them.
     */
    public void rebuildCounts() {
        keyCounts.clear();
        Map<String, String> seenKeys = new HashMap<>();
        for (int i = 0; i < layers.size(); i++) {
            ArrayList<Cell> layer = layers.get(i);
            for (int j = 0; j < layer.size(); j++) {
                if (layer.get(j) instanceof IndexedCell) {
                    IndexedCell ic = (IndexedCell) layer.get(j);
                    countKey(seenKeys, keyCounts, ic);
                }
            }
        }
        Iterator it = seenKeys.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry p = (Map.Entry) it.next();
            String key = (String) p.getKey();
            int count =keyCounts.get(p.getKey());
            if (!index.hasCells(key)) {
                ArrayList<DataRow> arr = createCells(key, count);
                index.putCells(key, arr);
            }
            ArrayList<DataRow> cells = index.getCells(key);
            if (count == cells.size()) {

            } else if (count > cells.size()) {
                cells.addAll(createCells(key, count - cells.size()));
            }
        }
    }

    public int getColumnCount() {
        return columnCount;
    }

    /**
     * First looks for a cell named column-index and reads the field named by its suffix from row
     * index of its key's list. If no cell is found or the list is too short, it parses column
     * itself: it drops the first character and splits on "-", so "#tree-height" reads field height
     * of key tree. Returns an empty string when no row matches.
     */
    public String getCellText(String column, int index) {
        IndexedCell c = findCell(column, index);
        ArrayList<DataRow> cells = null;
        DataRow cell=null;
        if (c != null) {
            cells = this.index.getCells(c.getRowKey());
            if (cells.size() - 1 >= index) {
                cell = cells.get(index);
                return  cell.getSqlValue(c.getSuffix());
            }
        }
        // Otherwise take the row key and field from the name itself
        String[] parts = column.substring(1).split("-");
        cells = this.index.getCells(parts[0]);
        if(cells != null && parts.length > 1 && cells.size() - 1 >= index){
            cell=cells.get(index);
            return  cell.getSqlValue(parts[1]);

        }
        return "";
    }

    /**
     * Reruns only the relation rules and rule sets that reference the edited cell, collecting the
     * names of the cells they changed. Those names are redrawn at this cell's index. A
     * UniRelateInputYN rule that reports a change also forces a full refresh afterwards.
     */
    public void notifyChange(IndexedCell cell) {
        ArrayList<String> changedCells = new ArrayList<>();
        boolean changed=false;
        boolean refreshAll=false;
        for (int i = 0; i < rules.size(); i++) {
            RelateRule rule = rules.get(i);
            if (rule.matchesCell(cell)) {
                boolean ret= rule.apply(this);
                changed=changed||ret;
                if (ret) {
                    ArrayList<String> cells = rule.getAllCells();
                    changedCells.addAll(cells);
                    if(rule.relateType==RelateType.UniRelateInputYN)
                    {
                        refreshAll=true;
                    }
                }
            }
        }
        for (int i = 0; i < expressions.size(); i++) {
            RuleSet expr =expressions.get(i);
            if (expr.matchesCell(cell)) {
                boolean currentValue = expr.check(this);
                expr.applyToCells(this, currentValue);
                ArrayList<String> cells = expr.getCells();
                changedCells.addAll(cells);
                changed=true;
            }
        }
        // Sorting puts equal names next to each other, so the loop keeps a name only when it
        // differs from the previous one: [b, a, b] becomes [a, b].
        Collections.sort(changedCells,new StringOrder());
        ArrayList<String> changedCells2=new ArrayList<>();
        String prevName="";
        for (int i = 0; i < changedCells.size(); i++) {
            String name=changedCells.get(i);
            if(!name.equals(prevName)) {
                changedCells2.add(changedCells.get(i));
            }
            prevName=changedCells.get(i);
        }
        if (changed && view != null) {
            view.updateCells(changedCells2,cell.getIndex());
        }
        // Like the update call above it, this runs only when a view is set.
        if (view != null) {
            view.addCell(cell);
        }
        if(refreshAll && view != null){
            view.refresh();
        }

    }

    /**
     * Checks the metadata database for a table with this name.
     */
    public boolean isKnownName(String name) {
        return DataManager.getInstance().getMetaDb().tableExists(name);
    }

    public void setRowCount(int rowCount) {
        this.rowCount=rowCount;
    }
    /**
     * The first cell of a key counts 1 whatever its index. Later cells add one only when their
     * index is at or past the current count, so indexes 0, 1, 2 give 3, but a lone cell with index
     * 5 gives 1.
     */
    private void countKey(Map<String, String> seenKeys, Map<String, Integer> keyCounts, IndexedCell ic) {
        String key = ic.getRowKey();
        if (seenKeys.containsKey(key)) {
            int size = keyCounts.get(key);
            if (size <= ic.getIndex()) {
                keyCounts.put(key, size + 1);
            }
        } else {
            seenKeys.put(key, key);
            keyCounts.put(key, 1);
        }
    }

    /**
     * Appends rows new layers, each copying the IndexedCells of the layer that is last at that
     * moment, so indexes climb by one per layer (0, 1, 2 for rows 2). Other cell types are not
     * copied. Returns false only when there are no layers; rows of zero or less adds nothing and
     * returns true.
     */
    public boolean duplicateLayers(int rows) {
        if (layers.size() <= 0) {
            return false;
        }
        for (int row = 0; row < rows; row++) {
            ArrayList<Cell> lastLayer = layers.get(layers.size() - 1);
            ArrayList<Cell> newLayer = new ArrayList<>();
            for (int i = 0; i < lastLayer.size(); i++) {
                if (lastLayer.get(i) instanceof IndexedCell) {
                    IndexedCell cell = new IndexedCell((IndexedCell) lastLayer.get(i));
                    newLayer.add(cell);
                }
            }
            layers.add(newLayer);
        }
        return true;
    }

    /**
     * Writes and persists the one field named by the suffix; setValue below changes it in memory
     * only.
     */
    public void storeCellText(IndexedCell c, String value) {
         index.updateCellAttribute(c.getRowKey(),c.getSuffix(), c.getIndex(),value);
    }

    /**
     * Returns the first IndexedCell, in layer order, whose name equals column-index ignoring case:
     * ("#tree-height", 2) matches "#Tree-Height-2". Returns null when none matches.
     */
    public IndexedCell findCell(String column, int index) {
        column = (column + "-" + index).toLowerCase();
        for (int i = 0; i < layers.size(); i++) {
            ArrayList<Cell> layer = layers.get(i);
            for (int j = 0; j < layer.size(); j++) {
                Cell cell = layer.get(j);
                // The loop body runs once; each break moves on to the next cell.
                do{
                    if (!(cell instanceof IndexedCell)) {
                        break;
                    }
                    if (!column.equals(cell.getName().toLowerCase())) {
                        break;
                    }
                    return  (IndexedCell) cell;
                }while (true);



            }
        }
        return null;
    }

    @Override
    public void setValue(IndexedCell cell, String value) {
        index.setCellAttribute(cell.getRowKey(),cell.getSuffix(), cell.getIndex(),value);
    }
    @Override
    public String getValue(IndexedCell cell) {
        return index.getCellAttribute(cell.getRowKey(),cell.getSuffix(), cell.getIndex());
    }


    /**
     * Collects every IndexedCell whose full name equals any of the given names, ignoring case, in
     * layer order. A cell is added once even when several names match it.
     */
    public ArrayList<IndexedCell> findCells(String[] cellName) {
        ArrayList<IndexedCell> cellsWithMatchingName = new ArrayList<>();
        for (int i = 0; i < layers.size(); i++) {
            ArrayList<Cell> layer = layers.get(i);
            for (int j = 0; j < layer.size(); j++) {
                Cell cell = layer.get(j);
                do{
                    if (!(cell instanceof IndexedCell)) {
                        break;
                    }
                    for (String name : cellName) {
                        if (name.equalsIgnoreCase(cell.getName())) {
                            cellsWithMatchingName.add((IndexedCell) cell);
                            break;
                        }
                    }
                    break;
                }while (true);
            }
        }

        return cellsWithMatchingName;
    }

    /**
     * Reads index position 0 of the named column.
     */
    public String getText(String column) {
        return getCellText(column, 0);
    }

    public void addRules(ArrayList<RelateRule> relationships) {
        rules.addAll(relationships);
    }
    public void setColumnCount(int columnCount) {
        this.columnCount=columnCount;
    }

    /**
     * Stores the flag, then clears the cell's value in memory for any of the four states ending in
     * C. The cast means a cell that is not an IndexedCell entering those states throws
     * ClassCastException.
     */
    public void setState(Cell cell,  Cell.StateFlag stateFlag) {
        if(cell.stateFlag!=stateFlag){
            cell.stateFlag=stateFlag;
        }
        if(cell.stateFlag== Cell.StateFlag.CellYNStateAC
                ||cell.stateFlag== Cell.StateFlag.CellYNStateYC
                ||cell.stateFlag== Cell.StateFlag.CellYNStateNC
                ||cell.stateFlag== Cell.StateFlag.CellYNStateRC){
            setValue((IndexedCell)cell,"");
        }
    }

    /**
     * Reads a setting from the metadata database by description.
     */
    public String lookupValue(String description) {
        return DataManager.getInstance().getMetaDb().getSetting(description);
    }

    public void addExpressions(ArrayList<RuleSet> expr) {
        expressions.addAll(expr);
    }

    /**
     * def true clears the error flag to CellErrorN, and false sets it to CellErrorY.
     */
    public void setError(Cell cell, boolean def) {
        Cell.ErrorFlag errorFlag= Cell.ErrorFlag.CellErrorN;
        if(def){
            errorFlag= Cell.ErrorFlag.CellErrorN;
        }else{
            errorFlag= Cell.ErrorFlag.CellErrorY;
        }
        if(cell.errorFlag!=errorFlag){
            cell.errorFlag=errorFlag;
        }
    }

    @Override
    public DataRow getCell(String key, int index) {
        // Throws when the key has no list in the index or the index is out of range.
        return this.index.getCells(key).get(index);
    }
}
