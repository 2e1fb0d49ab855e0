/*
 * Lets outside code take over a rule row click: returning true stops the fragment's own handling,
 * and type names the list (0 failed, 1 passed, 2 all ignored, 3 current ignored).
 */
package com.draderio.mapzone.checkrule.ui;

import android.content.Context;

import com.draderio.datacheck.CheckRule;

public interface RuleClickInterceptor {
    boolean shouldIntercept(int type, Context context, CheckRule rule);
}
