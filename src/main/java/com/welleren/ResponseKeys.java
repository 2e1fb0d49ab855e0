/*
 * Holds only constants: the JSON field names used in license requests and replies, and the result
 * value that marks success. Nothing here builds or parses JSON, so renaming a value changes the
 * wire format for every user of these keys.
 */
package com.welleren;

/**
 * 授权请求与应答中 JSON 字段的名称，以及表示成功的结果值
 */
public class ResponseKeys {
    public static final String versionKey = "version";
    public static final String deviceIdKey = "deviceId";
    public static final String serialNumKey = "serialNum";
    public static final String productIdKey = "productId";
    public static final String platformTypeKey = "platformType";
    public static final String phoneNoKey = "phoneNo";
    public static final String locationKey = "location";
    public static final String remarkKey = "remark";
    public static final String validateKey = "validate";
    public static final String reasonsKey = "reasons";

    public static final String resultKey = "result";
    public static final String dataKey = "data";
    public static final String messageKey = "message";
    // 应答 result 为该值时表示请求成功
    public static final String successKey = "success";
}
