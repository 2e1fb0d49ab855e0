/*
 * Applies a list of name and value pairs to a form in list order. Each field that resolves is set,
 * and the others are skipped.
 */
package com.lorvetec.common.rule;

import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.FormModel;
import com.lorvetec.common.model.RecordModel;

import java.util.List;

/** 给表格字段赋值的规则 */
public class SetValuesRule extends Rule {
  /**
   * 给表格字段赋值的规则
   *
   * @param rules 需要赋值的字段项
   */
  public SetValuesRule(List<SetValueRule> rules) {
    super(0);
    this.rules = rules;
  }

  @Override
  public boolean apply(RecordModel record, FormModel form) {
    boolean result = false;
    // A null or empty list, or one in which no name resolves, returns false. A single resolved
    // field is enough for true. When a name appears twice, the later entry's value is the one that
    // remains.
    if (rules != null) {
      for (SetValueRule rule : rules) {
        FormCell cell = form.resolveField(rule.getName());
        if (cell != null) {
          // 只要字段存在，就认为有改变
          result = true;
          cell.setState(rule.getValue());
        }
      }
    }
    return result;
  }

  List<SetValueRule> rules;
}
