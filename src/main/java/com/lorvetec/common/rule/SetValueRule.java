/*
 * Sets one named form field's state to a fixed integer. It returns true whenever the field exists,
 * even if the field already held that value. The record argument is not read.
 */
package com.lorvetec.common.rule;

import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.model.FormModel;
import com.lorvetec.common.model.RecordModel;

/** 给表格字段赋值的规则 */
public class SetValueRule extends Rule {
  /**
   * 给表格字段赋值的规则
   *
   * @param name 字段名称
   * @param value 需要赋的值
   */
  public SetValueRule(String name, int value) {
    super(0);
    this.name = name;
    this.value = value;
  }

  @Override
  public boolean apply(RecordModel record, FormModel form) {
    boolean result = false;
    // A null from resolveField leaves the form untouched, and apply then returns false.
    FormCell cell = form.resolveField(name);
    if (cell != null) {
      // 只要字段存在，就认为有改变
      result = true;
      cell.setState(value);
    }
    return result;
  }

  public int getValue() {
    return value;
  }

  public String getName() {
    return name;
  }

  private String name;

  private int value;
}
