/*
 * Checks that a number lies within a range whose lower and upper bounds are each inclusive,
 * exclusive or unbounded. parse reads interval text into the two bounds and their modes. The
 * constructor derives the failure message from them, and validate applies both bounds to the
 * parsed input. Empty input always passes.
 */
package com.lorvetec.common.validator;

import android.text.TextUtils;

import com.lorvetec.common.model.RecordModel;
import com.calvira.dradavo.util.NumberParser;

/** 数字范围验证类 */
public class NumberRangeValidator extends Validator {
  /**
   * 构造函数
   *
   * @param min 最小值
   * @param max 最大值
   * @param minMode 最小值边界模式：0 包含边界，1 不包含边界，2 不限制
   * @param maxMode 最大值边界模式：0 包含边界，1 不包含边界，2 不限制
   */
  public NumberRangeValidator(double min, double max, int minMode, int maxMode) {
    this.min = min;
    this.max = max;
    this.minMode = minMode;
    this.maxMode = maxMode;

    setMessage(buildMessage());
  }

  /**
   * 将范围字符串转换成 {@link NumberRangeValidator} 对象
   *
   * @param range 范围的字符串描述
   * @return 如果字符串有误，则返回 null
   */
  public static NumberRangeValidator parse(String range) {
    // Only text with exactly one comma, a leading ( or [ and a trailing ) or ] is accepted.
    // Anything else returns null.
    if (!TextUtils.isEmpty(range)) {
      String[] items = range.split(",");
      if (items.length == 2) {
        String leftItem = items[0].trim();
        String rightItem = items[1].trim();
        // 最小值，需要处理左括号
        if (!TextUtils.isEmpty(leftItem)
            && (leftItem.startsWith("(") || leftItem.startsWith("["))
            && !TextUtils.isEmpty(rightItem)
            && (rightItem.endsWith(")") || rightItem.endsWith("]"))) {
          int minMode = 0;
          double min;
          // A side with no number becomes unbounded (mode 2), whatever its bracket. For example,
          // "(0, 100]" gives min 0 with mode 1 and max 100 with mode 0, while "[,50)" leaves min
          // unbounded and gives max 50 with mode 1.
          if (!leftItem.startsWith("[")) {
            minMode = 1;
          }
          leftItem = leftItem.substring(1).trim();
          if (TextUtils.isEmpty(leftItem)) {
            // 设置默认值
            min = 0;
            minMode = 2;
          } else {
            min = NumberParser.parseDoubleOrZero(leftItem);
          }
          // 最大值，需要处理右括号
          int maxMode = 0;
          double max;
          if (!rightItem.endsWith("]")) {
            maxMode = 1;
          }
          // Strips the closing bracket before parsing, just as substring(1) stripped the opening
          // one.
          rightItem = rightItem.substring(0, rightItem.length() - 1).trim();
          if (TextUtils.isEmpty(rightItem)) {
            // 设置默认值
            max = 0;
            maxMode = 2;
          } else {
            max = NumberParser.parseDoubleOrZero(rightItem);
          }

          return new NumberRangeValidator(min, max, minMode, maxMode);
        }
      }
    }
    return null;
  }

  // 构造默认提示消息
  private String buildMessage() {
    String message;
    // When one side is unbounded, the message names only the other bound. When both are unbounded,
    // the minMode check comes first, so the upper-bound wording is used. Otherwise the interval
    // from toString is shown, for example "[0,100]".
    if (minMode == 2 || maxMode == 2) {
      if (minMode == 2) {
        // 小于最大值max
        message =
            "输入的数值必须"
                + (maxMode == 0 ? "小于等于" : "小于")
                + formatNumber(max)
                + "。";
      } else {
        // 大于最小值min
        message =
            "输入的数值必须"
                + (minMode == 0 ? "大于等于" : "大于")
                + formatNumber(min)
                + "。";
      }
    } else {
      message = "输入的数值超出范围 " + toString();
    }
    return message;
  }

  @Override
  public boolean validate(RecordModel record, String value) {
    if (TextUtils.isEmpty(value)) {
      return true;
    }
    // For example, the range (0,100] accepts "100" and rejects "0" and "100.5".
    double number = NumberParser.parseDoubleOrZero(value);
    boolean validateMin = true /*宽松模式，没有设置最小值，默认为大于最小值min*/;
    if (minMode != 2) {
      validateMin = minMode == 0 ? number >= min : number > min;
    }
    boolean validateMax = true/*宽松模式，没有设置最大值，默认为小于最大值max*/;
    if (maxMode != 2) {
      validateMax = maxMode == 0 ? number <= max : number < max;
    }
    return validateMin && validateMax;
  }

  @Override
  public String toString() {
    // Any mode other than 0 prints as a round bracket, so an unbounded side shows as ( or )
    // together with its stored value of 0.
    return (minMode == 0 ? "[" : "(")
        + formatNumber(min)
        + ","
        + formatNumber(max)
        + (maxMode == 0 ? "]" : ")");
  }

  private double min; // 最小值
  private double max; // 最大值
  private int minMode; // 最小值边界模式
  private int maxMode; // 最大值边界模式

  /**
   * Drops a trailing ".0" so that whole numbers print without decimals. For example, 100.0 becomes
   * "100", while 2.5 stays "2.5".
   */
  private String formatNumber(double dval) {
    String text = Double.toString(dval);
    if (text.endsWith(".0")) {
      text = text.substring(0, text.length() - 2);
    }
    return text;
  }
}
