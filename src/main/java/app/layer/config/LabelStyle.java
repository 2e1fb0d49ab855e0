/*
 * Holds a layer's label style, which is read from and written back to a DOM tree. StyleReader
 * walks the Rule children of a style element. TextSymbolizer fills the text fields, CommonInfo
 * fills the placement fields, and LabelExpression becomes a binary LabelExpression tree.
 * StyleWriter does the reverse, emitting a Rule with CommonInfo, TextSymbolizer and
 * LabelExpression children, but only when an expression is set. createLabelElement turns the same
 * tree into LabelText nodes, joined by stackVertical for DivideLabel and stackHorizontal for
 * UnionLabel, and all of them share one TextLabelStyle built from the font size and the parsed
 * color.
 */
package app.layer.config;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.style.text.TextLabelStyle;
import f.a.a.a.a.d.label.LabelElement;
import f.a.a.a.a.d.label.LabelText;
import app.layer.util.XmlUtils;

/**
 * The fields are package-private and filled directly by the nested reader. clone copies them field
 * by field, so a clone shares the same expression tree.
 */
public class LabelStyle implements Cloneable {

	/**
	 * Decoration flags from TextSymbolizer; an absent attribute parses as false.
	 */
	boolean bold;
	boolean italic;
	boolean underline;
	boolean middleLine;

	/**
	 * name comes from the style element itself, while labelName comes from its CommonInfo child.
	 */
	String name;
	String labelName;
	String color;
	String fontName;
	double offset;
	double minScale;
	double maxScale;
	double priority;
	boolean show;
	boolean alongShape;
    /**
     * Stored as int after truncating the parsed double, so "9.8" becomes 9.
     */
    int fontSize;
    int boldSize;
	int italicAngle;

	/**
	 * Root of the label text tree. The writer emits nothing while it is null, and
	 * createLabelElement needs it set.
	 */
	LabelExpression expression;

	public static class StyleReader {
		private Element root;

		public StyleReader(Element style) {
			this.root = style;
		}

		/**
		 * Rule children with any name other than the three handled ones are skipped, and a
		 * repeated child overwrites the values set earlier.
		 */
		public LabelStyle read() {
			LabelStyle style = new LabelStyle();
			style.name = root.getAttribute("name");
			Element rule = XmlUtils.getChild(root, "Rule");
			List<Element> elems = XmlUtils.getChildElements(rule);
			for (Element attr : elems) {
				String nodeName = attr.getNodeName();
				switch (nodeName) {
				case "LabelExpression":
					readLabels(attr, style);
					break;
				case "CommonInfo":
					readCommonInfo(attr, style);
					break;
				case "TextSymbolizer":
					readTextStyle(attr, style);
					break;
				}
			}
			return style;
		}

		/**
		 * Each child replaces the previous result, so only the last child of LabelExpression is
		 * kept.
		 */
		private void readLabels(Element attr, LabelStyle style) {
			List<Element> labelExps = XmlUtils.getChildElements(attr);
			for (int i = 0; i < labelExps.size(); i++) {
				Element labelExp = labelExps.get(i);
				style.expression = readExpression(labelExp);
			}
		}

		private void readTextStyle(Element attr, LabelStyle style) {
			style.fontName = attr.getAttribute("font-name");
			style.color = attr.getAttribute("color");
			// A missing attribute comes back as an empty string, which Double.parseDouble rejects
			// with NumberFormatException. So these three numbers are required, unlike the booleans
			// below.
			style.fontSize = (int) Double.parseDouble(attr
					.getAttribute("font-Size"));
			style.boldSize = (int) Double.parseDouble(attr
					.getAttribute("bold-size"));
			style.italicAngle = (int) Double.parseDouble(attr
					.getAttribute("text-italicangle"));
			style.bold = Boolean.parseBoolean(attr.getAttribute("is-bold"));
			style.italic = Boolean
					.parseBoolean(attr.getAttribute("is-italic"));
			style.underline = Boolean.parseBoolean(attr
					.getAttribute("has-underline"));
			style.middleLine = Boolean.parseBoolean(attr
					.getAttribute("has-middleline"));
		}

