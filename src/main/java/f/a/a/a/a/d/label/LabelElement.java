/*
 * Base of a label tree in which leaves hold one text and stacks join two elements vertically or
 * horizontally. prepareLayout runs the steps in the order they need: the tree registers its texts
 * once into a LabelContent, the builder resolves them for a data row and measures them, and then
 * measure lays out every element. Drawing comes after that.
 */
package f.a.a.a.a.d.label;

import android.graphics.Canvas;
import android.graphics.PointF;
import com.draderio.layer.config.DataRow;

public abstract class LabelElement {
	static {
		String[] examples = { "示例文字", "示例文字", "示例文字" };
	}

	/**
	 * Returns a new stack with this element first and the other second; neither element is copied.
	 */
	public LabelStack stackVertical(LabelElement another) {
		LabelStack stack = new LabelStack(LabelLayout.LabelLayoutVertical);
		stack.setFirst(this);
		stack.setSecond(another);
		return stack;
	}

	public LabelStack stackHorizontal(LabelElement another) {
		LabelStack stack = new LabelStack(LabelLayout.LabelLayoutHorizontal);
		stack.setFirst(this);
		stack.setSecond(another);
		return stack;
	}

	/**
	 * Content is collected only while it is empty, so a second call reuses the same indices; build
	 * must run before measure, because measure reads the lists the builder fills.
	 */
	public void prepareLayout(LabelContent content, LabelTextBuilder builder, DataRow row) {
		if (content.size() == 0)
			collectContent(content);
		builder.build(row);
		measure(builder);
	}

	abstract protected void collectContent(LabelContent content);

	abstract public Bounds measureRect(LabelTextBuilder builder);

	abstract public Bounds measure(LabelTextBuilder builder);

	abstract protected void setBounds(LabelTextBuilder builder, float left, float top, float width, float height);

	abstract public void draw(Canvas canvas, PointF center, LabelTextBuilder builder);

	abstract public String toText(boolean hasBrakets);
}
