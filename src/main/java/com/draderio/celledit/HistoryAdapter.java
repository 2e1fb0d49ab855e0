/*
 * List adapter for text records that can show a time header above the first row. Rows are inflated
 * from a named layout and cached through a RecordHolder tag. The header is bound only when an item
 * click listener was supplied; then row 0 shows the text from setTimeText and carries the
 * listener. keepOnlyFirst trims the data to its first record and refreshes the list.
 */
package com.draderio.celledit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draderio.R;
import com.draderio.popup.ResourceUtils;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {
   private LayoutInflater inflater;
   private Context context;
   private String timeText;
   private final ViewClickListener itemClickListener;
   private List<String> records;

   public String getItem(int position) {
      return this.records.get(position);
   }

   /**
    * Clearing this.records also empties the list the caller passed in, because the adapter holds
    * that same list. The adapter then switches to a new one-element list.
    */
   public void keepOnlyFirst() {
      List<String> current = this.records;
      ArrayList<String> firstOnly = new ArrayList<>();
      firstOnly.add(current.get(0));
      this.records.clear();
      this.records = firstOnly;
      this.notifyDataSetChanged();
   }

   /**
    * Plain list of the records, without the time header.
    */
   public HistoryAdapter(Context context, List<String> records) {
      this(context, records, 0, null);
   }

   public HistoryAdapter(Context context, List<String> records, int ignored, ViewClickListener itemClickListener) {
      this.records = records;
      this.inflater = LayoutInflater.from(context);
      this.context = context;
      this.itemClickListener = itemClickListener;
   }

   public long getItemId(int position) {
      return (long) position;
   }

   public int getCount() {
      return this.records.size();
   }

   /**
    * Rows other than 0 hide the header, so a recycled view that was row 0 does not keep showing
    * it.
    */
   private void bindTimeHeader(int position, View itemView) {
      TextView timeView = (TextView) itemView.findViewById(R.id.tv_time_history_record_item);
      if (position == 0) {
         timeView.setVisibility(View.VISIBLE);
         timeView.setOnClickListener(this.itemClickListener);
         timeView.setText(this.timeText);
      } else {
         timeView.setVisibility(View.GONE);
      }

   }

   public View getView(int position, View convertView, ViewGroup parent) {
      try {
         HistoryAdapter.RecordHolder holder;
         if (convertView == null) {
            convertView = this.inflater.inflate(ResourceUtils.getLayoutId(this.context, "uni_text_record_item"), parent, false);
            holder = new HistoryAdapter.RecordHolder();
            holder.label = (TextView) convertView.findViewById(ResourceUtils.getViewId(this.context, "history_record_item"));
            convertView.setTag(holder);
         } else {
            holder = (HistoryAdapter.RecordHolder) convertView.getTag();
         }

         // Without a listener, the header view stays as the layout inflated it.
         if (this.itemClickListener != null) {
            this.bindTimeHeader(position, convertView);
         }

         String record = this.records.get(position).toString();
         holder.label.setText(record);
         // The color is set again on every bind, so all recycled rows get the same text color.
         holder.label.setTextColor(convertView.getResources().getColor(R.color.uni_panel_text_bg));
      } catch (Exception e) {
         e.printStackTrace();
      }

      return convertView;
   }

   public void setTimeText(String timeText) {
      this.timeText = timeText;
   }

   private class RecordHolder {
      TextView label;
   }
}
