/*
 * Lets the user set the parameters of the map's buffer overlay and redraws the map after each
 * change. The constructor finds the BufferOverlay already on the map, or creates and adds one, so
 * every instance drives the same overlay. createView inflates the panel, and bindViews then looks
 * up the controls, attaches listeners, applies the configuration switches in updateVisibility and
 * pushes the current choices with applyBufferSettings. The mode field chooses between the
 * end-style and area controls (mode 0) and the side controls (any other value), and it must be set
 * before the view is created for the controls to match it.
 */
package cn.dradavo.mapzone.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.container.MainPageStateBiz;

import app.layer.render.Selectable;
import app.map.overlay.BufferOverlay;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ViewClickListener;


import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class BufferAreaFragment extends BaseFragment {

    private RadioGroup directionGroup;
    private View directionLayout;
    private EditText sizeEdit;
    private EditText areaEdit;
    private RadioButton sizeButton;
    private RadioButton areaButton;
    private RadioGroup typeGroup;
    private View typeLayout;
    private View areaLayout;
    private View sizeLayout;
    private RadioButton squareButton;
    private RadioButton roundButton;
    private RadioButton allDirectionButton;
    private RadioButton rightButton;
    private RadioButton leftButton;

    /**
     * Overlay shared with the map; every listener writes a distance, side mode or end cap style
     * into it and then reloads the map.
     */
    private BufferOverlay bufferTool;
    /**
     * Taken from the application when the fragment is constructed, so the application's map
     * control must already exist at that point.
     */
    private MapControl mapControl = MapzoneApplication.getInstance().getMapControl();
    /**
     * 0 shows the end-style and area controls; any other value shows the side controls instead.
     * setMode also passes it to the overlay as its geometry type.
     */
    private int mode = 0;

    /**
     * Hides the panel through the page state and clears the sketch points collected for the
     * buffer.
     */
    ViewClickListener closeListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            MainPageStateBiz.getInstance().hideBufferFragment();
            MainPageStateBiz.getInstance().getSketchConfig().clearPoints();
        }
    };

    public BufferAreaFragment() {
        //初始化buffer 控件
        if (bufferTool == null) {
            // If several BufferOverlays are present, the loop keeps the last one found.
            for (Selectable selectable : mapControl.getGeoMap().getOverlays()) {
                if (selectable instanceof BufferOverlay) {
                    bufferTool = (BufferOverlay) selectable;
                }
            }
            // A new overlay is added only when none was found, which keeps a single buffer overlay
            // on the map across instances.
            if (bufferTool == null) {
                bufferTool = new BufferOverlay(mapControl);
                mapControl.getGeoMap().addOverlay(bufferTool);
            }
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.buffer_area_fragment_layout, container, false);

        // While the panel's text fields have the keyboard, the window pans instead of resizing;
        // onDestroyTry switches back to ADJUST_NOTHING.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        int direction = getActivity().getResources().getConfiguration().orientation;
        if (direction == Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The width is converted to density-independent pixels. For example, 1600 px at
            // density 2.0 is 800 dp, which is above 500, so the panel gets the fixed
            // main_navigation_input_w width instead of its layout width.
            if ((dm.widthPixels / dm.density) > 500) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (getActivity().getResources().getDimension(R.dimen.main_navigation_input_w)), LinearLayout.LayoutParams.WRAP_CONTENT);
                relativeLayout.setLayoutParams(params);
            }

        }
        bindViews(relativeLayout);
        // Redraws so the map reflects the settings that bindViews pushed into the overlay.
        mapControl.reloadGeoMap();
        return relativeLayout;
    }

    public BufferOverlay getBufferTool() {
        return bufferTool;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Sets both the field that updateVisibility reads and the overlay's geometry type.
     * updateVisibility runs only while the view is bound, so a later call changes the overlay but
     * not which controls are shown.
     */
    public void setMode(int mode) {
        this.mode = mode;
        bufferTool.setGeometryType(mode);
    }

    @Override
    public void onDestroyTry() throws Exception {
        // Restores the soft input mode changed in createView and redraws the map once the panel is
        // going away.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        mapControl.reloadGeoMap();
        super.onDestroyTry();
    }

    /**
     * Copies the current radio and text state into the overlay in one pass, using the same rules
     * as the individual listeners. The side buttons map to side modes 0, 1 and 2, square to end
     * cap 3 and round to 1. Text that does not parse, including an empty field, sets the distance
     * to 0.
     */
    private void applyBufferSettings() {
        if (allDirectionButton.isChecked()) {
            bufferTool.setSideMode(0);
        } else if (rightButton.isChecked()) {
            bufferTool.setSideMode(1);
        } else if (leftButton.isChecked()) {
            bufferTool.setSideMode(2);
        }
        if (squareButton.isChecked()) {
            bufferTool.setEndCapStyle(3);
        } else if (roundButton.isChecked()) {
            bufferTool.setEndCapStyle(1);
        }
        if (sizeButton.isChecked()) {
            try {
                bufferTool.setBufferDistance(Double.parseDouble(sizeEdit.getText().toString()));
            } catch (Exception ex) {
                bufferTool.setBufferDistance(0);
            }
        } else if (areaButton.isChecked()) {
            try {
                double d = Double.parseDouble(areaEdit.getText().toString());
                if (squareButton.isChecked()) {
                    // A square of side 2r has area 4r², so r = √area / 2. For example, area 100
                    // gives side 10 and distance 5.
                    bufferTool.setBufferDistance(Math.sqrt(d) / 2);
                } else {
                    // A circle of radius r has area πr², so r = √(area / π). For example, area
                    // 314.16 gives a distance of about 10.
                    bufferTool.setBufferDistance(Math.sqrt(d / Math.PI));
                }
            } catch (Exception ex) {
                bufferTool.setBufferDistance(0);

            }
        }
        // This last call takes the end cap style from the sketch configuration, so it replaces the
        // value chosen from the square and round buttons above.
        bufferTool.setEndCapStyle(MainPageStateBiz.getInstance().getSketchConfig().getEndCapStyle());
    }

    private void bindViews(RelativeLayout relativeLayout) {
        sizeEdit = (EditText) relativeLayout.findViewById(R.id.edit_buffer_size_edittext);
        areaEdit = (EditText) relativeLayout.findViewById(R.id.edit_buffer_area_edittext);
        typeLayout = relativeLayout.findViewById(R.id.edit_buffer_type_layout);
        areaLayout = relativeLayout.findViewById(R.id.edit_buffer_area_layout);
        sizeLayout = relativeLayout.findViewById(R.id.edit_buffer_size_layout);
        squareButton = (RadioButton) relativeLayout.findViewById(R.id.buffer_type_square);
        roundButton = (RadioButton) relativeLayout.findViewById(R.id.buffer_type_round);
        sizeButton = (RadioButton) relativeLayout.findViewById(R.id.edit_buffer_size_button);
        areaButton = (RadioButton) relativeLayout.findViewById(R.id.edit_buffer_area_button);
        typeGroup = (RadioGroup) relativeLayout.findViewById(R.id.buffer_type_group);
        directionLayout = relativeLayout.findViewById(R.id.edit_buffer_direction_layout);
        directionGroup = (RadioGroup) relativeLayout.findViewById(R.id.edit_buffer_direction);
        allDirectionButton = (RadioButton) relativeLayout.findViewById(R.id.edit_buffer_direction_all);
        rightButton = (RadioButton) relativeLayout.findViewById(R.id.edit_buffer_direction_right);
        leftButton = (RadioButton) relativeLayout.findViewById(R.id.edit_buffer_direction_left);
        ImageButton closeButton = (ImageButton) relativeLayout.findViewById(R.id.editpop_close);
        closeButton.setOnClickListener(closeListener);


        // Reacts only when a button becomes checked. Checking either the size or the area button
        // unchecks the other here, and the distance is recomputed from the field that belongs to
        // the checked button. Unchecking the other button fires this listener again with isChecked
        // false, which does nothing.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (buttonView.getId() == sizeButton.getId()) {
                        areaButton.setChecked(false);
                        try {
                            bufferTool.setBufferDistance(Double.parseDouble(sizeEdit.getText().toString()));
                        } catch (Exception ex) {
                            bufferTool.setBufferDistance(0);
                        }
                    } else if (buttonView.getId() == areaButton.getId()) {
                        sizeButton.setChecked(false);
                        try {
                            double d = Double.parseDouble(areaEdit.getText().toString());
                            if (squareButton.isChecked()) {
                                bufferTool.setBufferDistance(Math.sqrt(d) / 2);
                            } else {
                                bufferTool.setBufferDistance(Math.sqrt(d / Math.PI));
                            }
                        } catch (Exception ex) {
                            bufferTool.setBufferDistance(0);
                        }
                    }
                    // The map is redrawn only when a button became checked.
                    mapControl.reloadGeoMap();
                }
            }
        };
        sizeButton.setOnCheckedChangeListener(listener);
        areaButton.setOnCheckedChangeListener(listener);
        // Maps the checked end-style button to end cap 3 (square) or 1 (round) and redraws; the
        // stored distance is left as it is.
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == squareButton.getId()) {
                    bufferTool.setEndCapStyle(3);
                } else if (checkedId == roundButton.getId()) {
                    bufferTool.setEndCapStyle(1);
                }
                mapControl.reloadGeoMap();
            }
        });

        // Maps the checked side button to side mode 0 (all), 1 (right) or 2 (left); an id that
        // matches none leaves the mode unchanged but still redraws.
        directionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == allDirectionButton.getId()) {
                    bufferTool.setSideMode(0);
                } else if (checkedId == rightButton.getId()) {
                    bufferTool.setSideMode(1);
                } else if (checkedId == leftButton.getId()) {
                    bufferTool.setSideMode(2);
                }
                mapControl.reloadGeoMap();
            }
        });

        // Both fields use the phone keypad input type, and any text that Double.parseDouble
        // rejects yields distance 0 in the watchers.
        areaEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        areaEdit.addTextChangedListener(areaWatcher);
        sizeEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        sizeEdit.addTextChangedListener(sizeWatcher);
        // The listeners are attached before this call, so the setChecked calls made by
        // updateVisibility already update the overlay and redraw. applyBufferSettings then writes
        // the final combined state.
        updateVisibility();
        applyBufferSettings();
    }

    /**
     * Applies the size field as the distance on every edit, but only while the size button is
     * checked; edits made at other times take effect when the button is checked.
     */
    private TextWatcher sizeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (sizeButton.isChecked()) {
                try {
                    bufferTool.setBufferDistance(Double.parseDouble(s.toString()));
                } catch (Exception ex) {
                    bufferTool.setBufferDistance(0);
                }
                mapControl.reloadGeoMap();
            }
        }
    };
    /**
     * Converts each edit of the area field into a distance with the same square and round
     * formulas, but only while the area button is checked.
     */
    private TextWatcher areaWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (areaButton.isChecked()) {
                try {
                    double d = Double.parseDouble(s.toString());
                    if (squareButton.isChecked()) {
                        bufferTool.setBufferDistance(Math.sqrt(d) / 2);
                    } else {
                        bufferTool.setBufferDistance(Math.sqrt(d / Math.PI));
                    }
                } catch (Exception ex) {
                    bufferTool.setBufferDistance(0);
                }
                mapControl.reloadGeoMap();
            }
        }
    };

    /**
     * Hides each option that APPConfiguration.BufferArea disables and checks its alternative
     * instead. When several switches are off, the later checks win.
     */
    private void updateVisibility() {
        // 设置默认选中项和禁用
        if (mode == 0) {
            typeLayout.setVisibility(View.VISIBLE);
            areaLayout.setVisibility(View.VISIBLE);
            directionLayout.setVisibility(View.GONE);
            boolean isBufferRound = APPConfiguration.BufferArea.isBufferRound;
            if (!isBufferRound) {
                roundButton.setVisibility(View.GONE);
                squareButton.setChecked(true);
            }
            boolean isBufferSquare = APPConfiguration.BufferArea.isBufferSquare;
            if (!isBufferSquare) {
                squareButton.setVisibility(View.GONE);
                roundButton.setChecked(true);
            }

            // With both end styles disabled, the row disappears but round is left checked, so the
            // overlay still gets a defined end cap style.
            if(!isBufferSquare &&!isBufferRound){
                typeLayout.setVisibility(View.GONE);
                roundButton.setChecked(true);
            }


            boolean isBufferArea = APPConfiguration.BufferArea.isBufferArea;
            if (!isBufferArea) {
                areaLayout.setVisibility(View.GONE);
                sizeButton.setChecked(true);
            }

            // If both size and area are disabled, size is checked first and area afterwards, so
            // area ends up checked.
            boolean isBufferSize = APPConfiguration.BufferArea.isBufferSize;
            if (!isBufferSize) {
                sizeLayout.setVisibility(View.GONE);
                areaButton.setChecked(true);
            }
        } else {
            typeLayout.setVisibility(View.GONE);
            areaLayout.setVisibility(View.GONE);
            directionLayout.setVisibility(View.VISIBLE);
            boolean isALL = APPConfiguration.BufferArea.isBufferALL;
            if (!isALL) {
                allDirectionButton.setVisibility(View.GONE);
                rightButton.setChecked(true);
            }

            boolean isBufferRight = APPConfiguration.BufferArea.isBufferRight;
            if (!isBufferRight) {
                rightButton.setVisibility(View.GONE);
                leftButton.setChecked(true);
            }

            // When left is disabled, the side choice falls back to right if all sides is also
            // disabled, and otherwise to all sides. Example: with all off, right on and left off,
            // all is hidden and right checked, then left is hidden and right is checked again.
            boolean isLeft = APPConfiguration.BufferArea.isBufferLeft;
            if (!isLeft) {
                leftButton.setVisibility(View.GONE);
                if (!isALL) {
                    rightButton.setChecked(true);
                } else {
                    allDirectionButton.setChecked(true);
                }
            }

            // With every side disabled, the row is hidden and all sides is checked.
            if(!isALL &&!isBufferRight && !isLeft){
                directionLayout.setVisibility(View.GONE);
                allDirectionButton.setChecked(true);
            }
        }
    }

}
