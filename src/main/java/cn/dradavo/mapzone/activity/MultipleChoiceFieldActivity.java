/*
 * Lists the dictionary fields (level or non-level) of the layer named by the "TableName" extra as
 * a multi-choice list. Fields named in the incoming comma-separated value are checked first. "确定"
 * gathers the checked field names in list order, sends them in a local broadcast, and closes the
 * page. fieldNames and the display labels are filled together, so list row i always belongs to
 * fieldNames.get(i).
 */
package cn.dradavo.mapzone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.listener.ViewClickListener;
import com.draderio.grid.cell.ValueFormat;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 选择图层的可多选字段(字典字段)，确定后以广播 "可多选字段" 返回逗号分隔的字段名
 */
public class MultipleChoiceFieldActivity extends MzTitleBarActivity {
    private ListView listView;
    /**
     * Holds real field names, not the display labels, indexed the same way as the list rows.
     */
    private List<String> fieldNames = new ArrayList<>();

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra("INTENTLAYERADVANCESETITLE");
        setTitle(TextUtils.isEmpty(title) ? "可多选字段" : title);
        String tableName = intent.getStringExtra("TableName");
        String value = intent.getStringExtra("INTENTLAYERADVANCESEVALUE");
        // Names must match exactly because nothing is trimmed: "A,B" gives [A, B], and a null or
        // empty value gives no checked rows.
        List<String> selected = TextUtils.isEmpty(value) ? new ArrayList<String>() : Arrays.asList(value.split(","));

        List<String> labels = new ArrayList<>();
        // The layer is looked up by the name from the intent and used directly; only a null field
        // list is handled.
        ArrayList<FieldDefinition> fields = DataManager.getInstance().getLayerByName(tableName).getFields();
        if (fields != null) {
            for (FieldDefinition field : fields) {
                ValueFormat format = field.getUniFormat();
                if (format == ValueFormat.UniValueFormatLevelDictionary || format == ValueFormat.UniValueFormatNoLevelDictionary) {
                    fieldNames.add(field.fieldName);
                    // The label shows "alias(field)" when an alias exists, otherwise just the
                    // field name.
                    labels.add(TextUtils.isEmpty(field.aliasName) ? field.fieldName : field.aliasName + "(" + field.fieldName + ")");
                }
            }
        }
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; i < fieldNames.size(); i++) {
            // A name in the incoming value with no matching dictionary field is dropped without
            // notice.
            listView.setItemChecked(i, selected.contains(fieldNames.get(i)));
        }
        contentView.addView(listView);
        addTextMenuItem("确定", new ViewClickListener() {
            @Override
            public void onClick_try(View view) throws Exception {
                sendResult();
            }
        });
    }

    private void sendResult() {
        // Collects names in row order, not in the order they were checked.
        ArrayList<CharSequence> names = new ArrayList<>();
        for (int i = 0; i < fieldNames.size(); i++) {
            if (listView.isItemChecked(i)) {
                names.add(fieldNames.get(i));
            }
        }
        // Receivers must register for this exact action string to get the result.
        Intent intent = new Intent("可多选字段");
        // The same selection goes out twice: joined as text, so rows A and C give "A,C" (none
        // gives ""), and as a list.
        intent.putExtra("INTENTLAYERADVANCESEVALUE", TextUtils.join(",", names));
        intent.putCharSequenceArrayListExtra("MULTIPLECHOICEFIELD", names);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }
}
