/*
 * Lets the user type a coordinate in one of three forms (degrees-minutes-seconds, decimal degrees,
 * or planar X/Y) and then locate, flash or drop a point at it on the shared map. The integer
 * coordType picks the visible input panel, the parsing rules in buildCoordinate, and the history
 * file used by loadHistory, saveHistory and deleteHistory, so each tab tap in clickListener sets
 * it before any of those run. buildCoordinate validates the text, stores the raw fields through
 * MapSettings so restoreSavedCoords can refill them later, and returns a PointGeometry in a
 * spatial reference taken from the map's vector view or its current tile layer. The map actions
 * push that point into the GeoMap and request a render, and a delayed Handler message changes the
 * locate marker's state one second later.
 */
package cn.dradavo.mzldtmodule.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.adapter.CoordinateHistoryAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ShortcutToolBoxBean;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.view.CoordinateTopView;
import cn.dradavo.mapzone.wiget.TextIconButton;
import cn.dradavo.mzldtmodule.R;

import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import app.dataset.geometry.PointGeometry;
import app.geo.projection.SpatialReference;
import app.geo.projection.UtmZone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.greenrobot.eventbus.EventBus;

public class CoordinateLocationFragment extends BaseFragment {
    private LinearLayout dfmLayout;
    private LinearLayout dLayout;
    private LinearLayout surfaceLayout;
    private EditText dfmJdInput;
    private EditText dfmJfInput;
    private EditText dfmJmInput;
    private EditText dfmWdInput;
    private EditText dfmWfInput;
    private EditText dfmWmInput;
    private EditText dJInput;
    private EditText dWInput;
    private EditText surfaceXInput;
    private EditText surfaceYInput;
    /**
     * Pixel height of the bar_line dimension; the underline under the selected tab is drawn three
     * times this tall.
     */
    private int lineHeight;
    private TextView dfmTab;
    private TextView dTab;
    private TextView surfaceTab;
    private MapControl mapControl;
    /**
     * Active coordinate form: 1 is degrees-minutes-seconds, 2 is decimal degrees, 3 is planar. It
     * starts at 1, which matches the DMS tab underline drawn in restoreSavedCoords.
     */
    private int coordType = 1;
    /**
     * If set, it is invoked with a null view when the fragment is destroyed.
     */
    private View.OnClickListener pendingListener;

    private View rootView;
    private LinearLayout historyLayout;
    private GridView historyGrid;
    private View historyView;
    private CoordinateHistoryAdapter historyAdapter;
    /**
     * Entries of the current history file split on ':' and cut down to the newest ten by
     * loadHistory; positions match the items of the grid adapter.
     */
    private String[] historyItems = null;
    /**
     * Scratch array used only while cutting historyItems down to ten entries.
     */
    private String[] recentItems = null;
    private Context context;
    /**
     * Set by loadHistory: true when the history file for coordType exists and is at least 5 bytes
     * long.
     */
    private boolean hasHistory = false;
    /**
     * lastFlickerTime and lastClickTime hold the times of the last clicks taken in flickerState 1
     * and 0 respectively; each click is compared with the other timestamp to ignore taps closer
     * than 1500 ms.
     */
    private long lastFlickerTime;
    private long lastClickTime;
    /**
     * Alternates between 0 and 1 on each accepted locate or flash click; the value only decides
     * which timestamp is written and which is compared.
     */
    private int flickerState;