		private void readCommonInfo(Element attr, LabelStyle style) {
			style.labelName = attr.getAttribute("name");
			// off-set and priority are required in the same way; only the scale limits fall back
			// to "0" through getAttributeOrDefault.
			style.offset = Double.parseDouble(attr.getAttribute("off-set"));
			style.minScale = Double.parseDouble(getAttributeOrDefault(attr,
					"min-scale", "0"));
			style.maxScale = Double.parseDouble(getAttributeOrDefault(attr,
					"max-scale", "0"));
			style.priority = Double.parseDouble(attr.getAttribute("priority"));
			style.show = Boolean.parseBoolean(attr.getAttribute("is-show"));
			style.alongShape = Boolean.parseBoolean(attr
					.getAttribute("is-alongshape"));
		}

		private String getAttributeOrDefault(Element elem, String name,
				String def) {
			return elem.hasAttribute(name) ? elem.getAttribute(name) : def;
		}

		/**
		 * Builds the tree recursively. An element with no child nodes, or with exactly one child
		 * element, becomes a leaf from its own expression attribute. Otherwise the first two child
		 * elements are the operands of a DivideLabel or UnionLabel node: operands named Label
		 * become leaves directly, and others are recursed into. Any other operator name falls
		 * through to null. Example: DivideLabel(Label a, UnionLabel(Label b, Label c)) gives
		 * a.divide(b.union(c)).
		 */
		private LabelExpression readExpression(Node elem) {
			if (!elem.hasChildNodes()) {
				return new LabelExpression(((Element) elem)
						.getAttribute("expression"));
			} else {
				List<Element> children = XmlUtils.getChildElements(elem);
				if (children.size() == 1) {
					return new LabelExpression(((Element) elem)
							.getAttribute("expression"));
				}
				Element leftChild = children.get(0);
				Element rightChild = children.get(1);

				String leftName = leftChild.getNodeName();
				String rightName = rightChild.getNodeName();
				if (leftName.equals("Label") && rightName.equals("Label")) {
					switch (elem.getNodeName()) {
					case "DivideLabel":
						return new LabelExpression(leftChild
								.getAttribute("expression"))
								.divide(new LabelExpression(rightChild
										.getAttribute("expression")));
					case "UnionLabel":
						return new LabelExpression(leftChild
								.getAttribute("expression"))
								.union(new LabelExpression(rightChild
										.getAttribute("expression")));
					}
				}

				if (leftName.equals("Label")) {
					switch (elem.getNodeName()) {
					case "DivideLabel":
						return new LabelExpression(leftChild
								.getAttribute("expression"))
								.divide(readExpression(rightChild));
					case "UnionLabel":
						return new LabelExpression(leftChild
								.getAttribute("expression"))
								.union(readExpression(rightChild));
					}
				}

				if (rightName.equals("Label")) {
					switch (elem.getNodeName()) {
					case "DivideLabel":
						return readExpression(leftChild)
								.divide(new LabelExpression(rightChild
										.getAttribute("expression")));
					case "UnionLabel":
						return readExpression(leftChild)
								.union(new LabelExpression(rightChild
										.getAttribute("expression")));
					}
				}

				// Neither operand is a Label, so both sides are parsed recursively.
				switch (elem.getNodeName()) {
				case "DivideLabel":
					return readExpression(leftChild)
							.divide(readExpression(rightChild));
				case "UnionLabel":
					return readExpression(leftChild)
							.union(readExpression(rightChild));
				}
			}
			return null;
		}
	}

	// Parses a color written as "(r,g,b)"
	private int parseColor(String color) {
		// TextUtils.isEmpty treats null and "" alike, so an unset color renders black.
		if (TextUtils.isEmpty(color)) {
			return Color.BLACK;
		}
		// Keeps only the text between the parentheses. For example, "(255,128.6,0)" becomes
		// ["255","128.6","0"], which truncates to 255, 128, 0; entries beyond the third are
		// ignored.
		String[] strColors = color.substring(color.indexOf("(") + 1, color.indexOf(")")).split(",");
		int[] colors = new int[strColors.length];
		for (int i = 0; i < strColors.length; i++) {
			colors[i] = (int) Double.parseDouble(strColors[i]);
		}
		return Color.rgb(colors[0], colors[1], colors[2]);
	}

	public double getMaxScale() {
		return maxScale;
	}

	public double getMinScale() {
		return minScale;
	}

	public double getOffset() {
		return offset;
	}

	public double getPriority() {
		return priority;
	}

