package com.lorvetec.common.rule;

import com.lorvetec.common.model.FormModel;
import com.lorvetec.common.model.RecordModel;

/** 表示给表格字段赋值的规则 */
public abstract class Rule {
  /**
   * 创建规则
   *
   * @param type 未使用
   */
  public Rule(int type) {}

  /**
   * 按规则给当前记录赋值
   *
   * @param record 当前记录
   * @param form 目标表格
   * @return 执行完规则后是否有改变
   */
  public abstract boolean apply(RecordModel record, FormModel form);
}
