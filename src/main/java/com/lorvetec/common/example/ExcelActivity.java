package com.lorvetec.common.example;

import android.view.View;

import com.lorvetec.common.activity.BaseExcelActivity;
import com.lorvetec.common.cache.CodeNode;
import com.lorvetec.common.cache.CodeTree;
import com.lorvetec.common.excel.config.ExcelConfig;
import com.lorvetec.common.model.MapRecord;
import com.lorvetec.common.model.RecordModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Supplies demo data for the base spreadsheet screen. Every dictionary lookup receives the same
 * fixed five-entry tree, and each cell is built by copying its attribute map into a MapRecord.
 * Record queries return an empty list, and cell clicks report false.
 */
public class ExcelActivity extends BaseExcelActivity {
  @Override
  public CodeTree findDictionary(String dicTable, String groupID) {
    // dicTable and groupID are ignored, and every call builds a new tree.
    CodeTree tree = new CodeTree("树种");
    tree.addNode(new CodeNode("101", "云杉"));
    tree.addNode(new CodeNode("102", "落叶松"));
    tree.addNode(new CodeNode("103", "白杨"));
    tree.addNode(new CodeNode("104", "水杉"));
    tree.addNode(new CodeNode("105", "杨柳"));
    return tree;
  }

  @Override
  public RecordModel buildCell(ExcelConfig config, HashMap<String, String> attributes) {
    MapRecord record = new MapRecord();
    // Each attribute key is copied along with its value, so an empty attribute map produces an
    // empty record.
    for (String key : attributes.keySet()) {
      record.setValue(key, attributes.get(key));
    }
    return record;
  }

  @Override
  protected List<RecordModel> queryRecords(ExcelConfig config, String sql) {
    List<RecordModel> result = new ArrayList<>();
    return result;
  }

  @Override
  public boolean onCellClick(View v, int pos, int id, int selected) {
    return false;
  }
}
