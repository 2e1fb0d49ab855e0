/*
 * Lists how a field's value is formatted: none, date or number.
 */
package com.draderio.layer.config;

/**
 * 字段的格式类型
 */
public enum ValueFormatType {
    UIValueFormatNull,
    UIValueFormatDate,
    UIValueFormatNumber
}
