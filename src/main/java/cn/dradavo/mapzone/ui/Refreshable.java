/*
 * Single-method contract for objects that can be told to refresh.
 */
package cn.dradavo.mapzone.ui;

public interface Refreshable {
    void refresh();
}
