/*
 * Wraps one TextView as a column header cell. Every setter forwards to that inner TextView,
 * including the overridden setPadding and setBackgroundResource. setTileSize applies one of four
 * preset styles in one call.
 */
package com.draderio.mapzone.widget.listview;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ColumnHeaderView extends LinearLayout {

	private LinearLayout container;
	private TextView textView;

	private String text;
	private int textSize = 16;
	private int textColor = Color.BLACK;

	/**
	 * Line count above which setLineHeight caps the header at three lines ending in an ellipsis.
	 */
	private int maxLineThreshold = 3;
	private int lineCount = 0;

	private Context context;

	public ColumnHeaderView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	private void initViews() {
		container = new LinearLayout(context);
		LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		container.setLayoutParams(clp);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setBackgroundColor(Color.WHITE);

		textView = new TextView(context);
		textView.setTextSize(textSize);
		textView.setText(text);
		textView.setTextColor(textColor);

		if (lineCount > maxLineThreshold) {
			textView.setEllipsize(TextUtils.TruncateAt.END);
		}

		this.addView(textView);
	}

	public String getText() {
		return textView.getText().toString();
	}

	@Override
	public void setBackgroundResource(int resid) {
		textView.setBackgroundResource(resid);
	}

	public void setBold(boolean value) {
		textView.getPaint().setFakeBoldText(value);
	}

	/**
	 * Requests above maxLineThreshold are capped at three lines with an end ellipsis, so 5 gives
	 * at most 3 lines ending in "…". Three or fewer fixes the height to exactly that many lines.
	 */
	public void setLineHeight(int lines) {
		if (lines > maxLineThreshold) {
			textView.setMaxLines(3);
			textView.setEllipsize(TextUtils.TruncateAt.END);
		} else {
			textView.setLines(lines);
		}
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		textView.setPadding(left, top, right, bottom);
	}

	public void setSingleLine(boolean singleLine) {
		textView.setSingleLine(singleLine);
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public void setTextAlign(int align) {
		textView.setGravity(align);
	}

	public void setTextBackground(int bgColor) {
		textView.setBackgroundColor(bgColor);
	}

	public void setTextColor(int color) {
		textView.setTextColor(color);
	}

	public void setTextSize(float size) {
		textView.setTextSize(size);
	}

	public void setWidth(int width) {
		textView.setWidth(width);
	}

	/**
	 * H1 and H2 are bold single-line headings in white and red. H3 and H4 allow wrapping; H3 keeps
	 * the current text colour and H4 turns it gray.
	 */
	public void setTileSize(TileSize size) {
		switch (size) {
		case TileSizeH1:
			textView.getPaint().setFakeBoldText(true);
			textView.setTextColor(Color.WHITE);
			textView.setSingleLine(true);
			break;
		case TileSizeH2:
			textView.getPaint().setFakeBoldText(true);
			textView.setTextColor(Color.RED);
			textView.setSingleLine(true);
			break;
		case TileSizeH3:
			textView.getPaint().setFakeBoldText(false);
			textView.setSingleLine(false);
			break;
		case TileSizeH4:
			textView.getPaint().setFakeBoldText(false);
			textView.setTextColor(Color.GRAY);
			textView.setSingleLine(false);
			break;
		default:
			break;
		}
	}

	public enum TileSize {
		TileSizeH1, TileSizeH2, TileSizeH3, TileSizeH4
	}

}
