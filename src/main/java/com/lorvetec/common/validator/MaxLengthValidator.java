/*
 * Rejects values longer than limit characters, using message level 1. A limit of zero or less
 * accepts any length.
 */
package com.lorvetec.common.validator;

import com.lorvetec.common.model.RecordModel;

/** 验证字符串最大长度的逻辑类 */
public class MaxLengthValidator extends Validator {
  /**
   * 创建验证最大长度的对象
   *
   * @param limit 字符串最大长度
   */
  public MaxLengthValidator(int limit) {
    super(1);
    this.limit = limit;
    setMessage("输入内容超出字段最大长度(" + limit + ")，可能会导致入库失败。");
  }

  @Override
  public boolean validate(RecordModel record, String value) {
    // For example, a limit of 5 accepts "abcde" but rejects "abcdef".
    return limit <= 0 || value.length() <= limit;
  }

  public void setLimit(int limit) {
    this.limit = limit;
  }

  private int limit; // 字符串最大长度
}
