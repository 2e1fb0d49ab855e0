/*
 * Lists how a field's value is entered: none, text, integer, double, domain or date.
 */
package com.draderio.layer.config;

/**
 * 字段的输入类型
 */
public enum ValueInputType {
    UIValueInputNull,
    UIValueInputText,
    UIValueInputInteger,
    UIValueInputDouble,
    UIValueInputDomain,
    UIValueInputDate
}
