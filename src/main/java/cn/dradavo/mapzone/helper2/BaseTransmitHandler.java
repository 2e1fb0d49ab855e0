/*
 * Abstract base for transfer handlers that adds an initialisation hook and a per-message hook,
 * each given a Context, to TransferCallback.
 */
package cn.dradavo.mapzone.helper2;

import android.content.Context;

import com.tornelor.TransferCallback;

public abstract class BaseTransmitHandler implements TransferCallback {
    public BaseTransmitHandler() {
    }

    abstract public void onInit(Context context);

    abstract public void onMessage(String message, Context context);
}
