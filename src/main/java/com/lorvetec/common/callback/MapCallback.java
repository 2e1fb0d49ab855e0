/*
 * Defines one callback that hands a single LabelItem result to its implementer.
 */
package com.lorvetec.common.callback;

import com.lorvetec.common.form.LabelItem;

public interface MapCallback {
    public void onResult(LabelItem result);
}
