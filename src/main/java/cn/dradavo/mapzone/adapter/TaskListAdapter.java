/*
 * RecyclerView adapter that shows one row per attachment package with its upload URL, size, file
 * name and two yes/no columns. Each bound row stores its position as the view tag and shares one
 * click listener. That listener passes the position to the ItemClickListener set through
 * setOnItemClickListener.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.upload.model.AttachmentPackage;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.listener.ViewClickListener;

import java.util.List;

public class TaskListAdapter extends RecyclerView.Adapter<TaskListAdapter.TaskViewHolder> {
    private List<AttachmentPackage> items;
    private LayoutInflater inflater;
    private ItemClickListener listener;

    public TaskListAdapter(Context context, List<AttachmentPackage> data) {
        this.items = data;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * One listener serves all rows; it reads the row position from the tag set in onBindViewHolder
     * and does nothing until a listener has been set.
     */
    private ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            if (listener != null) {
                listener.onItemClick(v, (Integer) v.getTag());
            }
        }
    };

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.task_list_adapter, parent, false);
        return new TaskViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TaskViewHolder holder, int position) {
        AttachmentPackage model = items.get(position);

        // The tag is rewritten on every bind, so a recycled view reports the position it currently
        // shows.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(clickListener);
        holder.nameView.setText(model.getUploadUrl());
        holder.personnelView.setText( model.getSize()+ "");
        holder.dateView.setText( model.getFileName()+ "");
        // The download column shows 否 when the status is 0 and 是 for any other status.
        if (model.getStatus() == 0) {
            holder.downloadView.setText("否");
        } else {
            holder.downloadView.setText("是");
        }
        // The upload column is driven by the retry count: 否 for 0 and 是 otherwise.
        if (model.getRetryCount() == 0) {
            holder.uploadView.setText("否");
        } else {
            holder.uploadView.setText("是");
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    public void setOnItemClickListener(ItemClickListener clickListener) {
        this.listener = clickListener;
    }

    //item内部的控间对象
    public class TaskViewHolder extends RecyclerView.ViewHolder{
        TextView nameView;
        TextView personnelView;
        TextView dateView;
        TextView uploadView;
        TextView downloadView;

        public TaskViewHolder(View itemView) {
            super(itemView);
            nameView  = (TextView) itemView.findViewById(R.id.task_name);
            personnelView  = (TextView) itemView.findViewById(R.id.task_personnel);
            dateView  = (TextView) itemView.findViewById(R.id.task_date);
            uploadView  = (TextView) itemView.findViewById(R.id.task_is_upload);
            downloadView  = (TextView) itemView.findViewById(R.id.task_is_download);
        }
    }

    //item 点击触发事件
    public  interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
