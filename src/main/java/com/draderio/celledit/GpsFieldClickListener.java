/*
 * When a GPS cell's view is clicked, opens a GPS statistics panel seeded with the cell's current
 * display value. It hands the panel a GpsValueCallback, which writes back a value chosen by the
 * cell's value format.
 */
package com.draderio.celledit;

import android.view.View;
import android.widget.TextView;

import com.draderio.grid.cell.IndexedCell;
import com.draderio.grid.cell.ValueFormat;
import com.draderio.mapzone.uniform.view.UniFormListener;
import com.draderio.strings.GpsStatisticPanel;
import com.calvira.dradavo.listener.ViewClickListener;

class GpsFieldClickListener extends ViewClickListener {
   final TextView val$view;
   final ValueFormat val$format;
   final UniFormListener val$listener;
   final IndexedCell val$cell;

   GpsFieldClickListener(ValueFormat format, TextView view, IndexedCell cell, UniFormListener listener) {
      super();
      this.val$format = format;
      this.val$view = view;
      this.val$cell = cell;
      this.val$listener = listener;
   }

   public void onClick_try(View clicked) throws Exception {
      GpsValueCallback callback = new GpsValueCallback(this);
      // The panel gets the view's context and the view itself, and the callback is attached before
      // removeExistingContainer is called.
      GpsStatisticPanel panel = new GpsStatisticPanel(this.val$view.getContext(), CellEditHelper.getDisplayValue(this.val$cell), this.val$view);
      panel.setListener(callback);
      panel.removeExistingContainer();
   }
}
