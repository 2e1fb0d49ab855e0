/*
 * Creates a form fragment bound to a given presenter and tag.
 */
package cn.dradavo.mapzone.fragment2;

public interface FormFragmentFactory {

    FormFragment createFragment(FormPresenter presenter, String fragmentTag);
}
