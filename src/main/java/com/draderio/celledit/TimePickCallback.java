/*
 * Turns a picked date-time string into a time with seconds, then shows it, saves it to the cell,
 * closes the dialog and notifies the form listener if one is set.
 */
package com.draderio.celledit;

import android.content.DialogInterface;

import com.draderio.grid.cell.Cell;

class TimePickCallback implements DateTimePickerDialog.PickCallback {
   final TimeFieldClickListener owner;

   TimePickCallback(TimeFieldClickListener owner) {
      this.owner = owner;
   }

   public void onPicked(DialogInterface dialog, String picked) {
      // keeps the text after the date part and appends the seconds
      int dayIndex = picked.indexOf("日");
      // Example: "…日hh:mm" becomes "hh:mm:00". If the text has no 日, indexOf gives -1 and the
      // whole text is kept.
      String timePart = picked.substring(dayIndex + 1);
      String time = timePart + ":00";
      this.owner.val$view.setText(time);
      CellEditHelper.saveValue(this.owner.val$cell, this.owner.val$view, time);
      dialog.dismiss();
      if (this.owner.val$listener != null) {
         this.owner.val$listener.onCellTextChanged((Cell) this.owner.val$cell, time);
      }

   }
}
