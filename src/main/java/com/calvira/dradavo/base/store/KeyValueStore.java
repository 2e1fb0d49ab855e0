/*
 * String key/value contract; setValue and save report success as booleans.
 */
package com.calvira.dradavo.base.store;

public interface KeyValueStore {
    String getValue(String name);

    boolean setValue(String name, String value);
    boolean save();
}
