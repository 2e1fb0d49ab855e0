package cn.dradavo.mapzone.helper2;

import android.content.Context;

/**
 * No-op sync hooks for products that add none; getLabel returns null.
 */
public class SyncCallbackStub {

    public void onStart(String label, Context context) {

    }

    public String getLabel() {
        return null;
    }

    public void onPrepare(Context context) {

    }

}
