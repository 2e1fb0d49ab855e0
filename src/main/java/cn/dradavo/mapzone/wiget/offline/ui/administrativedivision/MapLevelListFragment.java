/*
 * Shows a fixed, read-only list of twenty map levels from 20 down to 1, each with an icon and a
 * ground resolution label. The inner adapter builds every row from a hard-coded position table in
 * which position 0 is level 20 and each next position is one level lower. Rows are inflated fresh
 * on every getView call, and the items carry no data, so the list only informs and has no
 * selection state.
 */
package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradavo.mapzone.R;

import com.calvira.dradavo.base.BaseFragment;

/**
 * 名称：MapLevelListFragment
 * 描述：地图层级列表
 */
public class MapLevelListFragment extends BaseFragment {
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout parameters on the root of the layout file are not
        // resolved against the container.
        View contentView = inflater.inflate(R.layout.fragment_maplevel_layout, null);
        initView(contentView);
        return contentView;
    }
    private void initView(View view) {
        // A new adapter is created each time the view is built, so a recreated view starts from
        // the same fixed table.
        ListView lvListView = (ListView)view.findViewById(R.id.lv_maplevel_list);
        LevelListAdapter levelAdapter = new LevelListAdapter();
        lvListView.setAdapter(levelAdapter);
    }

    @Override
    public void onStopTry() throws Exception {
        super.onStopTry();

    }

    /**
     * Row count and content are fixed. getItem and getItemId return placeholders because rows are
     * built from the position alone.
     */
    private class LevelListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Twenty rows match the twenty branches in getView, positions 0 to 19.
            return 20;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            // A new row and holder are created on every call, because the passed convertView is
            // overwritten, so nothing from a recycled row carries over.
            LevelViewHolder levelViewHolder = new LevelViewHolder();
            convertView = View.inflate(getContext(),
                    R.layout.maplevel_adapter_item,
                    null);
            levelViewHolder.iconView = (ImageView)convertView.findViewById(R.id.maplevel_item_iv);
            levelViewHolder.titleView = (TextView)convertView.findViewById(R.id.maplevel_item_tv);
            levelViewHolder.resolutionView = (TextView)convertView.findViewById(R.id.maplevel_resolution_tv);
            convertView.setTag(levelViewHolder);
            // These defaults give an empty label and no background image for any position outside
            // 0 to 19.
            int imageId = 0;
            String resolutionText = "";
            String levelText = "";
            // The level is 20 minus the position. Example: position 5 gives level 15 with a 5 m
            // resolution label.
            if (position == 0) {
                imageId = R.drawable.map_level_20;
                resolutionText = "分辨率：0.2 米";
                levelText = "20";
            }else if (position == 1) {
                imageId = R.drawable.map_level_19;
                resolutionText = "分辨率：0.4 米";
                levelText = "19";
            } else if (position == 2) {
                imageId = R.drawable.map_level_18;
                resolutionText = "分辨率：0.7 米";
                levelText = "18";
            } else if (position == 3) {
                imageId = R.drawable.map_level_17;
                resolutionText = "分辨率：1.3 米";
                levelText = "17";
            } else if (position == 4) {
                imageId = R.drawable.map_level_16;
                resolutionText = "分辨率：2.5 米";
                levelText = "16";
            } else if (position == 5) {
                imageId = R.drawable.map_level_15;
                resolutionText = "分辨率：5 米";
                levelText = "15";
            } else if (position == 6) {
                imageId = R.drawable.map_level_14;
                resolutionText = "分辨率：10 米";
                levelText = "14";
            } else if (position == 7) {
                imageId = R.drawable.map_level_13;
                resolutionText = "分辨率：20 米";
                levelText = "13";
            } else if (position == 8) {
                imageId = R.drawable.map_level_12;
                resolutionText = "分辨率：40 米";
                levelText = "12";
            } else if (position == 9) {
                imageId = R.drawable.map_level_11;
                resolutionText = "分辨率：80 米";
                levelText = "11";
            } else if (position == 10) {
                imageId = R.drawable.map_level_10;
                resolutionText = "分辨率：155 米";
                levelText = "10";
            } else if (position == 11) {
                imageId = R.drawable.map_level_9;
                resolutionText = "分辨率：310 米";
                levelText = "9";
            } else if (position == 12) {
                imageId = R.drawable.map_level_8;
                resolutionText = "分辨率：615 米";
                levelText = "8";
            } else if (position == 13) {
                imageId = R.drawable.map_level_7;
                resolutionText = "分辨率：1230 米";
                levelText = "7";
            } else if (position == 14) {
                imageId = R.drawable.map_level_6;
                resolutionText = "分辨率：2450 米";
                levelText = "6";
            } else if (position == 15) {
                imageId = R.drawable.map_level_5;
                resolutionText = "分辨率：4900 米";
                levelText = "5";
            } else if (position == 16) {
                imageId = R.drawable.map_level_4;
                resolutionText = "分辨率：9800 米";
                levelText = "4";
            } else if (position == 17) {
                imageId = R.drawable.map_level_3;
                resolutionText = "分辨率：19600 米";
                levelText = "3";
            }else if (position == 18) {
                imageId = R.drawable.map_level_2;
                resolutionText = "分辨率：39200 米";
                levelText = "2";
            }else if (position == 19) {
                imageId = R.drawable.map_level_1;
                resolutionText = "分辨率：78400 米";
                levelText = "1";
            }
            // Text and icon are applied after the branch chain, so every position sets all three
            // views whether or not a branch matched.
            levelViewHolder.resolutionView.setText(resolutionText);
            levelViewHolder.titleView.setText(levelText);
            levelViewHolder.iconView.setBackgroundResource(imageId);
            return convertView;
        }
        private class LevelViewHolder {
            public ImageView iconView;
            public TextView titleView;
            public TextView resolutionView;
        }
    }
}
