/*
 * Shows a non-cancellable tip dialog with a checkbox row and confirm and cancel buttons.
 * onCreateView inflates the layout and wires one shared click listener to the row and both
 * buttons. onStart sizes and centres the window and blocks the back key. Confirm saves the
 * checkbox state under "isClickCheckBox" through MapSettings, then notifies the optional callback
 * and dismisses; cancel notifies the callback and dismisses without saving.
 */
package cn.dradavo.mapzone.dialog;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.util.MapSettings;

public class DownloadTipDialog extends DialogFragment {

	private LinearLayout cb_linear;
	private Button cancelButton;
	private Button sureButton;
	private CheckBox mCardViewCheckBox;
	/**
	 * Mirrors the checkbox; only a tap on the row flips it, and it starts false.
	 */
	private boolean checked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.dialog_down_upload_tip, container, false);
		findView_(contentView);
		initLayout();
		return contentView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// 设置宽高位置
		Window window = getDialog().getWindow();
		window.setGravity(Gravity.CENTER);
		// A transparent background lets the inflated layout's own background show, and zero decor
		// padding stops a frame from showing around it.
		window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		window.getDecorView().setPadding(0, 0, 0, 0);
		window.setDimAmount(0.2f);//背景变暗程度
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The width is at least 320dp. For example, with density 2.0 and a 1080px screen, max(640,
		// 540) gives 640px, while on a 2400px screen it gives 1200px.
		layoutParams.width = Math.max((int) (320 * dm.density), dm.widthPixels / 2);// 最小宽度为320dp
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// FLAG_NOT_TOUCH_MODAL lets touches outside the window pass through to the windows behind
		// it.
		layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		window.setAttributes(layoutParams);
		// Both calls set on the dialog directly keep an outside tap or the back key from
		// cancelling it, and the key listener below also consumes back.
		getDialog().setCancelable(false);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// 屏蔽返回键
					return true;
				}
				// Returning false leaves every other key to the dialog's normal handling.
				return false;
			}
		});
	}

	private void findView_(ViewGroup contentView) {
		cb_linear = contentView.findViewById(R.id.linear_checkbox);
		cancelButton = contentView.findViewById(R.id.btn_cancel);
		sureButton = contentView.findViewById(R.id.btn_sure);
		mCardViewCheckBox = contentView.findViewById(R.id.checkbox);
		cb_linear.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		sureButton.setOnClickListener(clickListener);
	}

	private void initLayout() {
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.linear_checkbox:
					// The row toggles the field and then pushes the new value into the checkbox,
					// so the two stay in step.
					checked = !checked;
					mCardViewCheckBox.setChecked(checked);
					break;
				case R.id.btn_sure:
					// The setting is saved before the callback runs, so the callback can already
					// read the stored choice.
					MapSettings.getInstanceNoContext().saveBoolean("isClickCheckBox", checked);
					if (callback != null) {
						callback.onConfirm();
					}
					dismiss();
					break;
				case R.id.btn_cancel:
					// Like confirm, cancel calls the callback only when one has been set.
					if (callback != null) {
						callback.cancel();
					}
					dismiss();
					break;
			}
		}
	};

	/**
	 * Exactly one of these methods runs for each button press, and only when a callback has been
	 * set.
	 */
	public interface DownloadTipCallback {
		void onConfirm();

		void cancel();
	}

	private DownloadTipCallback callback;

	public void setCallback(DownloadTipCallback callback) {
		this.callback = callback;
	}

}
