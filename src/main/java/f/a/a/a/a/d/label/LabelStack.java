/*
 * Inner node of a label tree that places two child elements one below the other or side by side
 * with a gap, and draws a separator line between them. Layout runs top-down: measure asks both
 * children for their sizes and then hands each one a box through setBounds. A nested stack divides
 * the box it receives between its own children in proportion to their measured sizes. The gaps and
 * the two separator paints are static, so every stack shares them; they are set up once, on the
 * first construction or the first draw.
 */
package f.a.a.a.a.d.label;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import app.render.overlay.SymbolStyles;

public class LabelStack extends LabelElement {
	private LabelLayout layout = LabelLayout.LabelLayoutVertical;
	private LabelElement first;
	private LabelElement second;
	private static float gapVertical;
	private static float gapHorizontal;
	private static float separatorGap;
	private static Paint blackPaint;
	private static Paint whitePaint;

	public LabelStack(LabelLayout layout) {
		this.layout = layout;
		// Zero means the shared gaps are not set yet; the first stack built computes all three,
		// and later stacks skip this.
		if (gapVertical == 0) {
			gapVertical = SymbolStyles.toPixels(5, 1.5f);
			gapHorizontal = SymbolStyles.toPixels(5, 2);
			separatorGap = SymbolStyles.toPixels(5, 1.5f);
		}
	}

	@Override
	public void collectContent(LabelContent content) {
		first.collectContent(content);
		second.collectContent(content);
	}

	@Override
	public Bounds measureRect(LabelTextBuilder builder) {
		// Combines the children's unadjusted sizes: vertical adds the heights plus the gap and
		// keeps the first width, horizontal adds the widths plus the gap and keeps the first
		// height. For example, vertical with 40x10 and 30x8 and a gap of 4 gives 40 wide and 22
		// high.
		Bounds fb = first.measureRect(builder);
		Bounds sb = second.measureRect(builder);
		if (layout == LabelLayout.LabelLayoutVertical) {
			return new Bounds(fb.left, fb.top, fb.width, fb.height + gapVertical + sb.height);
		} else {
			return new Bounds(fb.left, fb.top, fb.width + gapHorizontal + sb.width, fb.height);
		}
	}

	public LabelElement getFirst() {
		return first;
	}

	public LabelElement getSecond() {
		return second;
	}

	public LabelLayout getLayout() {
		return layout;
	}

	public void setSecond(LabelElement el) {
		second = el;
	}

	public void setFirst(LabelElement el) {
		first = el;
	}

	@Override
	public Bounds measure(LabelTextBuilder builder) {
		Bounds fb = first.measure(builder);
		Bounds sb = second.measure(builder);
		// Both children get the smaller left and the larger width, so they line up on one shared
		// column; widths 40 and 30 give both children 40.
		if (layout == LabelLayout.LabelLayoutVertical) {
			float left = Math.min(fb.left, sb.left);
			float width = Math.max(fb.width, sb.width);
			first.setBounds(builder, left, fb.top, width, fb.height);
			// The second element starts one gap below the first.
			second.setBounds(builder, left, fb.top + fb.height + gapVertical, width, sb.height);
			return new Bounds(left, fb.top, width, fb.height + gapVertical + sb.height);
		} else {
			// Side by side, both children share the higher top and the larger height.
			float top = Math.min(fb.top, sb.top);
			float height = Math.max(fb.height, sb.height);
			first.setBounds(builder, fb.left, top, fb.width, height);
			// The gap is added once here, matching the returned width.
			second.setBounds(builder, fb.left + fb.width + sb.left + gapHorizontal, top, sb.width,
					height);
			return new Bounds(fb.left, top, fb.width + gapHorizontal + sb.width, height);
		}
	}

	@Override
	public String toText(boolean hasBrakets) {
		// A LabelText result ends in a comma or is empty, so plain concatenation keeps the field
		// names apart.
		return first.toText(hasBrakets) + second.toText(hasBrakets);
	}

