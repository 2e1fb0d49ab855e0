package com.velreria.update2;

/**
 * 版本资源
 */
public interface VersionSource {
}
