/*
 * Feeds MenuListAdapter with ten identical demo work-record rows. createItemViewHolder inflates
 * the row layout and caches every child view in a WorkRecordViewHolder. bindItemViewHolder casts
 * the holder back to that type and fills in fixed texts, a rating of 3 and click handlers.
 * getItemViewTypeForPosition reports type 0 for every position.
 */
package com.lorvetec.common.example;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.form.MenuListAdapter;
import com.lorvetec.common.view.MzRatingBar;

public class WorkRecordAdapter extends MenuListAdapter {

  /**
   * Holds the row's child views so that binding does not search the view tree again.
   * createItemViewHolder assigns these fields directly.
   */
  class WorkRecordViewHolder extends RecyclerView.ViewHolder {
    private TextView projectName;
    private TextView dateText;
    private TextView useTimeText;
    private TextView usernameText;
    private TextView contentText;
    private TextView planIconText;

    private Button leaveMessageButton;
    private Button lookMessageButton;

    private LinearLayout auditLayout;
    private MzRatingBar auditRatingBar;
    private TextView auditPersonText;

    public WorkRecordViewHolder(View itemView) {
      super(itemView);
    }
  }

  public WorkRecordAdapter(Context context) {
    super(context);
  }

  @Override
  public WorkRecordViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    // Inflated against the parent without attaching, so the row receives the RecyclerView's layout
    // params while the RecyclerView adds the row itself.
    View view = LayoutInflater.from(context).inflate(R.layout.item_work_record_list, parent, false);
    WorkRecordViewHolder holder = new WorkRecordViewHolder(view);
    holder.projectName = view.findViewById(R.id.work_record_project_name);
    holder.dateText = view.findViewById(R.id.work_record_date);
    holder.useTimeText = view.findViewById(R.id.work_record_use_time);
    holder.usernameText = view.findViewById(R.id.work_record_username);
    holder.contentText = view.findViewById(R.id.work_record_content);
    holder.planIconText = view.findViewById(R.id.work_plan_icon_tv);
    holder.leaveMessageButton = view.findViewById(R.id.work_record_leave_message_tv);
    holder.lookMessageButton = view.findViewById(R.id.work_record_look_leave_message);
    holder.auditLayout = view.findViewById(R.id.work_record_look_audit_layout);
    holder.auditRatingBar = view.findViewById(R.id.work_record_list_look_audit_bar);
    holder.auditPersonText = view.findViewById(R.id.work_record_look_audit_person_tv);
    return holder;
  }

  @Override
  public void bindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
    // The cast assumes that every holder passed in was created by createItemViewHolder.
    WorkRecordViewHolder holder = (WorkRecordViewHolder) viewHolder;
    holder.projectName.setText("Mapzone 移动GIS");
    holder.dateText.setText("2020年4月2日");
    holder.useTimeText.setText("8h");
    holder.usernameText.setText("");
    holder.contentText.setText("工作计划内容");
    holder.planIconText.setVisibility(View.VISIBLE);

    // Listeners are set on every bind, which replaces any handlers left from the row's previous
    // use.
    holder.planIconText.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // nop
          }
        });

    holder.leaveMessageButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Toast.makeText(context, "留言正在开发中！", Toast.LENGTH_SHORT).show();
          }
        });

    holder.lookMessageButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Toast.makeText(context, "查看留言正在开发中！", Toast.LENGTH_SHORT).show();
          }
        });

    // The value-change callback does nothing, and the long-click listener returns true, which
    // consumes long presses on the rating bar.
    holder.auditRatingBar.setSelectListen(
        new MzRatingBar.OnValueChangeListener() {
          @Override
          public void onValueChanged(MzRatingBar ratingBar, int value) {
            return;
          }
        });
    holder.auditRatingBar.setOnLongClickListener(
        new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            return true;
          }
        });

    // Every row shows the same rating of 3, whatever its position.
    holder.auditRatingBar.setValue(3);
    holder.auditPersonText.setText("");
  }

  @Override
  protected int getItemViewTypeForPosition(int position) {
    return 0;
  }

  @Override
  protected int getDataCount() {
    // The row count is fixed at ten and is not taken from any backing data.
    return 10;
  }
}
