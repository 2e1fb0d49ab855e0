/*
 * Plain mutable record of one authorized module. Fields are set and read through matching
 * accessors with no checks or defaults, so String fields stay null and numeric fields stay 0 until
 * set. Only expiryDate changes form on the way in, from a number to text.
 */
package com.welleren;

/**
 * 一条授权模块记录：由授权库读出的模块信息及其验证状态
 */
public class AuthRecord {
    private String remark;
    private String platform;
    private String fingerprint;
    private int count;
    private String token;
    /**
     * Held as text although its setter takes a number.
     */
    private String expiryDate;
    private int expiryDays;
    private String code;
    /**
     * Nothing in this class limits the range of this code.
     */
    private int reason;
    // 验证结果：大于 0 有效，0 及以下为各种无效状态
    private int maxUsers;
    // 记录由哪种时间来源验证
    private int retryCount;
    /**
     * A long, unlike the other numeric fields, so values beyond 2147483647 fit.
     */
    private long timestamp;
    private String licenseCode;

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    /**
     * Stores the decimal text of the number, so 123 becomes "123" and -5 becomes "-5".
     */
    public void setExpiryDate(int expiryDate) {
        this.expiryDate = String.valueOf(expiryDate);
    }

    public int getExpiryDays() {
        return expiryDays;
    }

    public void setExpiryDays(int expiryDays) {
        this.expiryDays = expiryDays;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getReason() {
        return reason;
    }

    public void setReason(int reason) {
        this.reason = reason;
    }

    public int getMaxUsers() {
        return maxUsers;
    }

    public void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getLicenseCode() {
        return licenseCode;
    }
}
