/*
 * A view click listener that DialogUtils installs on the dialog buttons through
 * MzDialogBuilder.setButtonListeners. It forwards a click to whichever callbacks it holds and
 * decides whether the dialog is dismissed. The constructors choose among a ClickHandler, a
 * DialogInterface.OnClickListener or none, and set whether the cancel button also reports to the
 * callbacks.
 */
package com.calvira.dradavo.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.calvira.R;
import com.calvira.dradavo.listener.ViewClickListener;

public class DialogClickListener extends ViewClickListener {
	private AlertDialog dialog;
	private DialogUtils.ClickHandler handler;
	private View.OnClickListener clickListener;
	private DialogInterface.OnClickListener optionnalDialogListener;
	private boolean callbackOnCancel = false;

	public DialogClickListener(AlertDialog dia) {
		super();
		dialog = dia;
	}

	public DialogClickListener(DialogInterface.OnClickListener dialoglistener, AlertDialog dia) {
		super();
		optionnalDialogListener = dialoglistener;
		dialog = dia;
	}

	public DialogClickListener(DialogUtils.ClickHandler listener, AlertDialog dia) {
		this(listener, dia, false);
	}

	public DialogClickListener(DialogUtils.ClickHandler listener, AlertDialog dia, boolean callbackOnCancel) {
		super();
		handler = listener;
		dialog = dia;
		this.callbackOnCancel = callbackOnCancel;
	}

	/**
	 * Calls the callbacks in a fixed order: handler, view listener, then dialog listener. The
	 * dialog listener gets the button's view id (such as R.id.dialog_sure) as its which argument,
	 * not a DialogInterface button constant.
	 */
	private void notifyListeners(View v) throws Exception {
		if (handler != null) {
			handler.onClickListener(v, dialog);
		}
		if (clickListener != null) {
			clickListener.onClick(v);
		}
		if (optionnalDialogListener != null) {
			optionnalDialogListener.onClick(dialog, v.getId());
		}
	}

	/**
	 * With no callback at all, any button simply dismisses the dialog. With callbacks, the cancel
	 * button notifies them only when callbackOnCancel is set and then dismisses. Other buttons
	 * only notify, so the dialog stays open unless the callback dismisses it.
	 */
	@Override
	public void onClick_try(View v) throws Exception {
		if (clickListener == null && handler == null && optionnalDialogListener == null) {
			dialog.dismiss();
			return;
		}
		if (v.getId() == R.id.dialog_cancel) {
			if (callbackOnCancel) {
				notifyListeners(v);
			}
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		} else {
			notifyListeners(v);
		}
	}
}
