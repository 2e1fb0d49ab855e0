/*
 * Checks the fields of the given layers and lists each problem found, with its table, field, value
 * and message. loadErrors runs FieldChecker.checkFields inside an OperationTask and passes the
 * result to showErrors, which puts it into the adapter. createView must run first, because the
 * adapter is made there. Tapping a row opens the detail activity configured for that record's data
 * source, keyed by the record id.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.helper.FieldChecker;
import cn.dradavo.mapzone.helper.FieldChecker.CheckResult;

import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.task.OperationCallback;
import com.calvira.dradavo.task.OperationTask;

import java.util.ArrayList;
import java.util.List;

public class UploadErrorFragment extends BaseFragment {
    private ListView listView;
    private ErrorListAdapter adapter;

    private void showErrors(List<CheckResult> errors) {
        adapter.setItems(errors);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows a loading message while checking; the cancel callback is empty, so a cancelled check
     * leaves the list as it was.
     */
    public void loadErrors(final ArrayList<String> layerNamess) {
        new OperationTask(getContext(), "加载数据……", new OperationCallback() {

            @Override
            public Object doingOperate() throws Exception {
                List<CheckResult> errors = FieldChecker.checkFields(layerNamess);
                return errors;
            }

            @Override
            public boolean resultOperate(Context context, Object obj) throws Exception {
                List<CheckResult> list = new ArrayList<>();
                // A null result is shown as an empty list, which clears earlier errors.
                if (obj != null) {
                    list = (List<CheckResult>) obj;
                }
                showErrors(list);
                return false;
            }

            @Override
            public void resultCancel(Context context) throws Exception {

            }
        }).execute();


    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_show_upload_erro, container, false);

        listView = view.findViewById(R.id.lv_error_list_show_upload_error_layout);
        adapter = new ErrorListAdapter(getActivity());
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(itemClickListener);
        return view;
    }

    private ItemClickListener itemClickListener = new ItemClickListener() {

        @Override
        public void onItemClickTry(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            // The row shows getTableName, but both the activity class and the tableName extra come
            // from getDataSource; PRIMARY_KEY carries the record id.
            CheckResult result = adapter.getItem(arg2);

            String tableName = result.getDataSource();
            Intent intent = new Intent(getActivity(), APPConfiguration.DetailSettings.getActivityClass(tableName));
            intent.putExtra("tableName", tableName);
            intent.putExtra("PRIMARY_KEY", result.getRecordId());

            startActivity(intent);
        }
    };

    class ErrorListAdapter extends BaseAdapter {
        private Context context;
        private List<CheckResult> items;

        /**
         * Starts with an empty list, so getCount is zero until setItems is called.
         */
        public ErrorListAdapter(Context c) {
            context = c;

            items = new ArrayList<>();
        }

        /**
         * Keeps the given list itself rather than a copy; the caller must notify the adapter
         * afterwards, as showErrors does.
         */
        public void setItems(List<CheckResult> errors) {
            this.items = errors;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CheckResult getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ErrorRowHolder holder = null;

            // Only new views are inflated and have their four text views cached in a holder;
            // recycled views take the holder back from their tag.
            if (null == convertView) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_list_show_upload_error_data_layout, parent, false);
                holder = new ErrorRowHolder();
                holder.tableNameView = convertView.findViewById(R.id.tv_table_name_show_upload_error_layout);
                holder.fieldNameView = convertView.findViewById(R.id.tv_field_name_show_upload_error_layout);
                holder.fieldValueView = convertView.findViewById(R.id.tv_field_value_show_upload_error_layout);
                holder.errorMessageView = convertView.findViewById(R.id.tv_error_message_show_upload_error_layout);

                convertView.setTag(holder);
            } else {
                holder = (ErrorRowHolder) convertView.getTag();
            }

            CheckResult error = getItem(position);
            holder.tableNameView.setText(error.getTableName());// 图层为表名
            holder.fieldNameView.setText(error.getFieldName());
            holder.fieldValueView.setText(error.getValue());
            holder.errorMessageView.setText(error.getErrorMessage());
            return convertView;
        }

        class ErrorRowHolder {
            public TextView tableNameView;
            public TextView fieldNameView;
            public TextView fieldValueView;
            public TextView errorMessageView;
        }

    }
}
