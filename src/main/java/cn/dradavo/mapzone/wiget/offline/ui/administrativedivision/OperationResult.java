/*
 * Carries a code, a message and a payload from a shape fetch. The code stays -1 unless data is set
 * while the message is empty, and any setMessage call forces it back to -1.
 */
package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import android.text.TextUtils;

public class OperationResult<T> {

    private int code = -1;
    private String message = "";
    private T data;

    public OperationResult() {
    }

    public OperationResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
        this.code = -1;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
        if (data != null && TextUtils.isEmpty(message)) {
            this.code = 0;
        }
    }

}
