package com.draderio.dictcache;

/**
 * 字典结构基类
 */
public abstract class DictBase {
}
