/*
 * Opens a text input panel for a cell on click, seeded with the cell's display value. Its history
 * key is the cell's row key and suffix joined with a dash. TextInputCallback then writes the
 * entered text back.
 */
package com.draderio.celledit;

import android.view.View;
import android.widget.TextView;

import com.draderio.grid.cell.IndexedCell;
import com.draderio.mapzone.uniform.view.UniFormListener;
import com.draderio.strings.TextInputPanel;
import com.calvira.dradavo.listener.ViewClickListener;

class InputFieldClickListener extends ViewClickListener {
   final IndexedCell val$cell;
   final UniFormListener val$listener;
   final TextView val$view;

   public void onClick_try(View clicked) throws Exception {
      TextInputCallback callback = new TextInputCallback(this);
      TextInputPanel panel = new TextInputPanel(this.val$view.getContext(), CellEditHelper.getDisplayValue(this.val$cell), this.val$view);
      panel.setListener(callback);
      panel.setHistoryKey(this.val$cell.getRowKey() + "-" + this.val$cell.getSuffix());
      panel.removeExistingContainer();
      // The form listener, when set, is handed the panel after the callback and history key are in
      // place.
      if (this.val$listener != null) {
         this.val$listener.onRecordChanged(panel);
      }

   }

   InputFieldClickListener(IndexedCell cell, TextView view, UniFormListener listener) {
      super();
      this.val$cell = cell;
      this.val$view = view;
      this.val$listener = listener;
   }
}
