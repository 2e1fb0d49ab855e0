/*
 * List adapter for camera size options that shows each option's label instead of its toString
 * text.
 */
package main.com.mapzone_utils_camera.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import main.com.mapzone_utils_camera.model.CameraSizeOption;

/**
 * 照片分辨率列表
 */
public class PictureSizeAdapter extends ArrayAdapter<CameraSizeOption> {

    public PictureSizeAdapter(Context context, int layoutRes, List<CameraSizeOption> items) {
        super(context, layoutRes, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds only when the row layout passed in is itself a TextView, as ArrayAdapter
        // requires when it is given only a layout resource.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getLabel());
        return view;
    }
}
