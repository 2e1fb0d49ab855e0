/*
 * Takes the picked date text and rewrites it as a dash-separated date. It then shows the date,
 * saves it to the cell, closes the dialog and notifies the form listener, reaching each of these
 * through the owning click listener.
 */
package com.draderio.celledit;

import android.content.DialogInterface;

import com.draderio.grid.cell.Cell;

class DatePickCallback implements DateTimePickerDialog.PickCallback {
   final DateFieldClickListener owner;

   DatePickCallback(DateFieldClickListener owner) {
      this.owner = owner;
   }

   public void onPicked(DialogInterface dialog, String picked) {
      // turns the "年月日" date text into year-month-day
      int dayIndex = picked.indexOf("日");
      // Example: for text shaped Y年M月D日 with anything after it, cutting after 日 and then splitting
      // on 年, 月 and 日 gives Y, M and D, so the result is "Y-M-D".
      String[] yearParts = picked.substring(0, dayIndex + 1).split("年");
      String[] monthParts = yearParts[1].split("月");
      String[] dayParts = monthParts[1].split("日");
      String date = yearParts[0] + "-" + monthParts[0] + "-" + dayParts[0];
      this.owner.val$view.setText(date);
      CellEditHelper.saveValue(this.owner.val$cell, this.owner.val$view, date);
      dialog.dismiss();
      if (this.owner.val$listener != null) {
         this.owner.val$listener.onCellTextChanged((Cell) this.owner.val$cell, date);
      }

   }
}
