/*
 * Callback given a view and whether it gained or lost focus.
 */
package com.draderio.grid;

import android.view.View;

public interface FocusListener {
    void onFocusChange(View view, boolean hasFocus);
}
