package cn.dradavo.mapzone.helper2;

import android.content.Context;

import com.tornelor.TransferCallback;

/**
 * No-op TransferCallback; getLabel returns null.
 */
public class SyncCallbackStub implements TransferCallback {

    @Override
    public void onStart(String label, Context context) {

    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public void onPrepare(Context context) {

    }

}
