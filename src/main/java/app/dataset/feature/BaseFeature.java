/*
 * Abstract base for features, holding only a public integer id that each subclass constructor
 * assigns.
 */
package app.dataset.feature;

abstract public class BaseFeature {
	public int id;
}
