/*
 * Renders a CellTable form as a GridLayout: layout cells become single-line label TextViews, and
 * indexed cells become input TextViews whose text comes from DataRow values and whose background
 * reflects each cell's state, error and calculation flags. Nothing is built until a pre-draw
 * listener sees a measured width. It then sets a column scale from that width, creates every view
 * through rebuild, and binds text and style in applyPendingChanges. Later edits arrive through
 * addCell or updateCells, which queue cells for the next applyPendingChanges, and refresh forces a
 * full rebind of every input view.
 */
package com.draderio.mapzone.uniform.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowTypes;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.grid.cell.Cell;
import com.draderio.grid.cell.Cell.StateFlag;
import com.draderio.grid.cell.CellStyle;
import com.draderio.grid.cell.CellTable;
import com.draderio.grid.cell.ExportMode;
import com.draderio.grid.cell.IndexedCell;
import com.draderio.grid.cell.LayoutCell;
import com.draderio.grid.cell.SpacerCell;
import com.draderio.celledit.CellEditHelper;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UniFormView extends GridLayout implements UniFormController {
	private CellTable formData;
	/**
	 * Holds only the input views for indexed cells, in creation order; labels are not kept here,
	 * so the bulk rebinding in applyPendingChanges touches input views alone.
	 */
	private ArrayList<View> cellViews = new ArrayList<View>();
	/**
	 * Set on the first pre-draw pass; rebuild does nothing until it is true.
	 */
	private boolean ready;
	/**
	 * Width from the last updateLayout; 0 means the view has not been measured yet, which keeps
	 * the pre-draw listener attached.
	 */
	private int measuredWidth;
	private float density;
	private boolean readOnly;
	/**
	 * False means every input view still needs its text or background rebound; applyPendingChanges
	 * sets both true after its full pass, and refresh clears them.
	 */
	private boolean styleBound, textBound;
	/**
	 * Filled by initDrawables with one bordered drawable per key.
	 */
	private Map<String, Drawable> drawableCache = new HashMap<String, Drawable>();
	private ExportMode uniFormStyle;
	private UniFormCallback listener;
	private boolean contentFitToView = true;
	/**
	 * Ratio of the measured width to the summed widths of the first layer's cells; it multiplies
	 * every cell width, and 1 also marks it as not yet computed.
	 */
	private float columnScale = 1;
	// 新的单元格数组，包括在编辑中新加的单元格
	private ArrayList<Cell> addedCells = new ArrayList<Cell>();
	/**
	 * Cells here get their label text or background reapplied, but not their value text, on the
	 * next applyPendingChanges.
	 */
	private ArrayList<Cell> changedCells = new ArrayList<Cell>();
	// 单元格上下边距，普通样式和Excel样式分别使用
	private int normalMargin = 3;
	/**
	 * Both margins are overwritten in initMetrics with 3 dp in pixels, so these initial values
	 * only hold until the constructor body runs.
	 */
	private int excelMargin = 0;

	/**
	 * Each constructor registers the pre-draw listener through initMetrics, starts in Normal style
	 * and prepares the state drawables.
	 */
	public UniFormView(Context context) {
		super(context);
		initMetrics(context);
		setUniFormStyle(ExportMode.Normal);
		initDrawables();
	}

	public UniFormView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMetrics(context);
		setUniFormStyle(ExportMode.Normal);
		initDrawables();
	}

	public UniFormView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initMetrics(context);
		setUniFormStyle(ExportMode.Normal);
		initDrawables();
	}

	/**
	 * Removes children from the last index down so each removeViewAt index stays valid while the
	 * count shrinks.
	 */
	private void clearCellViews() {
		cellViews.clear();
		for (int i = getChildCount() - 1; i >= 0; i--) {
			removeViewAt(i);
		}
	}

	/**
	 * Each state drawable is a 1 px bordered box: red on white for must-input, gray on light gray
	 * for must-not-input.
	 */
	private void initDrawables() {
		Drawable must_input_bg = createStateDrawable(500, 500, Color.RED, Color.WHITE, 1);
		Drawable must_not_input_bg = createStateDrawable(500, 500, Color.GRAY, Color.LTGRAY, 1);
		drawableCache.put("MustInput", must_input_bg);
		drawableCache.put("MustNotInput", must_not_input_bg);
	}

	/**
	 * Walks every layer in order and creates a view per cell; with no form data nothing is
	 * created.
	 */
	private void buildAllViews() {
		if (formData != null) {

			ArrayList<ArrayList<Cell>> lay = formData.getLayers();

			for (int layIdx = 0; layIdx < lay.size(); layIdx++) {
				ArrayList<Cell> cells = lay.get(layIdx);
				for (int i = 0; i < cells.size(); i++) {
					createViewFor(cells.get(i));
				}
			}
		}
		getContext();

	}

	/**
	 * Added cells get full binding: labels their key text, input cells their value text and then
	 * their background. Changed cells only get label text or background. Both lists are emptied
	 * afterwards so each queued cell is applied once.
	 */
	private void applyPendingChanges() {

		// applied added cells
		for (int i = 0; i < addedCells.size(); i++) {
			View v = addedCells.get(i).view;
			if (null != v) {
				if (addedCells.get(i) instanceof LayoutCell) {
					setCellText(v);
				} else if (addedCells.get(i) instanceof IndexedCell) {
					// Text is bound before styling because styleCellBackground picks the error
					// background for a required cell from whether its text is empty.
					updateCellText(v);
					styleCell(v);
				}
			}
		}
		addedCells.clear();

		// applied changed cells
		for (int i = 0; i < changedCells.size(); i++) {
			View v = changedCells.get(i).view;
			if (null != v) {
				if (changedCells.get(i) instanceof LayoutCell) {
					setCellText(v);
				} else if (changedCells.get(i) instanceof IndexedCell) {
					styleCell(v);
				}
			}
		}
		changedCells.clear();

		// The full pass over every input view does work only while a bound flag is false, that is
		// on the first call and after refresh.
		for (int i = 0; i < cellViews.size(); i++) {
			View v = cellViews.get(i);
			if (!textBound) {
				updateCellText(v);
			}
			if (!styleBound) {
				styleCell(v);
			}
		}
		textBound = true;
		styleBound = true;
	}

	private boolean isReady() {
		if (ready) {
			return true;
		}
		return false;
	}

	public ExportMode getUniFormStyle() {
		return this.uniFormStyle;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true while read-only makes the grid take every touch, so no cell view receives
		// clicks.
		return readOnly;
	}

	/**
	 * Only computeScale reads this, so it has effect only before the scale is first computed.
	 */
	public void setContentFitToView(boolean v) {
		this.contentFitToView = v;
	}

	/**
	 * Labels read this field at click time, but input views are handed the listener value current
	 * when createInputView runs, so set it before the views are built.
	 */
	public void setFormViewListener(UniFormCallback listener) {
		this.listener = listener;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public void setUniFormStyle(ExportMode uniFormStyle) {
		this.uniFormStyle = uniFormStyle;
	}

	/**
	 * Reads the cell's table key and row index from the view tag, fetches that DataRow from the
	 * form index and shows its value. Empty editable fields receive the field's extraText default
	 * and empty calculated ones receive the computed value; both are written to the row and saved
	 * at once, so displaying a cell can change stored data.
	 */
	private void updateCellText(View v) {
		IndexedCell cell = (IndexedCell) v.getTag();
		String tableName = cell.getRowKey();

		DataRow row = formData.getIndex().getCells(tableName).get(cell.getIndex());
		TextView t = (TextView) v;
		String s = row.getString(cell.getSuffix());

		String rawValue = row.getFormattedValue(cell.getSuffix());

		TableDefinition tbl = DataManager.getInstance().getLayerByName(cell.getRowKey());
		if (tbl != null) {
			FieldDefinition fldDef = tbl.getField(cell.getSuffix());

			if (fldDef != null) {

				if (rawValue.isEmpty() && fldDef.editable) {

					s = fldDef.extraText;
					row.setValue(cell.getSuffix(), fldDef.extraText);
					rawValue = row.getFormattedValue(cell.getSuffix());
					row.saveField(cell.getSuffix());

				}
				if (rawValue.isEmpty() && fldDef.calculated) {
					s = fldDef.getValue();
					row.setValue(cell.getSuffix(), s);
					rawValue = row.getFormattedValue(cell.getSuffix());
					row.saveField(cell.getSuffix());

				}
				// Dictionary values show the stored code joined to its formatted label, e.g. "01"
				// and "Forest" give "01-Forest", only for non-tree fields while the form is not
				// dirty; otherwise just the formatted label. Non-dictionary fields and empty
				// values go through formatValue.
				if (fldDef.isDictionary() && !s.isEmpty()) {

					if (fldDef.fieldType != DataRowTypes.FieldType.FIELD_TYPE_TREE_CATEGORY && !formData.isDirty()) {
						if (!s.equals(rawValue)) {
							s = s + "-" + rawValue;
						}
					} else {
						s = rawValue;
					}
				} else {
					s = fldDef.formatValue(rawValue);
				}
			}

			if (fldDef != null) {
				if (fldDef.fieldType == DataRowTypes.FieldType.FIELD_TYPE_GPSX
						|| fldDef.fieldType == DataRowTypes.FieldType.FIELD_TYPE_GPSY
						|| fldDef.fieldType == DataRowTypes.FieldType.FIELD_TYPE_GPSZ) {
					if (s.isEmpty()) {
						s = "";
					}
				}
			}

		}

		t.setText(s);
	}

	/**
	 * Computes columnScale from the first layer: the cells' style heights, skipping spacers, are
	 * summed as the total row width, and the measured width is divided by that sum. The style
	 * height serves as the width unit here and in every width setting below.
	 */
	private void computeScale() {

		if (contentFitToView == false)
			return;

		// Any value other than 1 means the scale is already set, so later layouts keep it even if
		// the width changes.
		if (columnScale != 1) {
			return;
		}

		// Throws when the table has no layers, since the first layer is read unconditionally.
		ArrayList<ArrayList<Cell>> lay = formData.getLayers();
		ArrayList<Cell> cells = lay.get(0);

		float length = 0;
		for (int i = 0; i < cells.size(); i++) {
			Cell c = cells.get(i);
			if (c instanceof SpacerCell) {
				continue;
			}
			length += c.style.getHeight();
		}
		// E.g. a 1080 px width over cells of 100, 200 and 300 gives 1080 / 600 = 1.8. With no
		// non-spacer cells the sum stays 0 and the float division yields infinity.
		columnScale = (float) measuredWidth / length;
	}

	/**
	 * Queued cells wait for the next applyPendingChanges; once the first draw has removed the
	 * pre-draw listener, only refresh runs it, and invalidate alone does not.
	 */
	public void queueCell(Cell cell) {
		addedCells.add(cell);
		invalidate();
	}

	/**
	 * Turns 3 dp into pixels for both margins, e.g. density 2.0 gives 6 px, and registers a
	 * pre-draw listener that drives the first build.
	 */
	private void initMetrics(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		density = dm.density;
		normalMargin = (int) (density * 3);
		excelMargin = (int) (density * 3);
		final ViewTreeObserver vto = getViewTreeObserver();
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				// ready must be set before updateLayout, since rebuild checks it. While the width
				// is still 0 this block runs again on each pre-draw.
				if (!ready || measuredWidth == 0) {

					ready = true;
					updateLayout();

				}
				// Once a width exists, pending and full binding run and the listener removes
				// itself, so this happens a single time; returning true lets the frame draw.
				if (measuredWidth > 0) {
					applyPendingChanges();
					getViewTreeObserver().removeOnPreDrawListener(this);
				}

				return true;
			}

		});
	}

	private void setCellText(View v) {
		LayoutCell cell = (LayoutCell) v.getTag();
		TextView t = (TextView) v;
		t.setText(cell.getKey());
	}

	/**
	 * Spacer cells get no view. Label views are reported to onCellViewCreated; input views are not
	 * reported but are tracked in cellViews. Each view is stored on its cell, which later binding
	 * reaches through cell.view.
	 */
	private void createViewFor(Cell c) {
		if (c instanceof SpacerCell) {
			return;
		}
		if (c instanceof LayoutCell) {
			c.view = createLabelView(c);
			if (null != listener) {
				listener.onCellViewCreated(c, c.view);
			}
		}
		if (c instanceof IndexedCell) {
			View v = createInputView(c);
			c.view = v;
			cellViews.add(v);
		}
	}

	/**
	 * Checks run in priority order: an error flag wins, then required, not-input, always-input,
	 * read-only, calculated, and finally a default. Excel mode uses the _excel variant of each
	 * background.
	 */
	private void styleCellBackground(Cell cell) {
		IndexedCell c = (IndexedCell) cell;
		TextView tv = (TextView) c.view;

		ExportMode uniFormStyle = getUniFormStyle();
		if (uniFormStyle == ExportMode.Excel) {
			updateHintForRequired(c, tv, c.stateFlag == StateFlag.CellYNStateY || c.stateFlag == StateFlag.CellYNStateYC);
			if (c.errorFlag == Cell.ErrorFlag.CellErrorY) {
				tv.setBackgroundResource(R.drawable.uni_cell_error_selector_excel);
			} else if (c.stateFlag == StateFlag.CellYNStateY || c.stateFlag == StateFlag.CellYNStateYC) {
				// A required cell shows the error background while empty and returns to normal
				// once it has text.
				boolean empty = tv.getText() == null || tv.getText().toString().isEmpty();
				tv.setBackgroundResource(empty ? R.drawable.uni_cell_error_selector_excel : R.drawable.uni_cell_normal_selector_excel);
			} else if (c.stateFlag == StateFlag.CellYNStateN || c.stateFlag == StateFlag.CellYNStateNC) {

				// Not-input cells also have their stored value and shown text cleared, so
				// restyling writes to the form data.
				tv.setBackgroundResource(R.drawable.uni_cell_not_input_excel);

				// 清楚不需要录入项
				formData.setValue(c, "");
				tv.setText("");
			} else if (c.stateFlag == Cell.StateFlag.CellYNStateA || c.stateFlag == Cell.StateFlag.CellYNStateAC) {
				tv.setBackgroundResource(R.drawable.uni_cell_normal_selector_excel);
			} else if (c.stateFlag == StateFlag.CellYNStateN || c.stateFlag == StateFlag.CellYNStateR
					|| c.stateFlag == StateFlag.CellYNStateNC || c.stateFlag == StateFlag.CellYNStateRC) {
				tv.setBackgroundResource(R.drawable.uni_cell_not_input_excel);
			} else if (c.calcFlag == Cell.CalcFlag.CellCalcY) {
				tv.setBackgroundResource(R.drawable.uni_cell_auto_calculate_selector_excel);
			} else {
				tv.setBackgroundResource(R.drawable.uni_cell_normal_selector_excel);
			}
		} else {
			updateHintForRequired(c, tv, c.stateFlag == StateFlag.CellYNStateY || c.stateFlag == StateFlag.CellYNStateYC);
			if (c.errorFlag == Cell.ErrorFlag.CellErrorY) {
				tv.setBackgroundResource(R.drawable.uni_cell_error_selector);
			} else if (c.stateFlag == StateFlag.CellYNStateY || c.stateFlag == StateFlag.CellYNStateYC) {
				boolean empty = tv.getText() == null || tv.getText().toString().isEmpty();
				tv.setBackgroundResource(empty ? R.drawable.uni_cell_error_selector : R.drawable.uni_cell_normal_selector);
			} else if (c.stateFlag == StateFlag.CellYNStateN || c.stateFlag == StateFlag.CellYNStateNC) {

				tv.setBackgroundResource(R.drawable.uni_cell_not_input);

				// 清楚不需要录入项
				formData.setValue(c, "");
				tv.setText("");
			} else if (c.stateFlag == Cell.StateFlag.CellYNStateA || c.stateFlag == Cell.StateFlag.CellYNStateAC) {
				tv.setBackgroundResource(R.drawable.uni_cell_normal_selector);
			} else if (c.stateFlag == StateFlag.CellYNStateN || c.stateFlag == StateFlag.CellYNStateR
					|| c.stateFlag == StateFlag.CellYNStateNC || c.stateFlag == StateFlag.CellYNStateRC) {
				tv.setBackgroundResource(R.drawable.uni_cell_not_input);
			} else if (c.calcFlag == Cell.CalcFlag.CellCalcY) {
				tv.setBackgroundResource(R.drawable.uni_cell_auto_calculate_selector);
			} else {
				tv.setBackgroundResource(R.drawable.uni_cell_normal_selector);
			}
		}

	}

	/**
	 * Discards every child view and recreates them from formData; before the first pre-draw it is
	 * ignored. Bound flags are not reset here, so new views get text and backgrounds only when
	 * applyPendingChanges next sees false flags.
	 */
	public void rebuild() {
		if (isReady()) {
			clearCellViews();
			buildAllViews();
		}

	}
	
	/**
	 * Style for labels spanning the full column count: width is the scaled style height less 2 px,
	 * e.g. 100 × 1.8 − 2 = 178, and left and right padding are 4 dp.
	 */
	@SuppressLint("NewApi")
    private void applyTextStyle(TextView tv, Cell cell) {
         CellStyle style = cell.style;
         TextPaint textPaint = tv.getPaint();
     
         textPaint.setFakeBoldText(style.isBold());

         tv.setGravity(style.getAlignment());

         tv.setTextSize(style.getTextSize());

         tv.setTextColor(style.getTextColor());
         tv.setWidth((int)((cell.style.getHeight()) *
         columnScale) - 2);

         int paddingTop = tv.getPaddingTop();
         int paddingBottom = tv.getPaddingBottom();
         int paddingLeft = (int) (4 * density);
         tv.setPadding(paddingLeft, paddingTop, paddingLeft,
         paddingBottom);
     }

	/**
	 * Style for partial-width labels, using the same width rule as applyTextStyle.
	 */
	@SuppressLint("NewApi")
	private void applyTextStylePadded(TextView tv, Cell cell) {
		CellStyle style = cell.style;
		TextPaint textPaint = tv.getPaint();
	
		textPaint.setFakeBoldText(style.isBold());

		tv.setGravity(style.getAlignment());

		// Set the appropriate textSize for original case.
		tv.setTextSize(style.getTextSize());

		tv.setTextColor(style.getTextColor());

		tv.setWidth((int) ((cell.style.getHeight()) * columnScale) - 2);
		
		// A dirty form enlarges text by 20% and fixes the height to 90% of the scaled width less
		// 2, e.g. (100 × 1.8 − 2) × 9 / 10 = 160 px after truncation.
		if (this.formData.isDirty()) {
			float tSize = (style.getTextSize())*1.2f;
			tv.setTextSize(tSize);

			int h = (int) (((cell.style.getHeight()) * columnScale - 2.0f) * (9.0f) / 10);// 第一个数小于第二个，实现单元格行与行分开(去掉实现行与行之间分割线)
			tv.setHeight(h);
		}

		int paddingLeft = tv.getPaddingLeft();
		int paddingRight = tv.getPaddingRight();
		int paddingTop = tv.getPaddingTop();
		int paddingBottom = tv.getPaddingBottom();
		// Left- or right-aligned labels get 4 raw pixels on that side, not scaled by density;
		// other alignments keep the default padding.
		if (style.getAlignment() == (Gravity.CENTER_VERTICAL | Gravity.LEFT)) {

			tv.setPadding(4, paddingTop, paddingRight, paddingBottom);
		}
		if (style.getAlignment() == (Gravity.CENTER_VERTICAL | Gravity.RIGHT)) {

			tv.setPadding(paddingLeft, paddingTop, 4, paddingBottom);

		}

	}

	/**
	 * Label views span the layout cell's row and column ranges with FILL alignment. A label as
	 * wide as the whole table is styled without margins; others get the vertical margin of the
	 * current style.
	 */
	private View createLabelView(final Cell cell) {

		final LayoutCell labelCell = (LayoutCell) cell;

		TextView tv = new TextView(getContext());

		final TextView label = tv;
		tv.setTag(cell);
		tv.setText(labelCell.getKey());
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.END);

		GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
		layoutParams.columnSpec = GridLayout.spec(((LayoutCell) cell).column, ((LayoutCell) cell).width, GridLayout.FILL);
		layoutParams.rowSpec = GridLayout.spec(((LayoutCell) cell).row, ((LayoutCell) cell).height, GridLayout.FILL);

		if (((LayoutCell) cell).width == this.formData.getColumnCount()) {
			applyTextStyle(tv, cell);
		} else {
			if (getUniFormStyle() == ExportMode.Excel) {
				layoutParams.setMargins(0, excelMargin, 0, excelMargin);
				applyTextStylePadded(tv, cell);
			} else {
				layoutParams.setMargins(0, normalMargin, 0, normalMargin);
				applyTextStylePadded(tv, cell);
			}
		}

		this.addView(tv, layoutParams);
		// A label click reports to onLabelViewCreated, reading the listener field at click time;
		// with no listener the click does nothing.
		tv.setOnClickListener(new ViewClickListener() {
			@Override
			public void onClick_try(View v) throws Exception {
				if (null != listener) {
					listener.onLabelViewCreated(labelCell, label);
				}
			}
		});
		return tv;
	}

	/**
	 * Builds a two-layer box from one RectShape: a filled layer and a stroked layer of the given
	 * stroke width.
	 */
	private Drawable createStateDrawable(int width, int height, int strokeColor, int fillColor, int strokeWidth) {
		Shape rectShape = new RectShape();
		ShapeBorderDrawable d1 = new ShapeBorderDrawable(rectShape, strokeWidth);
		Rect bounds = d1.getBounds();
		d1.setBounds(bounds);
		d1.setStyleAndColor(Paint.Style.STROKE, strokeColor);
		ShapeBorderDrawable d2 = new ShapeBorderDrawable(rectShape, strokeWidth);
		d2.setBounds(bounds);
		d2.setStyleAndColor(Paint.Style.FILL, fillColor);
		// LayerDrawable draws in array order, so the fill sits under the border.
		return new LayerDrawable(new Drawable[] { d2, d1 });
	}

	private void styleCell(View v) {
		styleCellBackground((IndexedCell) v.getTag());
	}

	/**
	 * Records the measured width and, when both a width and form data exist, computes the scale
	 * and rebuilds every view.
	 */
	public void updateLayout() {
		measuredWidth = getMeasuredWidth();
		if (measuredWidth > 0) {
			if (formData != null) {
				computeScale();
				rebuild();

			}
		}
	}

	/**
	 * Uses the cell just left of the input, read as layers[row][column − 1]; when that is a label,
	 * a required input gets a red asterisk before the label text plus a hint, otherwise the plain
	 * key and an empty hint. Column 0, or a row too short to hold column − 1, has no label and is
	 * skipped.
	 */
	private void updateHintForRequired(IndexedCell c, TextView tv, boolean requried) {
		ArrayList<ArrayList<Cell>> lay = formData.getLayers();
		if ((c.column - 1 >= 0) && (c.column - 1 < lay.get(c.row).size())) {
			Cell lastCell = lay.get(c.row).get(c.column - 1);
			if (lastCell instanceof LayoutCell) {
				TextView labelView = (TextView) lastCell.view;
				if (requried) {
					labelView.setText(Html.fromHtml("<html><body>" + "<font color=\"#FF0000\">*</body><html>" + lastCell.getKey()));

					tv.setHint("必须填写");
				} else {
					labelView.setText(lastCell.getKey());
					tv.setHint("");

				}
			}
		}
	}

	/**
	 * Input views start with the normal background looked up by name, span their cell's ranges
	 * with the style's vertical margins, and carry the cell as their tag, which updateCellText and
	 * styleCell cast back to IndexedCell.
	 */
	private View createInputView(Cell cell) {
		TextView tv = new TextView(getContext());
		if (getUniFormStyle() == ExportMode.Excel) {
			tv.setBackgroundResource(ResourceHelper.getDrawableId(getContext(), "uni_cell_normal_excel"));
		} else {
			tv.setBackgroundResource(ResourceHelper.getDrawableId(getContext(), "uni_cell_normal"));
		}
		tv.setSingleLine();
		tv.setEllipsize(TextUtils.TruncateAt.END);

		GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
		layoutParams.columnSpec = GridLayout.spec(cell.column, cell.width, GridLayout.FILL);
		layoutParams.rowSpec = GridLayout.spec(cell.row, cell.height, GridLayout.FILL);

		if (getUniFormStyle() == ExportMode.Excel) {
			layoutParams.setMargins(0, excelMargin, 0, excelMargin);
		} else {
			layoutParams.setMargins(0, normalMargin, 0, normalMargin);
		}
		applyCellTextStyle(tv, cell);
		tv.setTag(cell);
		this.addView(tv, layoutParams);
		CellEditHelper.handleEditClick(tv, listener);

		return tv;
	}

	/**
	 * A null list is ignored. Each name is looked up at itemIndex and found cells are queued;
	 * unknown names are skipped.
	 */
	@Override
	public void updateCells(ArrayList<String> cellNames, int itemIndex) {
		if (cellNames == null) {
			return;
		}

		for (int i = 0; i < cellNames.size(); i++) {
			String name = cellNames.get(i);
			IndexedCell cell = formData.findCell(name, itemIndex);
			if (cell != null) {
				queueCell(cell);
			}
		}
		invalidate();

	}

	@Override
	public void addCell(Cell cell) {
		queueCell(cell);
	}

	/**
	 * Clears both bound flags so applyPendingChanges rebinds the text and background of every
	 * input view along with the queued cells.
	 */
	@Override
	public void refresh() {
		textBound = false;
		styleBound = false;
		applyPendingChanges();
	}

	/**
	 * Style for input views, with the same width and dirty-form sizing as the label styles and 6
	 * dp side padding, e.g. 12 px at density 2. Left-aligned text adds 3 px top and bottom,
	 * right-aligned adds none, and other alignments add 5 px to the current padding.
	 */
	@SuppressLint("NewApi")
	private void applyCellTextStyle(TextView tv, Cell cell) {
		CellStyle style = cell.style;
		TextPaint textPaint = tv.getPaint();

		textPaint.setFakeBoldText(style.isBold());

		tv.setGravity(style.getAlignment());

		tv.setTextSize(style.getTextSize());

		tv.setTextColor(style.getTextColor());

		tv.setWidth((int) ((cell.style.getHeight()) * columnScale) - 2);

		
		if (this.formData.isDirty()) {
			float tSize = (style.getTextSize())*1.2f;
			tv.setTextSize(tSize);

			int h = (int) ((((cell.style.getHeight()) * columnScale) - 2.0f) * (9.0f) / 10);// 第一个数小于第二个，实现单元格行与行分开(去掉实现行与行之间分割线)
			tv.setHeight(h);
		}
		int paddingTop = tv.getPaddingTop();
		int paddingBottom = tv.getPaddingBottom();
		int paddingLeft = (int) (6 * density);
		if (style.getAlignment() == (Gravity.CENTER_VERTICAL | Gravity.LEFT)) {
			paddingTop = paddingTop + 3;
			paddingBottom = paddingBottom + 3;
			tv.setPadding(paddingLeft, paddingTop, paddingLeft, paddingBottom);
		}

		else if (style.getAlignment() == (Gravity.CENTER_VERTICAL | Gravity.RIGHT)) {
			tv.setPadding(paddingLeft, paddingTop, paddingLeft, paddingBottom);

		} else {
			paddingTop = paddingTop + 5;
			paddingBottom = paddingBottom + 5;
			tv.setPadding(paddingLeft, paddingTop, paddingLeft, paddingBottom);
		}
	}
}
