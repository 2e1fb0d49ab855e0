/*
 * Holds one failed step's title, message and negative error code as a value set only at
 * construction. getCode, getErrorCode and getGrade all return that same code, so callers may use
 * any of them.
 */
package cn.dradavo.mapzone.helper2;

/**
 * 检查/操作错误：标题(出错的步骤)、信息和错误码(负数, 如 -200 打开数据库失败)
 */
public class CheckError {
    private String title;
    private String message;
    private int code;

    public CheckError(String title, String message, int code) {
        this.title = title;
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    public int getErrorCode() {
        return code;
    }

    /**
     * 错误等级, 即错误码
     */
    public int getGrade() {
        return code;
    }
}
