/*
 * Opens a date picker when a date cell's text view is clicked. It keeps the view, the cell and the
 * optional form listener so that DatePickCallback can write the picked date back to them.
 */
package com.draderio.celledit;

import android.view.View;
import android.widget.TextView;

import com.draderio.grid.cell.IndexedCell;
import com.draderio.mapzone.uniform.view.UniFormListener;
import com.calvira.dradavo.listener.ViewClickListener;

class DateFieldClickListener extends ViewClickListener {
   final TextView val$view;
   final IndexedCell val$cell;
   final UniFormListener val$listener;

   DateFieldClickListener(TextView view, IndexedCell cell, UniFormListener listener) {
      super();
      this.val$view = view;
      this.val$cell = cell;
      this.val$listener = listener;
   }

   public void onClick_try(View clicked) throws Exception {
      DatePickCallback callback = new DatePickCallback(this);
      // The dialog uses the view's own context and the "date" mode string, and is shown anchored
      // to that same view.
      DateTimePickerDialog dialog = new DateTimePickerDialog(this.val$view.getContext(), "", "date", this.val$view);
      dialog.setCallback(callback);
      dialog.show(this.val$view);
   }
}
