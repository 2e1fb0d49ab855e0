/*
 * Reads the external storage root once, when the interface's constant field is initialized.
 */
package com.calvira.dradavo.util;

import android.os.Environment;

public interface StorageInit {
    // 在接口初始化时访问一次外部存储根目录
    static boolean initialize() {
        Environment.getExternalStorageDirectory().getAbsolutePath();
        return true;
    }

    boolean initialized = initialize();
}
