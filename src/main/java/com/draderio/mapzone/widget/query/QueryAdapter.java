package com.draderio.mapzone.widget.query;

/**
 * 查询配置适配器。
 */
public interface QueryAdapter {
}
