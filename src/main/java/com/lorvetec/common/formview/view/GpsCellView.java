/*
 * A form cell that holds a coordinate pair and an optional altitude as strings, filled either by
 * automatic location or by typing. Tapping the content row or icon opens an AutoGpsPanel driven by
 * the FormHandler given to setGpsProvider, which must be set first; tapping the value text opens
 * an EditGpsPanel. Both panels get this view as their GpsPanelListener: onCoordinatesConfirmed
 * formats the numbers, setCoordinates updates the strings and the displayed text, and each data
 * key is reported to the cell listener. A long press offers clearing after a confirmation dialog,
 * and the single-string setValue throws.
 */
package com.lorvetec.common.formview.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.lorvetec.common.R;
import com.lorvetec.common.biz.UiTheme;
import com.lorvetec.common.dialog.AutoGpsPanel;
import com.lorvetec.common.dialog.EditGpsPanel;
import com.lorvetec.common.dialog.GpsPanelListener;
import com.lorvetec.common.form.FormHandler;
import com.lorvetec.common.form2.AssetReader;
import com.lorvetec.common.model.FormCell;
import com.lorvetec.common.view.LongClickPopup;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.NumberParser;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * GPS获取的重写
 *
 *
 */
public class GpsCellView extends CellView implements GpsPanelListener {

	/**
	 * Decimal places for display and for stored values, taken from the cell in setCell; the
	 * setters replace negative inputs with theme values.
	 */
	private int showDecimals=0;
	private int saveDecimals;

	
	/**
	 * The view of the last click, so onForceEdit can replay the same action after the force-edit
	 * dialog.
	 */
	private View lastView;
	
	/**
	 * Source for automatic location; while it is null, showPicker shows an error and stops.
	 */
	private FormHandler gpsProvider;

	private final ViewClickListener clickListener = new ViewClickListener() {

		@Override
		public void onClick_try(View v) {
			lastView = v;
			if (cell.isStateThree()) {
				showForceEditDialog(getContext());
			} else {
				onContentClick(v);
			}
		}

	};

	/**
	 * Current stored values; an empty string means unset.
	 */
	private String xCoordinate = "";
	private String yCoordinate = "";
	private String altitude = "";
	
	/**
	 * Altitude is always stored and shown with one decimal place.
	 */
	private int altitudeDecimals = 1;

	public GpsCellView(Context paramContext, int cell_style, int form_id) {
		super(paramContext, cell_style, form_id);
		setValueIcon(R.drawable.ic_location_blue);

		// The value text, icon and content row share one click listener that branches by view id;
		// a long press on the text or the row opens the clear popup.
		valueView.setOnClickListener(clickListener);
		valueView.setOnLongClickListener(longClickListener);

		valueIcon.setOnClickListener(clickListener);

		View contentView = findViewById(R.id.ll_content_cell_view_layout);
		contentView.setOnClickListener(clickListener);
		contentView.setOnLongClickListener(longClickListener);
	}


	@Override
	protected void onForceEdit() {
		onContentClick(lastView);
	}
	@Override
	protected int getLayoutId() {
		return R.layout.view_gps_cell_view_layout;
	}

	/**
	 * @return the saveDecimals
	 */
	public int getSaveDecimals() {
		return saveDecimals;
	}

	/**
	 * @return the showDecimals
	 */
	public int getShowDecimals() {
		return showDecimals;
	}

