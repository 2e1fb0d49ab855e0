/*
 * Single-method contract that turns a text value into a long.
 */
package com.draderio.layer.config;

public interface LongValueReader {
    long parseLong(String text);
}
