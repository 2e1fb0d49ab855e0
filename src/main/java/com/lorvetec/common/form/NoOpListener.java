package com.lorvetec.common.form;

import java.util.List;

/**
 * FormHandler that does nothing: submit always reports true without calling the callback, and
 * setCallback ignores its argument.
 */
public class NoOpListener implements FormHandler {
    @Override
    public void setCallback(SubmitCallback callback) {

    }

    @Override
    public boolean submit(String layerName, String  format, SubmitCallback callback, List<String> files) {
    return true;
    }

}
