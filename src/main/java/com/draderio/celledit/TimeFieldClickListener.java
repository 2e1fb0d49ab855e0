/*
 * Opens a picker in "time" mode when a time cell's view is clicked, and passes its view, cell and
 * listener to TimePickCallback, which writes the picked time back.
 */
package com.draderio.celledit;

import android.view.View;
import android.widget.TextView;

import com.draderio.grid.cell.IndexedCell;
import com.draderio.mapzone.uniform.view.UniFormListener;
import com.calvira.dradavo.listener.ViewClickListener;

class TimeFieldClickListener extends ViewClickListener {
   final UniFormListener val$listener;
   final TextView val$view;
   final IndexedCell val$cell;

   public void onClick_try(View clicked) throws Exception {
      TimePickCallback callback = new TimePickCallback(this);
      // Same dialog class as the date field; only the mode string differs.
      DateTimePickerDialog dialog = new DateTimePickerDialog(this.val$view.getContext(), "", "time", this.val$view);
      dialog.setCallback(callback);
      dialog.show(this.val$view);
   }

   TimeFieldClickListener(TextView view, IndexedCell cell, UniFormListener listener) {
      super();
      this.val$view = view;
      this.val$cell = cell;
      this.val$listener = listener;
   }
}
