/*
 * Turns a GPS panel result into cell text chosen by the owner's value format. The Z format takes
 * the config's scale, the time format takes its name, the X format takes the X offset and every
 * other format takes the Y offset. Numbers get at most three decimals. Each branch then sets the
 * view text, saves it to the cell, calls addContainer on the panel and notifies the form listener
 * if there is one. onClosed does nothing.
 */
package com.draderio.celledit;

import com.draderio.grid.cell.Cell;
import com.draderio.grid.cell.ValueFormat;
import com.draderio.mapzone.uniform.view.UniFormListener;
import com.draderio.popup.PopupConfig;
import com.draderio.strings.GpsStatisticPanel;

import java.text.DecimalFormat;

class GpsValueCallback extends GpsStatisticPanel.GpsStatisticListener {
   final GpsFieldClickListener owner;

   public void onClosed(GpsStatisticPanel panel) {
   }

   GpsValueCallback(GpsFieldClickListener owner) {
      super();
      this.owner = owner;
   }

   public void onResult(GpsStatisticPanel panel, boolean confirmed, PopupConfig config) {
      // A null config leaves scale and both offsets at zero and name empty, so any numeric format
      // writes "0".
      double scale = 0.0D;
      double yOffset;
      String name;
      double xOffset;
      if (config != null) {
         xOffset = config.getXOffset();
         yOffset = config.getYOffset();
         scale = config.getScale();
         name = config.getName();
      } else {
         name = "";
         yOffset = 0.0D;
         xOffset = 0.0D;
      }

      // The pattern keeps up to three fraction digits and drops trailing zeros: 12.5 gives "12.5",
      // 3.0 gives "3" and 1.23456 gives "1.235".
      DecimalFormat decimalFormat = new DecimalFormat("#.###");

      GpsFieldClickListener clickListener;
      UniFormListener listener;
      Cell cell;
      String text;
      if (this.owner.val$format == ValueFormat.UniValueFormatGPSZ) {
         this.owner.val$view.setText("" + decimalFormat.format(scale));
         CellEditHelper.saveValue(this.owner.val$cell, this.owner.val$view, "" + decimalFormat.format(scale));
         panel.addContainer();
         if (this.owner.val$listener != null) {
            clickListener = this.owner;
            listener = clickListener.val$listener;
            cell = (Cell) clickListener.val$cell;
            text = "" + decimalFormat.format(scale);
            listener.onCellTextChanged(cell, text);
         }
      } else {
         double shown;
         if (this.owner.val$format == ValueFormat.UniValueFormatGPSTime) {
            if (this.owner.val$listener != null) {
               this.owner.val$listener.onCellTextChanged((Cell) this.owner.val$cell, name);
            }

            if (name == null) {
               name = "";
            }

            this.owner.val$view.setText(name);
            CellEditHelper.saveValue(this.owner.val$cell, this.owner.val$view, name);
            panel.addContainer();
            if (this.owner.val$listener != null) {
               cell = (Cell) this.owner.val$cell;
               text = "" + name;
               this.owner.val$listener.onCellTextChanged(cell, text);
            }
         } else {
            // Any format other than Z, time and X reaches the else branch and shows the Y offset.
            if (this.owner.val$format == ValueFormat.UniValueFormatGPSX) {
               shown = xOffset;
            } else {
               shown = yOffset;
            }

            // the listener is given the same coordinate as the one shown
            if (this.owner.val$format != ValueFormat.UniValueFormatGPSX) {
               // For the Y format this puts the X offset into yOffset; the view and the listener
               // both get the shown value.
               yOffset = xOffset;
            }

            this.owner.val$view.setText("" + decimalFormat.format(shown));
            CellEditHelper.saveValue(this.owner.val$cell, this.owner.val$view, "" + decimalFormat.format(shown));
            panel.addContainer();
            if (this.owner.val$listener != null) {
               clickListener = this.owner;
               listener = clickListener.val$listener;
               cell = (Cell) clickListener.val$cell;
               text = "" + decimalFormat.format(shown);
               listener.onCellTextChanged(cell, text);
            }
         }
      }

   }
}