	/**
	 * expression must be non-null, because buildFilter dereferences it.
	 */
	public LabelElement createLabelElement() {
		return buildFilter(expression, createTextStyle());
	}

	/**
	 * Only size and color are passed on; bold, italic and the other flags are not applied here.
	 */
	public TextLabelStyle createTextStyle() {
		TextLabelStyle style = new TextLabelStyle();
		style.setSize(getFontSize());
		style.setColor(parseColor(getColor()));
		return style;
	}

	public int getBoldSize() {
		return boldSize;
	}

	public String getColor() {
		return color;
	}

	public String getFontName() {
		return fontName;
	}

	public int getFontSize() {
		return fontSize;
	}

	public int getItalicAngle() {
		return italicAngle;
	}

	public boolean isAlongShape() {
		return alongShape;
	}

	public boolean isShow() {
		return show;
	}

	public boolean isMiddleLine() {
		return middleLine;
	}

	public boolean isUnderline() {
		return underline;
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public static class StyleWriter {
		private LabelStyle style;

		public StyleWriter(LabelStyle style) {
			this.style = style;
		}

		/**
		 * A null style writes nothing.
		 */
		public void write(Element root) {
			if (style == null)
				return;
			writeStyle(root);
		}

		public void writeStyle(Element root) {
			if (style.expression == null) {
				return;
			}
			// Elements are created from root's owner document. The three Rule children are
			// attached in a fixed order: CommonInfo, TextSymbolizer, LabelExpression.
			Element label = createElement(root, "LableStyle");
			root.appendChild(label);
			XmlUtils.setAttribute(label, "name", "标注");
			Element rule = createElement(label, "Rule");
			label.appendChild(rule);

			Element commonInfo = createElement(label, "CommonInfo");
			Element textStyle = createElement(label, "TextSymbolizer");
			Element labelExp = writeLabelExpression(label);

			XmlUtils.setAttribute(commonInfo, "name", style.labelName);
			// Doubles concatenate to text such as "0.0", which Double.parseDouble reads back
			// unchanged.
			XmlUtils.setAttribute(commonInfo, "off-set", style.getOffset() + "");
			XmlUtils.setAttribute(commonInfo, "min-scale", style.getMinScale() + "");
			XmlUtils.setAttribute(commonInfo, "max-scale", style.getMaxScale() + "");
			XmlUtils.setAttribute(commonInfo, "priority", style.getPriority() + "");
			XmlUtils.setAttribute(commonInfo, "is-show", style.isShow() + "");
			XmlUtils.setAttribute(commonInfo, "is-alongshape", style.isAlongShape() + "");

			XmlUtils.setAttribute(textStyle, "font-name", style.getFontName());
			// Unset text fields are written with defaults so the reader can parse them back: an
			// empty color becomes "(0,0,0)" and a zero font size becomes "7".
			XmlUtils.setAttribute(textStyle, "color",
					TextUtils.isEmpty(style.color) ? "(0,0,0)" : style.color);
			XmlUtils.setAttribute(textStyle, "font-Size",
					style.fontSize == 0 ? "7" : style.fontSize + "");
			XmlUtils.setAttribute(textStyle, "is-bold", style.isBold() + "");
			XmlUtils.setAttribute(textStyle, "bold-size", style.getBoldSize() + "");
			XmlUtils.setAttribute(textStyle, "is-italic", style.isItalic() + "");
			XmlUtils.setAttribute(textStyle, "text-italicangle",
					style.getItalicAngle() + "");
			XmlUtils.setAttribute(textStyle, "has-underline", style.isUnderline() + "");
			XmlUtils.setAttribute(textStyle, "has-middleline", style.isMiddleLine() + "");

			rule.appendChild(commonInfo);
			rule.appendChild(textStyle);
			rule.appendChild(labelExp);

			XmlUtils.finishElement(rule);
		}

		public Element writeLabelExpression(Element elem) {
			Element xe = createElement(elem, "LabelExpression");
			writeExpression(style.expression, xe);
			return xe;
		}

		/**
		 * Mirrors readExpression. A leaf becomes a Label element carrying an expression attribute.
		 * An inner node becomes an element named by its operation, holding the left operand and
		 * then the right one, each either a Label or a nested operation element. Example:
		 * a.divide(b) writes a DivideLabel containing two Label children.
		 */
		private void writeExpression(LabelExpression expression, Element parent) {
			if (expression.isLeaf()) {
				Element child = createLabel(parent, expression.getLabel());
				parent.appendChild(child);
				return;
			}
			Element child = (Element) parent.appendChild(createElement(parent,
					expression.getOperation()));

			LabelExpression leftExp = expression.getLeft();
			LabelExpression rightExp = expression.getRight();

			if (leftExp.isLeaf() && rightExp.isLeaf()) {
				if (leftExp.isLeaf()) {
					Element label = createLabel(parent, leftExp.getLabel());
					child.appendChild(label);
				}
				if (rightExp.isLeaf()) {
					Element label = createLabel(parent, rightExp.getLabel());
					child.appendChild(label);
				}
				if (!leftExp.isLeaf()) {
					writeExpression(leftExp, child);
				}
				if (!rightExp.isLeaf()) {
					writeExpression(rightExp, child);
				}
			} else {
				if (!leftExp.isLeaf()) {
					writeExpression(leftExp, child);
				}
				if (leftExp.isLeaf()) {
					Element label = createLabel(parent, leftExp.getLabel());
					child.appendChild(label);
				}
				if (!rightExp.isLeaf()) {
					writeExpression(rightExp, child);
				}
				if (rightExp.isLeaf()) {
					Element label = createLabel(parent, rightExp.getLabel());
					child.appendChild(label);
				}
			}
		}

		private Element createElement(Element parent, String tagName) {
			return parent.getOwnerDocument().createElement(tagName);
		}

		/**
		 * A null label is written as an empty expression attribute.
		 */
		private Element createLabel(Element parent, String labelName) {
			Element xe = parent.getOwnerDocument().createElement("Label");
			XmlUtils.setAttribute(xe, "expression", labelName == null ? "" : labelName);
			return xe;
		}
	}

	/**
	 * Expected in the "(r,g,b)" form that parseColor reads.
	 */
	public void setColor(String selecedColor) {
		this.color = selecedColor;
	}

	@Override
	protected LabelStyle clone() throws CloneNotSupportedException {
        return (LabelStyle) super.clone();
    }

	/**
	 * Uses the same four-way split on leaf operands as readExpression, mapping DivideLabel to
	 * stackVertical and UnionLabel to stackHorizontal. Leaves become LabelText with the shared
	 * style, and an unrecognized operation yields null.
	 */
	private LabelElement buildFilter(LabelExpression exp, TextLabelStyle style) {
		if (exp.isLeaf()) {
			return new LabelText(style, exp.getLabel());
		} else {
			LabelExpression leftExp = exp.getLeft();
			LabelExpression rightExp = exp.getRight();
			if (leftExp.isLeaf() && rightExp.isLeaf()) {
				switch (exp.getOperation()) {
				case "DivideLabel":
					return new LabelText(style, leftExp.getLabel())
							.stackVertical(new LabelText(style, rightExp
									.getLabel()));
				case "UnionLabel":
					return new LabelText(style, leftExp.getLabel())
							.stackHorizontal(new LabelText(style, rightExp
									.getLabel()));
				}
			}
			if (leftExp.isLeaf()) {
				switch (exp.getOperation()) {
				case "DivideLabel":
					return new LabelText(style, leftExp.getLabel())
							.stackVertical(buildFilter(rightExp, style));

				case "UnionLabel":
					return new LabelText(style, leftExp.getLabel())
							.stackHorizontal(buildFilter(rightExp, style));
				}
			}
			if (rightExp.isLeaf()) {
				switch (exp.getOperation()) {
				case "DivideLabel":
					return buildFilter(leftExp, style).stackVertical(
							new LabelText(style, rightExp.getLabel()));

				case "UnionLabel":
					return buildFilter(leftExp, style).stackHorizontal(
							new LabelText(style, rightExp.getLabel()));
				}
			}

			// Both operands are subtrees, so each is built recursively before the two are
			// combined.
			switch (exp.getOperation()) {
			case "DivideLabel":
				return buildFilter(leftExp, style).stackVertical(
						buildFilter(rightExp, style));
			case "UnionLabel":
				return buildFilter(leftExp, style).stackHorizontal(
						buildFilter(rightExp, style));
			}
		}
		return null;
	}

}
