/*
 * Runs on the switch view's queue, applying the value originally requested in loadDictionary once
 * its dictionary has been set.
 */
package com.lorvetec.common.formview.view;

class SetValueRunnable implements Runnable {

    final SwitchDictCallback callback;

    SetValueRunnable(SwitchDictCallback c) {
        callback = c;
    }

    @Override
    public void run() {
        callback.view.setValue(callback.text);
    }
}
