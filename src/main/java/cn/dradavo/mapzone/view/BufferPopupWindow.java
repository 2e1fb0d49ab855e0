/*
 * Bottom popup that buffers the selected features into a polygon layer. The constructor keeps only
 * editable polygon and multipolygon layers, sizes the window to the screen width and builds the
 * content. Tapping a list row records its index. The create button checks the distance and layer,
 * maps the radio choice to a cap style and runs MapCommands.runBufferCreate. Every dismissal,
 * whether by the close button, after create or any other way, sets the main page state to 0.
 */
package cn.dradavo.mapzone.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.helper2.MapCommands;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.view.DialogUtils;
import app.dataset.geometry.GeometryType;
import app.layer.render.FeatureLayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部弹窗：为选中的要素生成缓冲区。输入缓冲距离（米）、端点样式（圆头/平头/方头，即 JTS 的 1/2/3），
 * 选择一个可编辑的面图层作为结果图层，然后执行创建。关闭后主页面回到状态 0。
 */
public class BufferPopupWindow extends PopupWindow implements PopupWindow.OnDismissListener {

    private Context context;
    private View anchor;
    private EditText distanceEdit;
    private RadioGroup capGroup;
    private LayerAdapter adapter;
    /**
     * The eligible layers are captured once at construction; the adapter and selectedIndex both
     * index into this list.
     */
    private List<FeatureLayer> layers = new ArrayList<>();
    /**
     * -1 means no layer is chosen yet, and createBuffer refuses to run until a row is tapped.
     */
    private int selectedIndex = -1;

    public BufferPopupWindow(Context context, View anchor) {
        this.context = context;
        this.anchor = anchor;
        // 缓冲结果是面，只能创建到可编辑的面图层
        for (FeatureLayer layer : MapzoneApplication.getInstance().getGeoMap().getDataFeatureLayers()) {
            GeometryType type = layer.getGeometryType();
            if (layer.isEditable() && (GeometryType.GeometryTypePolygon.equals(type) || GeometryType.GeometryTypeMultiPolygon.equals(type))) {
                layers.add(layer);
            }
        }
        // Uses the full display width in pixels; the cast requires an Activity context.
        Point size = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getSize(size);
        setWidth(size.x);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup is focusable so the distance field can take keyboard input, and outside
        // touches do not dismiss it.
        setFocusable(true);
        setOutsideTouchable(false);
        setBackgroundDrawable(new ColorDrawable());
        // ADJUST_RESIZE shrinks the window when the keyboard opens instead of letting the keyboard
        // cover the input.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(buildContentView());
        setOnDismissListener(this);
    }

    private View buildContentView() {
        View view = LayoutInflater.from(context).inflate(R.layout.buffer_popup_layout, null);
        ImageButton close = view.findViewById(R.id.buffer_popup_close);
        close.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                dismiss();
            }
        });
        distanceEdit = view.findViewById(R.id.buffer_popup_distance);
        capGroup = view.findViewById(R.id.buffer_popup_cap_group);
        ListView listView = view.findViewById(R.id.buffer_popup_layer_list);
        adapter = new LayerAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClickTry(AdapterView<?> parent, View v, int position, long id) {
                // Refreshing the adapter redraws the check marks so that only the tapped row shows
                // as checked.
                selectedIndex = position;
                adapter.notifyDataSetChanged();
            }
        });
        TextView create = view.findViewById(R.id.buffer_popup_create);
        create.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                createBuffer();
            }
        });
        return view;
    }

    private void createBuffer() {
        String text = distanceEdit.getText().toString().trim();
        double distance;
        try {
            // Unparsable text falls back to 0, so the check below rejects it. For example, "abc"
            // and "-5" both show the same prompt.
            distance = Double.parseDouble(text);
        } catch (NumberFormatException e) {
            distance = 0;
        }
        if (TextUtils.isEmpty(text) || distance <= 0) {
            DialogUtils.showMessageDialog(context, "请输入大于0的缓冲距离");
            return;
        }
        if (selectedIndex < 0) {
            DialogUtils.showMessageDialog(context, "请选择缓冲区要创建到的图层");
            return;
        }
        int checked = capGroup.getCheckedRadioButtonId();
        // Flat maps to 2 and square to 3; any other state, including no button checked (-1), maps
        // to round 1. For example, with the square button checked, capStyle is 3.
        int capStyle = checked == R.id.buffer_popup_cap_flat ? 2 : (checked == R.id.buffer_popup_cap_square ? 3 : 1);
        boolean finished = MapCommands.runBufferCreate(context, layers.get(selectedIndex),
                MapzoneApplication.getInstance().getMapControl(), distance, capStyle);
        // The result message is shown first, and the popup closes whether creation succeeded or
        // failed.
        DialogUtils.showMessageDialog(context, finished ? "缓冲区创建成功!" : "缓冲区创建失败!");
        dismiss();
    }

    public void show() {
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onDismiss() {
        // This is the single place where the main page state is reset, and it runs on every
        // dismissal.
        MainPageStateBiz.getInstance().setState(0);
    }

    private class LayerAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return layers.size();
        }

        @Override
        public FeatureLayer getItem(int position) {
            return layers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.buffer_popup_layer_item, parent, false);
            }
            // The root of the item layout must be a CheckedTextView for this cast to succeed.
            CheckedTextView textView = (CheckedTextView) convertView;
            textView.setText(layers.get(position).getLabel());
            // The check state is set on every bind because a recycled view would otherwise keep
            // the previous row's check.
            textView.setChecked(position == selectedIndex);
            return convertView;
        }
    }
}
