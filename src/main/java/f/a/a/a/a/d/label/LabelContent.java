/*
 * Keeps label texts and their styles in two parallel lists; add and clear change both together, so
 * an index read from size() just before add names both the text and its style.
 */
package f.a.a.a.a.d.label;

import app.style.text.TextStyle;

import java.util.ArrayList;
import java.util.List;

public class LabelContent {

	private List<String> texts = new ArrayList<String>();
	private List<TextStyle> styles = new ArrayList<TextStyle>();

	public int size() {
		return texts.size();
	}

	/**
	 * Returns the live list, which LabelTextBuilder reads by index.
	 */
	public List<String> getTexts() {
		return texts;
	}

	public List<TextStyle> getStyles() {
		return styles;
	}

	public void clear() {
		texts.clear();
		styles.clear();
	}

	public void add(String text, TextStyle style) {
		texts.add(text);
		styles.add(style);
	}
}