	@Override
	public boolean showPicker() {
		if (this.cellViewListener != null
				&& this.cellViewListener.isCellValid(this)) {
			return false;
		}

		if (gpsProvider == null) {
			showError("请调用setGpsProvider()设置GPSProvider");
			return false;
		}

		AutoGpsPanel panel = new AutoGpsPanel(getContext(), cell.getTitle(), gpsProvider);
		panel.setLocationPrecision(showDecimals);
		panel.setSavePrecision(saveDecimals);
		panel.setListener(this);

		List<String> errorList = new ArrayList<String>();
		// On failure requestGps fills errorList; only the first message is shown, and no panel
		// appears.
		boolean ok = panel.requestGps(cell.getDataKey(), cell.getSrid(),
				gpsProvider, errorList);
		if (!ok) {
			if (errorList.size() > 0) {
				// 显示第一条即可
				showErrorMessage(errorList.get(0));
			}
			return false;
		}

			// Attached before show; on dismiss the listener's isReadOnly is called.
			panel.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface paramDialogInterface) {

					if (cellViewListener != null) {
						cellViewListener.isReadOnly();
					}

				}

			});
		panel.show();

		return true;
	}

	@Override
	public void setCell(FormCell cell) {
		super.setCell(cell);
		setSaveDecimals(cell.getSaveDecimals());
		setShowDecimals(cell.getShowDecimals());
	}

	/**
	 * 被setShowDecimals取代。
	 */
	@Deprecated
	public void setDecimalDigits(int decimals) {
		setShowDecimals(decimals);
	}

	/**
	 * @param gpsProvider
	 *            the gpsProvider to set
	 */
	public void setGpsProvider(FormHandler gpsProvider) {
		this.gpsProvider = gpsProvider;
	}

	/**
	 * @param saveDecimals
	 *            the saveDecimals to set
	 */
	public void setSaveDecimals(int saveDecimals) {
		this.saveDecimals = saveDecimals;
		// A negative count means unset and falls back to UiTheme.marginSmall.
		if (saveDecimals < 0) {
			this.saveDecimals = UiTheme.marginSmall;
		}
	}

	/**
	 * @param showDecimals the showDecimals to set
	 */
	public void setShowDecimals(int showDecimals) {
		this.showDecimals = showDecimals;
		// A negative count means unset and falls back to UiTheme.paddingSmall.
		if (showDecimals < 0) {
			this.showDecimals = UiTheme.paddingSmall;
		}
	}

	@Override
	public void setValue(String paramString) {
		// A GPS value spans several keys, so the single-string setter always throws;
		// setCoordinates takes the parts instead.
		throw new RuntimeException("请调用 setValue(String gps_x,String gps_y)方法。");
	}

	/**
	 * 显示坐标录入框
	 */
	private void showCoordinateInputDialog(String gps_x, String gps_y,String altitude) {
		if (cellViewListener != null
				&& cellViewListener.isCellValid(this)) {
			return;
		}
		
		// Altitude can be edited only when the cell has a third data key.
		boolean hasAltitude = !TextUtils.isEmpty(cell.getDataKey3());
		
		EditGpsPanel panel = new EditGpsPanel(getContext(), cell.getTitle(),hasAltitude);
		panel.setCoordinates(gps_x, gps_y,altitude);
		panel.setListener(this);
		panel.show();
	}

	/**
	 * 点击
	 *
	 */
	private void onContentClick(View v) {
		// The content row and the icon start location; any other view, such as the value text,
		// opens manual entry filled with the current values.
		if (v.getId() == R.id.ll_content_cell_view_layout
				|| v.getId() == R.id.im_value_icon_cell_view) {
			// 点击右区域，显示定位录入框
			showPicker();
		} else {
			// 显示坐标录入框
			showCoordinateInputDialog(xCoordinate, yCoordinate,altitude);
		}
	}

	@Override
	public void showPopupMenu(View v) {

		// 使用自定义长按列表
		final View layout = this
				.findViewById(R.id.ll_content_cell_view_layout);
		final LongClickPopup popup = new LongClickPopup(layout.getContext());
		popup.showAt(layout.getContext(), layout);
		popup.setCellClickListener(new LongClickPopup.OnCellClickListener() {

			@Override
			public boolean onCellClick(View v1) {
				popup.dismiss();
				// Only the clear item is handled, returning true; any other item returns false.
				if (v1.getId() == R.id.tv_clear_base_cell_pop) {
					// 清空
					String key_x = cell.getDataKey();
					String key_y = cell.getDataKey2();
					String key_z = cell.getDataKey3();
					
					String xyText = "";
					String alText = "";
					
					String xyName = "";
					String altName = "";
					
					// The message names the x/y pair only when both keys exist and the altitude
					// only when the third key exists; with all three keys it shows the x and y
					// values and then, on a new line, the altitude.
					if(!TextUtils.isEmpty(key_x)&&!TextUtils.isEmpty(key_y)) {
						xyText = "坐标值x:" + xCoordinate + "  y:" + yCoordinate;
						xyName = "横纵坐标";
					}
					
					if(!TextUtils.isEmpty(key_z)) {
						altName = xyName+(xyName.length()==0?"海拔 ":"、海拔");
						alText = xyText+(xyText.length()==0?"海拔:":"\n海拔:")+altitude;
					}else {
						altName = xyName;
						alText = xyText;
					}
					DialogUtils.showMessageDialogOptional(v1.getContext(), "",
							"确定要清除【" + altName + "】吗？\n" + alText, false,
							new DialogUtils.ClickHandler() {

								@Override
								public void onClickListener_try(View v,
										Dialog dlg) throws Exception {
									dlg.dismiss();
									// The cancel button only dismisses; any other button clears
									// all values.
									if (v.getId() == com.calvira.R.id.dialog_cancel) {
										return;
									}
									clearValue();
								}
							});
					return true;
				}
				return false;
			};
		});
	}

	private void showErrorMessage(String error) {
		DialogUtils.showSingleButtonDialog(getContext(), "错误提示", error);
	}

	private void saveCoordinates(String x, String y, String z) {
		setCoordinates(x, y, z);

		if (cellViewListener != null) {
			// Each key is reported with its new string, and the third key only when the cell has
			// one.
			cellViewListener.isErrorHidden(cell.getDataKey(), x);
			cellViewListener.isErrorHidden(cell.getDataKey2(), y);
			if(!TextUtils.isEmpty(cell.getDataKey3())) {
				cellViewListener.isErrorHidden(cell.getDataKey3(), z);
			}
		}
	}

	/**
	 * 站位符号
	 */
	@Override
	protected int getDefaultHintRes(FormCell cell) {
		return R.string.cell_hint_gps;
	}

	public void setCoordinates(String x, String y, String z) {
		xCoordinate = x;
		yCoordinate = y;
		altitude = z;
		
		String unit = cell.getTip();
		// With both x and y empty the text is cleared; otherwise each is formatted, and a result
		// that is only the separator, because both formatted to empty, is shown as empty.
		if (TextUtils.isEmpty(x) && TextUtils.isEmpty(y)) {
			setText("");
		} else {
			String txtXY = formatCoordinate(unit, x, showDecimals) + " , "
					+ formatCoordinate(unit, y, showDecimals);
			if (txtXY.equals(" , ")) {
				txtXY = "";
			}

			// 处理Z轴
			if (TextUtils.isEmpty(cell.getDataKey3())) {
				//无Z值
				setText(txtXY);
			} else {
				// Altitude is appended only when a third key exists and both parts are non-empty;
				// for example x 120.5, y 30.2 and altitude 15 give three comma-separated parts.
				String txtZ = formatText(altitude, altitudeDecimals);
				if (TextUtils.isEmpty(txtZ) || TextUtils.isEmpty(txtXY)) {
					setText(txtXY);
				}else {
					setText(txtXY+" , "+txtZ);
				}
			}
		}
	}

	@Override
	public void clearValue() {
		// Clearing empties all three values and reports the empty strings to the listener.
		saveCoordinates("", "","");
	}

	@Override
	public void onBeforeConfirm() {
		
		// Re-enables the presenter before a panel confirms.
		presenter.setEnabled(true);
	}

	@Override
	public boolean onCoordinatesConfirmed(double gpsX, double gpsY, double Z) {
		// 存储
		String x = "";
		String y = "";

		// A positive saveDecimals formats both numbers with that many places, for example 6; 0
		// stores AssetReader's plain string of the full double.
		if (saveDecimals > 0) {
			x = NumberParser.formatDouble(gpsX, saveDecimals);
			y = NumberParser.formatDouble(gpsY, saveDecimals);
		} else {
			x = AssetReader.toPlainString(gpsX);
			y = AssetReader.toPlainString(gpsY);
		}
		// Altitude always uses one decimal place; false is returned after saving.
		saveCoordinates(x, y,NumberParser.formatDouble(Z, altitudeDecimals));
		return false;
	}

	@Override
	public int getType() {
		return 7;
	}

	@Override
	public boolean onCancel() {
		// The cancel result follows the presenter's enabled state.
		return presenter.isEnabled();
	}

	private String formatCoordinate(String unit, String value, int decimalPlacesIfInt) {
		// The unit comes from the cell tip: the degree-minute-second label converts the parsed
		// number with AssetReader, and any other unit formats the value with the given decimals
		// through formatText.
		if (!TextUtils.isEmpty(unit) && unit.equals("度分秒")) {
			return AssetReader.toDegreeMinuteSecond(NumberParser.parseDouble(value));
		}

		return formatText(value, decimalPlacesIfInt);
	}
}
