/*
 * Model type constructed with an int height; it carries no fields.
 */
package cn.dradavo.mapzone.ui.model;

public class Placeholder {

    public Placeholder(int height) {


    }
}
