/*
 * Declares an empty class with no fields or methods.
 */
package cn.dradavo.mapzone.bean;

public class LayersBean {
}
