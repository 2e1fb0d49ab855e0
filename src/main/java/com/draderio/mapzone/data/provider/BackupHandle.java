/*
 * Holds the native handle of one database backup across its init, step and finish calls.
 */
package com.draderio.mapzone.data.provider;

public class BackupHandle {
    public long handle;

    public BackupHandle(long handle) {
        this.handle = handle;
    }
}
