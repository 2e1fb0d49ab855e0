/*
 * Drives the map's rolling-shutter display through two seek bars and a checkbox that picks which
 * bar is active. The right bar sets shutter mode 2 with an inverted ratio, and the left bar sets
 * mode 1 with the direct ratio. Each change is followed by a render request. createView starts the
 * shutter in mode 2 at ratio 0.5. closeShutter closes it, sets mode 0, renders and pops this
 * fragment off the secondary fragment stack. The layer labels come from the last two entries of
 * the tile layer list and swap sides with the checkbox.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.application.MapzoneApplication;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.CheckedChangeListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;
import app.layer.render.Selectable;

import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

/**
 * 执行卷帘
 */
public class RollingShutterFragment extends BaseFragment {
    private View rootView;
    /**
     * Taken from the application in initViews and used by every shutter call in this fragment.
     */
    private MapControl mapControl;
    /**
     * Captured in onCreateTry. closeShutter casts it to FragmentActivity, so the host must be one.
     */
    private Context context;

    private SeekBar leftShutterSeekBar;
    private SeekBar rightShutterSeekBar;
    private TextView leftLayerNameView;
    private TextView rightLayerNameView;
    private CheckBox leftCheckBox;

    /**
     * Must run before the code in createView that uses mapControl, because it assigns that field.
     */
    private void initViews() {
        mapControl = MapzoneApplication.getInstance().getMapControl();

        leftShutterSeekBar = rootView.findViewById(R.id.rolling_shutter_left);
        rightShutterSeekBar = rootView.findViewById(R.id.rolling_shutter_right);

        leftLayerNameView = rootView.findViewById(R.id.left_tilelayer_name);
        rightLayerNameView = rootView.findViewById(R.id.right_tilelayer_name);

        rightShutterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The ratio is inverted: progress 30 gives 0.7, and progress 50 gives 0.5. Mode is
                // set before ratio, then a render is submitted.
                double v = (double) (100 - progress) / 100;
                mapControl.getGeoMap().getRollingShutter().setMode(2);
                mapControl.getGeoMap().getRollingShutter().setRatio(v);
                mapControl.getGeoMap().submitRender();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        leftShutterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                new ImmediateTask(getActivity()) {
                    @Override
                    public void performTask(Context context) throws Exception {
                        // The ratio is direct here: progress 30 gives 0.3. The update is wrapped
                        // in an ImmediateTask bound to the activity.
                        double v = (double) (progress) / 100;
                        mapControl.getGeoMap().getRollingShutter().setMode(1);
                        mapControl.getGeoMap().getRollingShutter().setRatio(v);
                        mapControl.getGeoMap().submitRender();
                    }
                };
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        leftCheckBox = rootView.findViewById(R.id.checkBox_rolling_left);
        leftCheckBox.setOnCheckedChangeListener(new CheckedChangeListener() {
            @Override
            public void onCheckedChangedTry(CompoundButton buttonView, boolean isChecked) {
                // Checking the box shows the left bar and hides the right one, and unchecking does
                // the reverse. The bar that becomes visible is set to progress 50.
                if (isChecked) {
                    //默认卷帘在中间
                    leftShutterSeekBar.setVisibility(View.VISIBLE);
                    rightShutterSeekBar.setVisibility(View.GONE);
                    leftShutterSeekBar.setProgress(50);
                } else {
                    leftShutterSeekBar.setVisibility(View.GONE);
                    rightShutterSeekBar.setVisibility(View.VISIBLE);
                    rightShutterSeekBar.setProgress(50);
                }
                // Labels are refreshed together with each bar swap, so the names follow the active
                // side.
                updateLayerNames(isChecked);
            }
        });
        rootView.findViewById(R.id.rolling_shutter_close).setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View v) throws Exception {
                closeShutter();
            }
        });
        // Sets the first labels from the checkbox's initial state.
        updateLayerNames(leftCheckBox.isChecked());
    }

    /**
     * The map is closed, reset to mode 0 and rendered before the fragment is popped.
     */
    public void closeShutter() {
        mapControl.getGeoMap().closeRollingShutter();
        mapControl.getGeoMap().getRollingShutter().setMode(0);
        mapControl.getGeoMap().submitRender();
        BaseMainActivity.secondaryFragmentStack.popFragment((FragmentActivity) context);
    }

    /**
     * Relabels from the current checkbox state. It does not touch the shutter's mode or ratio.
     */
    public void refreshShutterState() {
        updateLayerNames(leftCheckBox.isChecked());
    }

    @Override
    public void onCreateTry(Bundle savedInstanceState) {
        super.onCreateTry(savedInstanceState);
        context = getContext();
        setActionInfo2("执行卷帘");
        MzLog.logDebug("RollingShutterFragment，执行卷帘");
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.item_rolling_shutter, container, false);
        initViews();
        // The initial state is mode 2 at ratio 0.5, which is what the right bar gives at progress
        // 50.
        mapControl.getGeoMap().getRollingShutter().setMode(2);
        mapControl.getGeoMap().getRollingShutter().setRatio(0.5);
        mapControl.getGeoMap().submitRender();
        return rootView;
    }

    /**
     * The top name is the last tile layer in the list, and the bottom name is the one before it.
     * With one layer, the bottom name is empty, and with no layers both names are empty. When the
     * box is checked, the top layer is labelled on the left.
     */
    private void updateLayerNames(boolean isLeftChecked) {
        String topLayer = "";
        String bottomLayer = "";
        List<Selectable> tileLayers = mapControl.getTileLayerManager().getAllLayers();

        if (tileLayers.size() > 0) {
            topLayer = tileLayers.get(tileLayers.size() - 1).getLabel();
        }
        if (tileLayers.size() > 1) {
            bottomLayer = tileLayers.get(tileLayers.size() - 2).getLabel();
        }
        if (isLeftChecked) {
            rightLayerNameView.setText(bottomLayer);
            leftLayerNameView.setText(topLayer);
        } else {
            rightLayerNameView.setText(topLayer);
            leftLayerNameView.setText(bottomLayer);
        }
    }
}
