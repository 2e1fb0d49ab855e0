/*
 * Lists the three selection modes a caller can choose between.
 */
package app.layer.render;

public enum SelectMode {
    SelectNew, SelectXOR, SelectOne
}
