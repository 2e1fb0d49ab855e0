/*
 * Checks that a value has at most limit characters after its first decimal point. A limit of zero
 * or less, or a value with no point, always passes.
 */
package com.lorvetec.common.validator;

import com.lorvetec.common.model.RecordModel;

/** 验证小数位数的逻辑类 */
public class DecimalPlacesValidator extends Validator {
  public DecimalPlacesValidator(int limit) {
    this.limit = limit;
    setMessage("小数位数超出最大长度（" + limit + "），不允许输入。");
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }

  @Override
  public boolean validate(RecordModel record, String value) {
    if (value.contains(".") && limit > 0) {
      int pointIndex = value.indexOf('.');
      // Counts the characters after the point. For example, "3.14159" has 5, so it fails with a
      // limit of 3.
      return value.length() - (pointIndex + 1) <= limit;
    } else {
      return true;
    }
  }

  private int limit;
}
