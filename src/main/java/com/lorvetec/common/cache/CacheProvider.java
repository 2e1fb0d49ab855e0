package com.lorvetec.common.cache;

import com.lorvetec.common.dictionary.DictSource;

/**
 * 缓存数据的提供程序，用于装载字典。
 */
public interface CacheProvider {
    /** 根据参数加载字典 */
    DictSource load(String client, String classCode);
}
