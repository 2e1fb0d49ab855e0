/*
 * Chooses whether a LabelStack places its second element below the first or to its right.
 */
package f.a.a.a.a.d.label;

public enum LabelLayout {
	LabelLayoutVertical, LabelLayoutHorizontal
}
