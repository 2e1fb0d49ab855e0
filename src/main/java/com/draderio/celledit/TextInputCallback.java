/*
 * Writes text entered in the input panel into the cell. It first calls clearValue on the cell,
 * then shows and saves the new text, calls addContainer on the panel and notifies the form
 * listener if one is set.
 */
package com.draderio.celledit;

import com.draderio.grid.cell.Cell;
import com.draderio.strings.TextInputPanel;

class TextInputCallback extends TextInputPanel.Listener {
   final InputFieldClickListener owner;

   public void onResult(TextInputPanel panel, boolean confirmed, String value) {
      CellEditHelper.clearValue(this.owner.val$cell, value);
      this.owner.val$view.setText(value);
      CellEditHelper.saveValue(this.owner.val$cell, this.owner.val$view, value);
      panel.addContainer();
      if (this.owner.val$listener != null) {
         InputFieldClickListener clickListener = this.owner;
         clickListener.val$listener.onCellTextChanged((Cell) clickListener.val$cell, value);
      }

   }

   TextInputCallback(InputFieldClickListener owner) {
      super();
      this.owner = owner;
   }
}
