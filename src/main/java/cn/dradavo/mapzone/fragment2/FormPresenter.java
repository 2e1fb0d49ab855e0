/*
 * Marker interface with no methods; it only types the presenter passed to form fragments.
 */
package cn.dradavo.mapzone.fragment2;

public interface FormPresenter {
}