    /**
     * Looks up the tabs, panels, inputs and buttons once, and wires each input's companion cancel
     * view to empty that field and give it focus, so one value can be retyped without touching the
     * others. Tabs, tool buttons and the close button all share clickListener, which dispatches on
     * the view id.
     */
    private View initView(View rootView) {
        View container = rootView.findViewById(R.id.frameLayout);
        dfmTab = rootView.findViewById(R.id.coordinate_location_dfm);
        dTab = rootView.findViewById(R.id.coordinate_location_d);
        surfaceTab = rootView.findViewById(R.id.coordinate_location_surface);
        dfmTab.setOnClickListener(clickListener);
        dTab.setOnClickListener(clickListener);
        surfaceTab.setOnClickListener(clickListener);

        dfmLayout = rootView.findViewById(R.id.ll_coordinate_loacation_dfm);
        dLayout = rootView.findViewById(R.id.ll_coordinate_loacation_d);
        surfaceLayout = rootView.findViewById(R.id.ll_coordinate_loacation_surface);

        dfmJdInput = rootView.findViewById(R.id.et_coordinate_loacation_dfm_jd);
        View dfmJdInput_cancel = rootView.findViewById(R.id.et_coordinate_loacation_dfm_jd_cancel);
        // Clearing a field leaves the value saved in MapSettings alone; that value is only
        // overwritten when buildCoordinate next accepts the input.
        dfmJdInput_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dfmJdInput.setText("");
                dfmJdInput.requestFocus();

            }
        });
        dfmJfInput = rootView.findViewById(R.id.et_coordinate_loacation_dfm_jf);
        View dfmJfInput_cancel = rootView.findViewById(R.id.et_coordinate_loacation_dfm_jf_cancel);
        dfmJfInput_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dfmJfInput.setText("");
                dfmJfInput.requestFocus();

            }
        });

        dfmJmInput = rootView.findViewById(R.id.et_coordinate_loacation_dfm_jm);
        View dfmJmInput_cancel = rootView.findViewById(R.id.et_coordinate_loacation_dfm_jm_cancel);
        dfmJmInput_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dfmJmInput.setText("");
                dfmJmInput.requestFocus();

            }
        });

        dfmWdInput = rootView.findViewById(R.id.et_coordinate_loacation_dfm_wd);
        View dfmWdInput_cancel = rootView.findViewById(R.id.et_coordinate_loacation_dfm_wd_cancel);
        dfmWdInput_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dfmWdInput.setText("");
                dfmWdInput.requestFocus();

            }
        });

        dfmWfInput = rootView.findViewById(R.id.et_coordinate_loacation_dfm_wf);
        View dfmWfInput_cancel = rootView.findViewById(R.id.et_coordinate_loacation_dfm_wf_cancel);
        dfmWfInput_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dfmWfInput.setText("");
                dfmWfInput.requestFocus();

            }
        });

        dfmWmInput = rootView.findViewById(R.id.et_coordinate_loacation_dfm_wm);
        View dfmWmInput_cancel = rootView.findViewById(R.id.et_coordinate_loacation_dfm_wm_cancel);
        dfmWmInput_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dfmWmInput.setText("");
                dfmWmInput.requestFocus();

            }
        });

        dJInput = rootView.findViewById(R.id.et_coordinate_loacation_d_j);
        View dJInput_cancel = rootView.findViewById(R.id.et_coordinate_loacation_d_j_cancel);
        dJInput_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dJInput.setText("");
                dJInput.requestFocus();

            }
        });
        dWInput = rootView.findViewById(R.id.et_coordinate_loacation_d_w);
        View dWInput_cancel = rootView.findViewById(R.id.et_coordinate_loacation_d_w_cancel);
        dWInput_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dWInput.setText("");
                dWInput.requestFocus();

            }
        });
        surfaceXInput = rootView.findViewById(R.id.et_coordinate_loacation_surface_x);
        View surfaceXInput_cancel = rootView.findViewById(R.id.et_coordinate_loacation_surface_x_cancel);
        surfaceXInput_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                surfaceXInput.setText("");
                surfaceXInput.requestFocus();

            }
        });
        surfaceYInput = rootView.findViewById(R.id.et_coordinate_loacation_surface_y);
        View surfaceYInput_cancel = rootView.findViewById(R.id.et_coordinate_loacation_surface_y_cancel);
        surfaceYInput_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                surfaceYInput.setText("");
                surfaceYInput.requestFocus();

            }
        });

        // The close button goes through clickListener to exitEditing.
        ImageButton closeButton = rootView.findViewById(R.id.coordinatelocationpopup_closepop);
        closeButton.setOnClickListener(clickListener);

        historyLayout = rootView.findViewById(R.id.coordinate_location_history_ll);
        historyView = rootView.findViewById(R.id.coordinate_location_history_view);
        historyGrid = rootView.findViewById(R.id.coordinate_location_history_gv);
        // These six buttons get their icons and labels in initToolBox, which sets the same shared
        // listener again.
        TextIconButton bt_cll = rootView.findViewById(R.id.bt_location_cll);
        TextIconButton bt_flickers_cll = rootView.findViewById(R.id.bt_flickers_cll);
        TextIconButton bt_addpoint_cll = rootView.findViewById(R.id.bt_addpoint_cll);
        TextIconButton bt_deletepoint_cll = rootView.findViewById(R.id.bt_deletepoint_cll);
        TextIconButton bt_history_cll = rootView.findViewById(R.id.bt_history_cll);
        TextIconButton bt_clear_history_cll = rootView.findViewById(R.id.bt_clear_history_cll);
        
        bt_cll.setOnClickListener(clickListener);
        bt_flickers_cll.setOnClickListener(clickListener);
        bt_addpoint_cll.setOnClickListener(clickListener);
        bt_deletepoint_cll.setOnClickListener(clickListener);
        bt_history_cll.setOnClickListener(clickListener);
        bt_clear_history_cll.setOnClickListener(clickListener);

        return rootView;
    }

    @Override
    public void onCreateTry(Bundle savedInstanceState) {
        super.onCreateTry(savedInstanceState);
        // The context is cached here because restoreSavedCoords, initToolBox, the adapter and the
        // toasts read this field.
        context = getContext();
    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: initView must bind the fields before restoreSavedCoords writes saved text
        // into them, and initToolBox needs rootView to be stored already.
        View rootView = inflater.inflate(R.layout.coordinate_location_fragment_layout_new, container, false);
        this.rootView = rootView;
        initView(rootView);
        MzLog.logDebug("CoordinateLocationFragment，执行坐标定位");
        restoreSavedCoords();
        initToolBox();
        return rootView;
    }

    /**
     * Fetches the shared MapControl used by every map action, draws the initial tab underline, and
     * refills each panel from the comma-joined strings that buildCoordinate last saved.
     */
    private void restoreSavedCoords() {
        mapControl = MapzoneApplication.getInstance().getMapControl();

        Context context = this.context;
        lineHeight = (int) context.getResources().getDimension(R.dimen.bar_line);
        // The tab has not been laid out yet, so getWidth would return 0; measure(0, 0) with
        // unspecified specs gives a measured width for sizing the underline.
        dfmTab.measure(0, 0);
        dfmTab.setCompoundDrawables(null, null, null, createIndicatorDrawable(dfmTab.getMeasuredWidth()));

        // These three keys are the ones buildCoordinate writes after it accepts an input.
        String result = MapSettings.getInstanceNoContext().getStoredString("COORDINATELOCATIONDFM");
        // A stored string is applied only if it splits into exactly the expected count, six for
        // DMS and two for the other forms. Java's split drops trailing empty pieces, so
        // "116,23,,39,54," yields five and is ignored.
        String[] dfm = result.split(",");
        if (dfm != null && dfm.length == 6) {
            dfmJdInput.setText(dfm[0]);
            dfmJfInput.setText(dfm[1]);
            dfmJmInput.setText(dfm[2]);
            dfmWdInput.setText(dfm[3]);
            dfmWfInput.setText(dfm[4]);
            dfmWmInput.setText(dfm[5]);
        }

        result = MapSettings.getInstanceNoContext().getStoredString("COORDINATELOCATIOND");
        String[] d = result.split(",");
        if (d != null && d.length == 2) {
            dJInput.setText(d[0]);
            dWInput.setText(d[1]);
        }

        result = MapSettings.getInstanceNoContext().getStoredString("COORDINATELOCATIONSURFACE");
        String[] surface = result.split(",");
        if (surface != null && surface.length == 2) {
            surfaceXInput.setText(surface[0]);
            surfaceYInput.setText(surface[1]);
        }
    }

    /**
     * Resets the three history fields, picks the file for coordType, and reads it whole into
     * memory through a 1024-byte buffer. Entries in the file are separated by ':', as saveHistory
     * writes them; the result keeps only the last ten entries, oldest first.
     */
    private void loadHistory() {
        historyItems = null;
        recentItems = null;
        hasHistory = false;
        String filePath = null;
        String tag = "";

        if (coordType == 1) {
            filePath = MapSettings.getInstanceNoContext().getHistoryDir() + "/" + "dufenmiao.txt";
            tag = "经纬度坐标(度分秒)";
        } else if (coordType == 2) {
            filePath = MapSettings.getInstanceNoContext().getHistoryDir() + "/" + "du.txt";
            tag = "经纬度坐标(度)";
        } else if (coordType == 3) {
            filePath = MapSettings.getInstanceNoContext().getHistoryDir() + "/" + "surface.txt";
            tag = "平面坐标";
        }
        File file = new File(filePath);
        // A missing file or one under 5 bytes counts as no history: the user is told so and
        // hasHistory stays false, which callers use to keep the list closed or hide it.
        if (!file.exists() || file.length() < 5) {

            DialogUtils.getInstance().showMessageWithTitle(getActivity(), getActivity().getResources().getString(R.string.app_name), tag + "没有历史记录");

            hasHistory = false;
            return;
        }

        hasHistory = true;
        StringBuffer sb = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            byte[] b = new byte[1024];
            sb = new StringBuffer();
            int len = -1;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            while ((len = fis.read(b)) != -1) {

                bytes.write(b, 0, len);
            }
            // Decoded with the platform default charset, the same one saveHistory uses when it
            // writes with getBytes.
            sb.append(new String(bytes.toByteArray()));
            fis.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null != sb) {
            // Text without a colon is a single entry, so the whole text becomes a one-element
            // array.
            if (sb.toString().contains(":")) {
                historyItems = sb.toString().split("[:]");

            } else {
                if (!sb.toString().equals("")) {
                    historyItems = new String[]{sb.toString()};
                }

            }
        }

        // Keeps only the newest ten entries: with 13 entries the loop copies indices 3 through 12
        // into recentItems[0..9].
        if (historyItems.length > 10) {
            recentItems = new String[10];
            int valueIndex = 0;
            for (int i = (historyItems.length - 10); i < historyItems.length; i++) {
                recentItems[valueIndex] = historyItems[i];
                valueIndex = valueIndex + 1;
            }
            historyItems = recentItems;
        }
    }

    /**
     * Builds a new adapter over historyItems and installs a tap handler that writes the chosen
     * entry back into the inputs of the current form, so a locate can be run again from history.
     */
    private void showHistoryList() {

        historyAdapter = new CoordinateHistoryAdapter(context,
                historyItems, coordType);
        historyGrid.setAdapter(historyAdapter);
        historyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Planar entries are "x,y"; both numbers are reformatted with two decimals and at
                // least two integer digits, so 5.5 shows as "05.50".
                if (coordType == 3) {
                    Double XX = Double.parseDouble(historyItems[position].split("[,]")[0]);
                    Double YY = Double.parseDouble(historyItems[position].split("[,]")[1]);
                    DecimalFormat decimalFormat = new DecimalFormat("00.00");
                    surfaceXInput.setText(decimalFormat.format((double) XX));
                    surfaceYInput.setText(decimalFormat.format((double) YY));

                } else if (coordType == 2) {
                    // Decimal-degree entries are reformatted to six decimals, so 116.4 becomes
                    // "116.400000".
                    Double JJ = Double.parseDouble(historyItems[position].split("[,]")[0]);
                    Double WW = Double.parseDouble(historyItems[position].split("[,]")[1]);
                    DecimalFormat decimalFormat = new DecimalFormat("00.000000");
                    dJInput.setText(decimalFormat.format((double) JJ));
                    dWInput.setText(decimalFormat.format((double) WW));
                } else if (coordType == 1) {
                    // DMS entries are parsed as "D°M′S″,D°M′S″". For "116°23′45″", the text before
                    // ° gives 116, the text between ° and ′ gives 23, and the text between ′ and ″
                    // gives 45.
                    String jingdu = historyItems[position].split("[,]")[0];
                    String weidu = historyItems[position].split("[,]")[1];
                    dfmJdInput.setText(jingdu.split("[°]")[0]);
                    dfmJfInput.setText(jingdu.split("[′]")[0].split("[°]")[1]);
                    dfmJmInput.setText(jingdu.split("[′]")[1].split("[″]")[0]);
                    dfmWdInput.setText(weidu.split("[°]")[0]);
                    dfmWfInput.setText(weidu.split("[′]")[0].split("[°]")[1]);
                    dfmWmInput.setText(weidu.split("[′]")[1].split("[″]")[0]);
                }
            }


        });


    }

    /**
     * Called after a tab switch so an open history list shows the new form's entries; a closed
     * list stays closed and its file is not read. If the new form has no history, the list and its
     * companion view are hidden.
     */
    private void refreshHistory() {
        if (historyLayout.getVisibility() == View.VISIBLE) {
            loadHistory();
            if (hasHistory) {

                // Reuses the adapter that showHistoryList created when the list was opened.
                historyAdapter.setData(historyItems, coordType);
                historyAdapter.notifyDataSetChanged();
            } else {
                historyLayout.setVisibility(View.GONE);
                historyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gives the six tool buttons their icons and labels. The bean list and shortcutIds are walked
     * together by index, so an entry added to one must go at the same position in the other.
     */
    private void initToolBox() {

        ArrayList<ShortcutToolBoxBean> shortcutToolBoxBeanList = new ArrayList<>();

        shortcutToolBoxBeanList.add(new ShortcutToolBoxBean(R.drawable.ic_my_location_normal, "定位", 0));

        shortcutToolBoxBeanList.add(new ShortcutToolBoxBean(R.drawable.ic_my_ficker_normal, "闪烁", 0));

        shortcutToolBoxBeanList.add(new ShortcutToolBoxBean(R.drawable.ic_my_addpoint_normal, "添加点", 0));

        shortcutToolBoxBeanList.add(new ShortcutToolBoxBean(R.drawable.ic_my_clear_normal, "清除", 0));

        shortcutToolBoxBeanList.add(new ShortcutToolBoxBean(R.drawable.ic_field_normal, "历史", 0));

        shortcutToolBoxBeanList.add(new ShortcutToolBoxBean(R.drawable.ic_my_clear_normal, "清除历史", 0));

        int[] shortcutIds = new int[]{
                R.id.bt_location_cll,
                R.id.bt_flickers_cll,
                R.id.bt_addpoint_cll,
                R.id.bt_deletepoint_cll,
                R.id.bt_history_cll,
                R.id.bt_clear_history_cll};

        Context context = this.context;
        int textNormalColor = context.getResources().getColor(R.color.text_normal);
        int index = 0;
        for (ShortcutToolBoxBean item : shortcutToolBoxBeanList
        ) {
            TextIconButton btn = rootView.findViewById(shortcutIds[index]);
            btn.setIconSize(16, 16);
            btn.setup(textNormalColor, item.getImg(), item.getMode(), item.getName());
            btn.setOnClickListener(clickListener);
            index++;
        }

    }

    /**
     * One listener serves the tabs, the tool buttons and the close button. The checks are separate
     * ifs, but each view id matches only one of them.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Each tab shows its panel, moves the underline, and sets coordType before
            // refreshHistory so the reload reads the new form's file.
            if (id == R.id.coordinate_location_dfm) {
                showPanel(dfmLayout);
                highlightTab(dfmTab);
                coordType = 1;
                refreshHistory();

            }
            if (id == R.id.coordinate_location_d) {
                showPanel(dLayout);
                highlightTab(dTab);
                coordType = 2;
                refreshHistory();
            }
            if (id == R.id.coordinate_location_surface) {
                showPanel(surfaceLayout);
                highlightTab(surfaceTab);
                coordType = 3;
                refreshHistory();
            }
            // Locate and flash use the same timing gate. In flickerState 0, a click at t=10000
            // stores lastClickTime, locates and sets the state to 1. A click at t=11000 stores
            // lastFlickerTime, sees 1000 < 1500 and returns with the state still 1. A click at
            // t=12000 sees 2000, locates and sets the state back to 0.
            if (id == R.id.bt_location_cll) {
                PointGeometry pointGeometry = null;
                if (flickerState == 0) {
                    lastClickTime = System.currentTimeMillis();
                    if (Math.abs(lastFlickerTime - lastClickTime) < 1500) {
                        return;
                    }
                    pointGeometry = buildCoordinate(coordType);
                    // Rejected input has already produced a toast inside buildCoordinate; the
                    // state is not flipped, so the next click takes the same branch.
                    if (pointGeometry == null) {
                        return;
                    }
                    startLocation(pointGeometry);
                    flickerState = 1;
                } else if (flickerState == 1) {
                    lastFlickerTime = System.currentTimeMillis();
                    if (Math.abs(lastFlickerTime - lastClickTime) < 1500) {
                        return;
                    }
                    pointGeometry = buildCoordinate(coordType);
                    if (pointGeometry == null) {
                        return;
                    }
                    startLocation(pointGeometry);
                    flickerState = 0;
                }
                // Only an accepted click that produced a point is written to the history file of
                // the current form.
                if (pointGeometry != null) {
                    saveHistory(pointGeometry);
                }
            }
            // Same timing gate as locate, but startFlicker does not move the map centre.
            if (id == R.id.bt_flickers_cll) {
                PointGeometry pointGeometry = null;
                if (flickerState == 0) {
                    lastClickTime = System.currentTimeMillis();
                    if (Math.abs(lastFlickerTime - lastClickTime) < 1500) {
                        return;
                    }
                    pointGeometry = buildCoordinate(coordType);
                    if (pointGeometry == null) {
                        return;
                    }
                    startFlicker(pointGeometry);
                    flickerState = 1;
                } else if (flickerState == 1) {
                    lastFlickerTime = System.currentTimeMillis();
                    if (Math.abs(lastFlickerTime - lastClickTime) < 1500) {
                        return;
                    }
                    pointGeometry = buildCoordinate(coordType);
                    if (pointGeometry == null) {
                        return;
                    }
                    startFlicker(pointGeometry);
                    flickerState = 0;
                }
                if (pointGeometry != null) {
                    saveHistory(pointGeometry);
                }
            }

            // Adding a point has no timing gate; each valid click centres the map, marks the point
            // and records it in history.
            if (id == R.id.bt_addpoint_cll) {
                PointGeometry pointGeometry = buildCoordinate(coordType);
                if (pointGeometry == null) {
                    return;
                }
                addPoint(pointGeometry);
                saveHistory(pointGeometry);
            }

            // Clearing the marker does not touch the history file or the inputs.
            if (id == R.id.bt_deletepoint_cll) {
                deletePoint();
            }
            // Toggles the history list. Opening it reloads the file first; if the file is missing
            // or too short, loadHistory has already shown a message and the list stays hidden.
            if (id == R.id.bt_history_cll) {
                if (historyLayout.getVisibility() == View.VISIBLE) {
                    historyLayout.setVisibility(View.GONE);
                    historyView.setVisibility(View.GONE);

                } else {
                    loadHistory();
                    if (hasHistory) {
                        showHistoryList();
                        historyLayout.setVisibility(View.VISIBLE);
                        historyView.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (id == R.id.bt_clear_history_cll) {
                deleteHistory();
            }
            if (id == R.id.coordinatelocationpopup_closepop) {
                exitEditing();
            }


        }
    };

    /**
     * Resolves the same history file as loadHistory for the current coordType. When the file holds
     * at least 5 bytes it asks for confirmation before deleting; otherwise it shows the same
     * no-history message.
     */
    private void deleteHistory() {
        String filePath = null;
        String tag = "";
        if (coordType == 1) {
            filePath = MapSettings.getInstanceNoContext().getHistoryDir() + "/" + "dufenmiao.txt";
            tag = "经纬度坐标(度分秒)";
        } else if (coordType == 2) {
            filePath = MapSettings.getInstanceNoContext().getHistoryDir() + "/" + "du.txt";
            tag = "经纬度坐标(度)";
        } else if (coordType == 3) {
            filePath = MapSettings.getInstanceNoContext().getHistoryDir() + "/" + "surface.txt";
            tag = "平面坐标";
        }
        File myfile = new File(filePath);
        if (myfile.exists() && myfile.length() >= 5) {
            DialogUtils.ClickHandler handler = new DialogUtils.ClickHandler() {
                @Override
                public void onClickListener_try(View which, Dialog dialog) {
                    // Cancel only closes the dialog; confirm deletes the file and hides an open
                    // list so it no longer shows the removed entries.
                    if (which.getId() == R.id.dialog_cancel) {
                        dialog.dismiss();
                    } else if (which.getId() == R.id.dialog_sure) {
                        myfile.delete();
                        dialog.dismiss();
                        if (historyLayout.getVisibility() == View.VISIBLE) {
                            historyLayout.setVisibility(View.GONE);
                        }

                    }

                }
            };

            DialogUtils.getInstance().showTwoButtonDialog(getActivity(), getActivity().getResources().getString(R.string.app_name), "确定要删除" + tag + "的历史记录吗", "取消", "确定", handler);

        } else {
            DialogUtils.getInstance().showMessageWithTitle(getActivity(), getActivity().getResources().getString(R.string.app_name), tag + "没有历史记录");
        }
    }

    /**
     * Leaves the map's editing mode, removes this fragment, and resets the main page state to 0.
     */
    private void exitEditing() {

        MapzoneApplication.getInstance().getMapControl().setInEditing(false);

        if (getFragmentManager() != null) {

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this);
            // commitAllowingStateLoss lets the removal go through even after the activity has
            // saved its state, where a plain commit would throw.
            transaction.commitAllowingStateLoss();
        }
        MainPageStateBiz.getInstance().setState(0);
    }

    /**
     * Removes the locate marker from the map and requests a redraw; the inputs and history are
     * left as they are.
     */
    private void deletePoint() {
        mapControl.getGeoMap().clearLocatePoint();
        mapControl.getGeoMap().submitRender();
    }

    /**
     * Receives the one-second delayed message posted by startLocation and startFlicker, switches
     * the locate marker to state 2 and redraws. The no-argument Handler is bound to the looper of
     * the thread that constructs the fragment, so the message is handled on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mapControl.getGeoMap().setLocateState(2);
            mapControl.getGeoMap().submitRender();
        }
    };

    /**
     * Hides all three panels and shows the one passed in; any layout other than the DMS or decimal
     * panel falls through to the planar panel.
     */
    private void showPanel(LinearLayout layout) {
        dfmLayout.setVisibility(View.GONE);
        dLayout.setVisibility(View.GONE);
        surfaceLayout.setVisibility(View.GONE);
        if (layout == dfmLayout) {
            dfmLayout.setVisibility(View.VISIBLE);
        } else if (layout == dLayout) {
            dLayout.setVisibility(View.VISIBLE);
        } else {
            surfaceLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the underline from all three tabs and draws it under the chosen one, sized from
     * dfmTab's current width.
     */
    private void highlightTab(TextView tab) {
        dfmTab.setCompoundDrawables(null, null, null, null);
        dTab.setCompoundDrawables(null, null, null, null);
        surfaceTab.setCompoundDrawables(null, null, null, null);

        if (tab == dfmTab) {
            dfmTab.setCompoundDrawables(null, null, null, createIndicatorDrawable(dfmTab.getWidth()));
        } else if (tab == dTab) {
            dTab.setCompoundDrawables(null, null, null, createIndicatorDrawable(dfmTab.getWidth()));
        } else {
            surfaceTab.setCompoundDrawables(null, null, null, createIndicatorDrawable(dfmTab.getWidth()));
        }
    }

    /**
     * setCompoundDrawables uses a drawable's bounds as given, so the bar needs explicit bounds:
     * width pixels wide and three bar_line heights tall, in a fixed blue.
     */
    private Drawable createIndicatorDrawable(int width) {
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#0F88EB"));
        colorDrawable.setBounds(0, 0, width, lineHeight * 3);
        return colorDrawable;
    }

    /**
     * Runs pendingListener if it is set, sets the window's soft-input mode to adjust-nothing, and
     * unregisters this fragment from the default EventBus.
     */
    @Override
    public void onDestroyTry() {
        if (pendingListener != null) {
            pendingListener.onClick(null);
        }
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        EventBus.getDefault().unregister(this);
    }

    /**
     * 使用地图控件的方法绘制点
     */

    private void addPoint(PointGeometry pointGeometry) {
        // Unlike startLocation, this sets locate state 3 and posts no delayed message, so the
        // marker keeps that state until it is cleared.
        mapControl.getGeoMap().setMapCenter(pointGeometry);
        mapControl.getGeoMap().setMapControl(mapControl);
        mapControl.getGeoMap().setLocateState(3);
        mapControl.getGeoMap().setLocatePoint(pointGeometry);
        mapControl.getGeoMap().submitRender();

    }

    /**
     * 闪烁绘制点
     */

    private void startFlicker(PointGeometry pointGeometry) {
        // Same steps as startLocation except that the map centre is left unchanged; the delayed
        // message switches the marker to state 2 after one second.
        mapControl.getGeoMap().setMapControl(mapControl);
        mapControl.getGeoMap().setLocateState(1);
        mapControl.getGeoMap().setLocatePoint(pointGeometry);
        mapControl.getGeoMap().submitRender();
        mHandler.sendEmptyMessageDelayed(0, 1000L);

    }

    /**
     * 定位
     */
    private void startLocation(PointGeometry pointGeometry) {
        // Centres the map on the point, sets locate state 1 and renders; mHandler sets state 2 one
        // second later.
        mapControl.getGeoMap().setMapCenter(pointGeometry);
        mapControl.getGeoMap().setMapControl(mapControl);
        mapControl.getGeoMap().setLocateState(1);
        mapControl.getGeoMap().setLocatePoint(pointGeometry);
        mapControl.getGeoMap().submitRender();
        mHandler.sendEmptyMessageDelayed(0, 1000L);

    }

    /**
     * Reads the inputs of the requested form, checks them, saves the raw text for
     * restoreSavedCoords, and returns the point in a spatial reference taken from the map. It
     * returns null, usually after a toast, when input is rejected. When the map has vector data
     * the GeoMap's view reference is used; otherwise the current tile layer's reference is used.
     */
    private PointGeometry buildCoordinate(int type) {
        SpatialReference r1 = null;
        SpatialReference r2;
        //当前地图是否有矢量图
        boolean isVector = com.draderio.layer.config.DataManager.getInstance().hasVectorData();
        // p stays null on each rejected path; r2 is used only by the planar form.
        PointGeometry p = null;
        if (type == 1) {
            String dfmJdInput_text = dfmJdInput.getText().toString().trim();
            String dfmJfInput_text = dfmJfInput.getText().toString().trim();
            String dfmJmInput_text = dfmJmInput.getText().toString().trim();
            String dfmWdInput_text = dfmWdInput.getText().toString().trim();
            String dfmWfInput_text = dfmWfInput.getText().toString().trim();
            String dfmWmInput_text = dfmWmInput.getText().toString().trim();

            // Empty fields and a lone "." are rejected before parsing; any other text is passed to
            // Double.parseDouble as it is.
            if (TextUtils.isEmpty(dfmJdInput_text) || dfmJdInput_text.equals(".") || TextUtils.isEmpty(dfmJfInput_text) || dfmJfInput_text.equals(".") ||
                    TextUtils.isEmpty(dfmJmInput_text) || dfmJmInput_text.equals(".") || TextUtils.isEmpty(dfmWdInput_text) || dfmWdInput_text.equals(".") ||
                    TextUtils.isEmpty(dfmWfInput_text) || dfmWfInput_text.equals(".") || TextUtils.isEmpty(dfmWmInput_text) || dfmWmInput_text.equals(".")) {

                Toast.makeText(context, "没有输入值或者输入格式正确", Toast.LENGTH_LONG).show();
                return null;
            }
            // Minutes and seconds are folded into decimal degrees: 116, 23 and 45 give 116 + 23/60
            // + 45/3600 ≈ 116.395833.
            Double jd = Double.parseDouble(dfmJdInput_text) + Double.parseDouble(dfmJfInput_text) / 60 + Double.parseDouble(dfmJmInput_text) / 3600;
            Double wd = Double.parseDouble(dfmWdInput_text) + Double.parseDouble(dfmWfInput_text) / 60 + Double.parseDouble(dfmWmInput_text) / 3600;
            // Only 0 to 180 for longitude and 0 to 90 for latitude are accepted, so negative
            // values are refused.
            if (jd < 0 || jd > 180 || wd < 0 || wd > 90) {
                Toast.makeText(context, "输入值范围不正确", Toast.LENGTH_LONG).show();
                return null;
            }

            // The text is stored after the range check, so only accepted input is restored next
            // time.
            String dfm = dfmJdInput_text + "," + dfmJfInput_text + "," + dfmJmInput_text + "," +
                    dfmWdInput_text + "," + dfmWfInput_text + "," + dfmWmInput_text;
            MapSettings.getInstanceNoContext().saveString("COORDINATELOCATIONDFM", dfm);
            if (isVector) {
                // A view reference named 北京地方坐标系 is replaced by the Beijing 54 reference; any
                // other view reference is converted to its geographic form before the degrees are
                // placed in it.
                if (mapControl.getGeoMap().getViewSpatialRef().getName().equals("北京地方坐标系")) {
                    r1 = SpatialReference.beijing54();
                } else {
                    r1 = mapControl.getGeoMap().getViewSpatialRef().toGeographic();
                }

                p = new PointGeometry(r1, jd, wd);
            } else {
                // Without vector data the tile layer's reference is used directly, with no
                // geographic conversion, and the typed degrees are placed in it.
                if (mapControl.getTileLayerManager().getCurrentLayer().getSpatialReference().getName().equals("北京地方坐标系")) {
                    r1 = SpatialReference.beijing54();
                    p = new PointGeometry(r1, jd, wd);
                } else {
                    r1 = mapControl.getTileLayerManager().getCurrentLayer().getSpatialReference();
                    p = new PointGeometry(r1, jd, wd);
                }

            }

        } else if (type == 2) {
            String dJInput_text = dJInput.getText().toString().trim();
            String dWInput_text = dWInput.getText().toString().trim();
            if (TextUtils.isEmpty(dJInput_text) || dJInput_text.equals(".") || TextUtils.isEmpty(dWInput_text) || dWInput_text.equals(".")) {
                Toast.makeText(context, "没有输入值或者输入格式正确", Toast.LENGTH_LONG).show();
                return null;
            }
            // Decimal degrees go through the same emptiness and range checks as the DMS form, then
            // the same choice of reference.
            Double jd = Double.parseDouble(dJInput_text);
            Double wd = Double.parseDouble(dWInput_text);
            if (jd < 0 || jd > 180 || wd < 0 || wd > 90) {
                Toast.makeText(context, "输入值范围不正确", Toast.LENGTH_LONG).show();
                return null;
            }
            MapSettings.getInstanceNoContext().saveString("COORDINATELOCATIOND", dJInput_text + "," + dWInput_text);

            if (isVector) {
                if (mapControl.getGeoMap().getViewSpatialRef().getName().equals("北京地方坐标系")) {
                    r1 = SpatialReference.beijing54();
                    p = new PointGeometry(r1,
                            Double.parseDouble(dJInput_text),
                            Double.parseDouble(dWInput_text));
                } else {
                    r1 = mapControl.getGeoMap().getViewSpatialRef().toGeographic();
                    p = new PointGeometry(r1,
                            Double.parseDouble(dJInput_text),
                            Double.parseDouble(dWInput_text));
                }

            } else {
                if (mapControl.getTileLayerManager().getCurrentLayer().getSpatialReference().getName().equals("北京地方坐标系")) {
                    r1 = SpatialReference.beijing54();
                    p = new PointGeometry(r1,
                            Double.parseDouble(dJInput_text),
                            Double.parseDouble(dWInput_text));

                } else {
                    r1 = mapControl.getTileLayerManager().getCurrentLayer().getSpatialReference();
                    p = new PointGeometry(r1,
                            Double.parseDouble(dJInput_text),
                            Double.parseDouble(dWInput_text));

                }
            }

        } else if (type == 3) {
            // The planar form starts from the map's own reference; if none is available, null is
            // returned without a message.
            if (isVector) {
                r1 = mapControl.getGeoMap().getViewSpatialRef();
            } else {
                r1 = mapControl.getTileLayerManager().getCurrentLayer().getSpatialReference();
            }
            if (r1 == null) {
                return null;
            }

            String surfaceXInput_text = surfaceXInput.getText().toString().trim();
            String surfaceYInput_text = surfaceYInput.getText().toString().trim();
            // A value without a decimal point gets ".0" appended, so "39512345" becomes
            // "39512345.0" and the integer-part length checks below see the whole number.
            if (!surfaceXInput_text.contains(".")) {
                surfaceXInput_text = surfaceXInput_text + ".0";
            }
            if (!surfaceYInput_text.contains(".")) {
                surfaceYInput_text = surfaceYInput_text + ".0";
            }
            if (TextUtils.isEmpty(surfaceXInput_text) || surfaceXInput_text.equals(".") || TextUtils.isEmpty(surfaceYInput_text) || surfaceYInput_text.equals(".")) {
                Toast.makeText(context, "没有输入值或者输入格式正确", Toast.LENGTH_LONG).show();
                return null;
            }

            // For references other than 北京地方坐标系, X needs an 8-digit integer part and Y a 6- or
            // 7-digit one, for example X 39512345.6 with Y 4425678.9.
            if (!r1.getName().equals("北京地方坐标系")) {
                if (surfaceXInput_text.split("[.]")[0].length() == 8 && (surfaceYInput_text.split("[.]")[0].length() == 6 || surfaceYInput_text.split("[.]")[0].length() == 7)) {

                    String surface = surfaceXInput_text + "," + surfaceYInput_text;
                    MapSettings.getInstanceNoContext().saveString("COORDINATELOCATIONSURFACE", surface);
                    Double x = Double.parseDouble(surfaceXInput_text);
                    Double y = Double.parseDouble(surfaceYInput_text);
                    // The first two digits of X are the zone number: 39 selects 3-degree zones,
                    // while a value under 24, such as 20, selects 6-degree zones.
                    int zoneType = Integer.parseInt(surfaceXInput_text.substring(0, 2));
                    UtmZone zone = UtmZone.ZoneType3;
                    if (zoneType < 24) {
                        zone = UtmZone.ZoneType6;
                    }
                    // The zone reference is chosen from the datum named in r1; a datum that
                    // convertCoordinate does not recognise yields null, and the point is dropped
                    // without a toast.
                    r2 = convertCoordinate(r1, zone, zoneType);
                    if (r2 == null) {
                        return null;
                    }
                    // The point keeps the typed X and Y in the zoned reference, not in r1.
                    p = new PointGeometry(r2, x, y);
                } else {
                    Toast.makeText(context, "输入值范围不正确", Toast.LENGTH_LONG).show();
                    return null;
                }


            } else {
                // For the local system X must have a 6- or 8-digit integer part. X with a 6-digit
                // integer part is a local coordinate, and X with an 8-digit part carries a zone
                // number.
                if (surfaceXInput_text.split("[.]")[0].length() == 8 || surfaceXInput_text.split("[.]")[0].length() == 6) {
                    String surface = surfaceXInput_text + "," + surfaceYInput_text;
                    MapSettings.getInstanceNoContext().saveString("COORDINATELOCATIONSURFACE", surface);
                    // Same zone selection as in the other branch; here only the 8-digit case uses
                    // it.
                    Double x = Double.parseDouble(surfaceXInput_text);
                    Double y = Double.parseDouble(surfaceYInput_text);
                    int zoneType = Integer.parseInt(surfaceXInput_text.substring(0, 2));
                    UtmZone zone = UtmZone.ZoneType3;
                    if (zoneType < 24) {
                        zone = UtmZone.ZoneType6;
                    }
                    // 按整数部分位数区分：6位为地方坐标，8位带带号
                    if (surfaceXInput_text.split("[.]")[0].length() == 6) {
                        // A 6-digit X is taken to be in the map's spatial reference already and is
                        // used unchanged.
                        r2 = mapControl.getGeoMap().getSpatialRef();
                        p = new PointGeometry(r2, x, y);
                    } else if (surfaceXInput_text.split("[.]")[0].length() == 8) {
                        // An 8-digit X is read in the Beijing 54 zone given by its first two
                        // digits. p is created at (0, 0) in r1 and handed to transformPoint
                        // together with pg; p, not pg, is what gets returned.
                        r2 = SpatialReference.beijing54Zone(zone, zoneType, true);
                        PointGeometry pg = new PointGeometry(r2, x, y);
                        p = new PointGeometry(r1, 0, 0);
                        SpatialReference.transformPoint(pg, p);
                    }

                } else {
                    Toast.makeText(context, "输入值范围不正确", Toast.LENGTH_LONG).show();
                    return null;
                }

            }

        }


        // p stays null for a type other than 1, 2 or 3.
        return p;
    }


    /**
     * Chooses the zoned reference by substring match on the datum's name, tested in this order:
     * WGS84, then 54, then 西安, then 国家2000. The first match wins, and no match returns null.
     */
    private SpatialReference convertCoordinate(SpatialReference ref, UtmZone type, int zoneType) {
        SpatialReference r2 = null;
        if (ref.getName().contains("WGS84")) {
            r2 = SpatialReference.wgs84Zone(type, zoneType, true);
        } else if (ref.getName().contains("54")) {
            r2 = SpatialReference.beijing54Zone(type, zoneType, true);
        } else if (ref.getName().contains("西安")) {
            r2 = SpatialReference.xian80Zone(type, zoneType, true);
        } else if (ref.getName().contains("国家2000")) {
            r2 = SpatialReference.cgcs2000Zone(type, zoneType, true);
        }
        return r2;
    }

    /**
     * Adds the point to the current form's history file unless that exact text is already present.
     * The first entry is written bare and later ones with a leading ':', giving "a:b:c", which
     * loadHistory splits on ':'.
     */
    private void saveHistory(PointGeometry pointGeometry) {
        String filePath = null;
        if (coordType == 1) {
            filePath = MapSettings.getInstanceNoContext().getHistoryDir() + "/" + "dufenmiao.txt";
        } else if (coordType == 2) {
            filePath = MapSettings.getInstanceNoContext().getHistoryDir() + "/" + "du.txt";
        } else if (coordType == 3) {
            filePath = MapSettings.getInstanceNoContext().getHistoryDir() + "/" + "surface.txt";
        }

        if (null != filePath) {
            File file = new File(filePath);

            try {
                if (file.exists()) {
                    FileInputStream fis = new FileInputStream(file);
                    byte[] b = new byte[1024];
                    StringBuffer sb = new StringBuffer();

                    int len = -1;
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                    while ((len = fis.read(b)) != -1) {
                        bytes.write(b, 0, len);
                    }
                    sb.append(new String(bytes.toByteArray()));

                    fis.close();
                    // DMS history stores the formatted X and Y of the point, which showHistoryList
                    // later parses by °, ′ and ″; the other forms store the raw doubles joined by
                    // a comma.
                    String a = "";
                    if (coordType == 1) {
                        a = CoordinateTopView.formatCoordinate(pointGeometry.getX() + "", 3) +
                                "," + CoordinateTopView.formatCoordinate(pointGeometry.getY() + "", 3);
                    } else {
                        a = pointGeometry.getX() + "," + pointGeometry.getY();
                    }

                    // The duplicate test is a substring search over the whole file, so an entry
                    // found inside a longer one also counts as present and is not added.
                    if (!sb.toString().contains(a)) {
                        sb.append(":" + a);
                        // The file is rewritten as the old text plus the new entry, not opened in
                        // append mode.
                        FileOutputStream fos = new FileOutputStream(file);
                        byte[] ss = sb.toString().getBytes();
                        fos.write(ss, 0, ss.length);
                        fos.close();
                    }

                } else {
                    // A new file receives the entry with no leading separator.
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    String a = "";
                    if (coordType == 1) {
                        a = CoordinateTopView.formatCoordinate(pointGeometry.getX() + "", 3) +
                                "," + CoordinateTopView.formatCoordinate(pointGeometry.getY() + "", 3);
                    } else {
                        a = pointGeometry.getX() + "," + pointGeometry.getY();
                    }
                    byte[] s = a.getBytes();
                    fos.write(s, 0, s.length);
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Returns a new fragment whatever value is passed; it starts on the DMS form with coordType 1
     * until a tab is tapped.
     */
    public static CoordinateLocationFragment create(int type) {
        return new CoordinateLocationFragment();
    }

}