	@Override
	public void setBounds(LabelTextBuilder builder, float left, float top, float width, float height) {
		// Splits the given box between the children in proportion to their measured sizes, after
		// taking out one gap. Vertical example: height 30, gap 4, child heights 10 and 16 give the
		// first 26*10/26 = 10 and start the second at top + 14 with 16. If both measured sizes are
		// zero, the float division gives NaN.
		Bounds fb = first.measure(builder);
		Bounds sb = second.measure(builder);
		Bounds mb = new Bounds(left, top, width, height);
		if (layout == LabelLayout.LabelLayoutVertical) {
			float firstHeight = (mb.height - gapVertical) * fb.height * 1f / (fb.height + sb.height);
			first.setBounds(builder, mb.left, mb.top, mb.width, firstHeight);
			second.setBounds(builder, mb.left, mb.top + firstHeight + gapVertical, mb.width,
					(mb.height - gapVertical) * sb.height * 1f / (fb.height + sb.height));
		} else {
			float firstWidth = (mb.width - gapHorizontal) * fb.width * 1f / (fb.width + sb.width);
			first.setBounds(builder, mb.left, mb.top, firstWidth, mb.height);
			second.setBounds(builder, mb.left + firstWidth + gapHorizontal, mb.top,
					(mb.width - gapHorizontal) * sb.width * 1f / (fb.width + sb.width), mb.height);
		}
	}

	@Override
	public void draw(Canvas canvas, PointF center, LabelTextBuilder builder) {
		// Order is first child, then separator, then second child; each child gets the same center
		// and adds its own offsets to it.
		first.draw(canvas, center, builder);
		Bounds mb = measureRect(builder);
		// separator line between the two parts: a white outline under a black line
		if (layout == LabelLayout.LabelLayoutVertical) {
			Bounds fb = first.measureRect(builder);
			// y adds the stack's top, the first child's top and half the gap; with 0, 0 and a gap
			// of 4 the line sits 2 below center.
			float y = mb.top + fb.top + gapVertical / 2;
			// Paints are created on the first draw and shared by all stacks; the white stroke is
			// wider by the spacing, so drawing it first leaves a white edge around the black line.
			if (blackPaint == null) {
				whitePaint = new Paint();
				whitePaint.setStyle(Style.STROKE);
				whitePaint.setStrokeWidth(SymbolStyles.getMinSize() + SymbolStyles.getSpacing());
				whitePaint.setColor(Color.WHITE);
				blackPaint = new Paint();
				blackPaint.setStyle(Style.STROKE);
				blackPaint.setStrokeWidth(SymbolStyles.getMinSize());
				blackPaint.setColor(Color.BLACK);
			}
			// The vertical separator spans the stack's full measured width.
			canvas.drawLine(center.x + mb.left, center.y + y, center.x + mb.left + mb.width, center.y + y, whitePaint);
			canvas.drawLine(center.x + mb.left, center.y + y, center.x + mb.left + mb.width, center.y + y, blackPaint);
		} else {
			Bounds fb = first.measureRect(builder);
			Bounds sb = second.measureRect(builder);
			// The separator is skipped when either child has zero measured width.
			if (sb.width != 0 && fb.width != 0) {
				// y is the stack's vertical middle moved up by the first child's height; top 0,
				// height 20 and a first height of 10 give 0.
				float y = mb.top - fb.height + mb.height / 2;
				// Same one-time paint setup as in the vertical branch.
				if (blackPaint == null) {
					whitePaint = new Paint();
					whitePaint.setStyle(Style.STROKE);
					whitePaint.setStrokeWidth(SymbolStyles.getMinSize() + SymbolStyles.getSpacing());
					whitePaint.setColor(Color.WHITE);
					blackPaint = new Paint();
					blackPaint.setStyle(Style.STROKE);
					blackPaint.setStrokeWidth(SymbolStyles.getMinSize());
					blackPaint.setColor(Color.BLACK);
				}
				// The line runs from separatorGap past the first child's right edge to
				// separatorGap before the second child's left edge.
				canvas.drawLine(center.x + fb.left + fb.width + separatorGap, center.y + y,
						center.x + sb.left - separatorGap, center.y + y, whitePaint);
				canvas.drawLine(center.x + fb.left + fb.width + separatorGap, center.y + y,
						center.x + sb.left - separatorGap, center.y + y, blackPaint);
			}
		}
		second.draw(canvas, center, builder);
	}
}
