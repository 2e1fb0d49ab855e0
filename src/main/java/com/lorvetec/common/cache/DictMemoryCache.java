/*
 * Process-wide dictionary cache with one instance, created eagerly, that loads its entries through
 * a replaceable provider.
 */
package com.lorvetec.common.cache;

import com.lorvetec.common.dictionary.DictCache;
import com.lorvetec.common.dictionary.DictSource;

import java.util.HashMap;

/**
 * 字典表内存缓存，通过缓存提供程序加载字典。
 */
public class DictMemoryCache extends DictCache {
    /** 默认的缓存 */
    private static DictMemoryCache INSTANCE = new DictMemoryCache();
    /** 持有的缓存提供程序 */
    private CacheProvider provider;

    private DictMemoryCache() {
        super("字典内存缓存");
        new HashMap<>();
    }

    /** 获取默认的缓存 */
    public static DictMemoryCache getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null until setProvider has been called; after that both arguments go straight to the
     * provider's load.
     */
    public DictSource loadEntry(String type, String name) {
        if (provider == null) {
            return null;
        }
        return provider.load(type, name);
    }

    /** 装载缓存提供程序 */
    public void setProvider(CacheProvider provider) {
        this.provider = provider;
    }
}
