/*
 * An immutable pair of error code and message for map document reading and writing, where code 0
 * means success; OK and DEFAULT (-1) are shared instances.
 */
package app.layer.util;

/**
 * 地图文档读写的错误码和错误信息
 */
public class MapError {

    public static final MapError OK = new MapError(0, "");
    public static final MapError DEFAULT = new MapError(-1, "地图文档解析失败");

    private final int code;
    private final String message;

    public MapError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isOk() {
        return code == 0;
    }

    @Override
    public String toString() {
        // For example, DEFAULT prints as "-1:" followed by its message.
        return code + ":" + message;
    }
}
