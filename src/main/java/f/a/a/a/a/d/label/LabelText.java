/*
 * Leaf of a label tree that holds one template text in which bracketed names are field names.
 * collectContent records the leaf's position in the shared LabelContent, and every later lookup in
 * the builder's lines, bounds and sizes uses that index, so it must run before layout or drawing.
 * Drawing paints the resolved line twice: first a white, fake-bold, stroked copy offset by half
 * the stroke width, then the line in the style's color on top. The two text paints are static and
 * shared by every instance.
 */
package f.a.a.a.a.d.label;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.text.TextPaint;
import android.text.TextUtils;
import app.render.overlay.SymbolStyles;
import app.style.text.TextLabelStyle;
import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class LabelText extends LabelElement {
	private static TextPaint boldPaint;
	private static TextPaint plainPaint;

	private String text;
	private TextLabelStyle textStyle;
	/**
	 * Position in LabelContent and in the builder's lists; it stays 0 until collectContent runs.
	 */
	private int index;
	private float strokeScale = 0.1f;
	private float strokeWidth = 1;

	public LabelText(TextLabelStyle style, String text) {
		textStyle = style;
		this.text = text;
		// Width of the white outline, fixed at construction from strokeScale.
		strokeWidth = SymbolStyles.toPixels(5, strokeScale);
	}

	@Override
	public void collectContent(LabelContent content) {
		index = content.size();
		content.add(text, textStyle);
	}

	@Override
	public Bounds measureRect(LabelTextBuilder builder) {
		// Returns the size box at this leaf's index; a failed lookup, such as an index past the
		// end of the list, is logged and gives null.
		Bounds bounds = null;
		try {
			bounds = builder.getSizes().get(index);
		} catch (Exception e) {
			MapControl.logException(e);
		}
		return bounds;
	}

	@Override
	public Bounds measure(LabelTextBuilder builder) {
		// Copies the measured text box from the builder's bounds into the size box at the same
		// index, then returns the measured box, which is the same object read again.
		Bounds bounds = builder.getBounds().get(index);
		setBounds(builder, bounds.left, bounds.top, bounds.width, bounds.height);
		return builder.getBounds().get(index);
	}

	public TextLabelStyle getStyle() {
		return textStyle;
	}

	@Override
	public void setBounds(LabelTextBuilder builder, float left, float top, float width, float height) {
		// Writes into the builder's size box in place, so the layout result is stored in the
		// builder, not in the element.
		Bounds bounds = measureRect(builder);
		bounds.setBounds(left, top, width, height);
	}

	private Bounds placeAt(LabelTextBuilder builder, PointF start) {
		Bounds layout = builder.getBounds().get(index);
		Bounds mb = measureRect(builder);
		// Centers the measured text in the assigned box: box left 0 and width 40, text width 30
		// and start.x 100 give x = 20 - 15 + 0 + 100 = 105.
		float x = mb.width / 2 - layout.width / 2 + mb.left + start.x;
		float y = mb.height / 2 - layout.height / 2 + mb.top + start.y;
		return new Bounds(x, y, layout.width, layout.height);
	}

	@Override
	public void draw(Canvas canvas, PointF start, LabelTextBuilder builder) {
		// Paints are created once and shared. The outline stroke width and the typeface come from
		// whichever instance draws first, while the text size, and the plain paint's color, are
		// reset on every draw.
		if (boldPaint == null) {
			boldPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
			boldPaint.setColor(Color.WHITE);
			boldPaint.setStrokeWidth(strokeWidth);
			boldPaint.setStyle(Style.FILL_AND_STROKE);
			boldPaint.setFakeBoldText(true);
		}
		boldPaint.setTextSize(textStyle.getSize());

		if (plainPaint == null) {
			plainPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
			plainPaint.setStrokeWidth(0);
			plainPaint.setStyle(Style.FILL_AND_STROKE);
			plainPaint.setFakeBoldText(false);
			if (textStyle.getTypeface() != null) {
				boldPaint.setTypeface(textStyle.getTypeface());
				plainPaint.setTypeface(textStyle.getTypeface());
			}
		}
		plainPaint.setTextSize(textStyle.getSize());
		plainPaint.setColor(textStyle.getColor());

		float outlinePadding = strokeWidth;
		Bounds bounds = placeAt(builder, start);
		float x = bounds.left;
		float y = bounds.top;
		// Draws the line the builder resolved for this index, not the raw template.
		String line = builder.getLines().get(index).toString();
		// The white copy goes down first, shifted half a stroke left and down, so the colored text
		// lies on top of it.
		canvas.drawText(line, -outlinePadding / 2 + x, outlinePadding / 2 + y, boldPaint);
		canvas.drawText(line, x, y, plainPaint);
	}

	public void setStyle(TextLabelStyle style) {
		textStyle = style;
	}

	// lists the bracketed field names of the text, each followed by a comma
	@Override
	public String toText(boolean hasBrakets) {
		// For example, "Area [AREA] of [NAME]" gives "AREA,NAME," or, with brackets,
		// "[AREA],[NAME],"; text without brackets gives "", and a stray ] with nothing gathered
		// adds a lone comma.
		if (TextUtils.isEmpty(text))
			return "";
		String ret = "";
		boolean pickup = false;
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			String current = text.substring(i, i + 1);
			if ("[".equals(current)) {
				pickup = true;
				if (hasBrakets)
					buffer.append(current);
			} else if ("]".equals(current)) {
				pickup = false;
				if (hasBrakets)
					buffer.append(current);
				ret += buffer + ",";
				buffer.delete(0, buffer.length());
			} else if (pickup) {
				buffer.append(current);
			}
		}
		return ret;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
