package com.lorvetec.common.validator;

import com.lorvetec.common.model.RecordModel;

/** 表示字段输入验证逻辑的抽象类 */
public abstract class Validator {
  /** 构造函数 */
  public Validator() {
    // The no-argument form uses level 2, the same as the field default. MaxLengthValidator passes
    // 1 instead.
    this(2);
  }

  /**
   * 获取当验证不通过时需要显示给用户的消息
   *
   * @return 提示消息
   */
  public String getMessage() {
    return mMessage;
  }

  /**
   * 获取提示的级别
   *
   * @return 提示级别
   */
  public int getLevel() {
    return mLevel;
  }

  /**
   * 创建验证对象
   *
   * @param level 消息提示级别
   */
  public Validator(int level) {
    this.mLevel = level;
  }

  /** 设置提示消息 */
  public void setMessage(String message) {
    this.mMessage = message;
  }

  /**
   * 验证逻辑
   *
   * @param record 表的记录行
   * @param value 当前编辑的值
   * @return true 表示通过验证 false 表示未通过
   */
  public abstract boolean validate(RecordModel record, String value);

  /** 提示消息内容 */
  private String mMessage;
  /** 提示级别 */
  private int mLevel = 2;
}
