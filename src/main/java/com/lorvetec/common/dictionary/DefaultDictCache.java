/*
 * A named dictionary cache that adds nothing to DictCache's lookup and storage.
 */
package com.lorvetec.common.dictionary;

public class DefaultDictCache extends DictCache {
    public DefaultDictCache(String name) {
        super(name);
    }
}
