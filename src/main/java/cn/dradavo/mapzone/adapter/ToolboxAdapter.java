/*
 * Backs a grid of shortcut tool buttons in a ShortcutLayerPopup and runs the tool each button
 * names. The button list comes from an ExtraOptions object. Its init builds the list from the
 * bottom-menu names configured in APPConfiguration, finding each icon through the index-aligned
 * toolNames and toolIcons lists, and then appends any configured extra options. A click reads the
 * button's current text and passes it to doOption, which runs inside an ImmediateTask. There the
 * handleOption hook goes first, then a switch on the label runs the built-in tools, and unknown
 * labels go to the configured extra options. Some tools change their own button's text or selected
 * state, and bindButton re-derives both from settings when rows are redrawn.
 */
package cn.dradavo.mapzone.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.ShortcutToolBoxBean;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.config.ExtraOptions;
import cn.dradavo.mapzone.fragment.LayerManagerFragment;
import cn.dradavo.mapzone.helper2.MapToolHelper;
import cn.dradavo.mapzone.view.ShortcutLayerPopup;
import cn.dradavo.mapzone.view.StateCheckable;
import cn.dradavo.mapzone.wiget.TextIconFilterColorButton;
import cn.dradavo.mapzone.wiget.ToolItem;

import app.mapzone.document.MapDocumentManager;

import com.draderio.layer.config.DataManager;
import com.draderio.screen.DisplayUtil;
import com.calvira.dradavo.error.ImmediateTask;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class ToolboxAdapter extends BaseAdapter {
    protected List<ToolItem> items;

    protected Context context;
    /**
     * The popup that shows this grid; several tools dismiss it or ask it to open another screen.
     */
    private ShortcutLayerPopup host;

    /**
     * 尺寸常量
     */
    private int textSize;
    /**
     * Row height in pixels, or MATCH_PARENT when there is no Activity to measure the toolbar from.
     */
    private int itemHeight;


    private LayoutInflater inflater;


    /**
     * Optional. When it is set and canProceed returns true, the image download tool leaves the
     * popup open.
     */
    private StateCheckable toolListener;

    private ViewClickListener buttonClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            TextView clickedButton = (TextView) v;
            // The label itself selects the action, so renaming a button changes which case of
            // doOption runs.
            String option = clickedButton.getText().toString();

            extraOptions.doOption(context, option, v);
        }
    };

    private ExtraOptions extraOptions = new ExtraOptions() {
        @Override
        public void doOption(Context context, final String option, final View view) {

            new ImmediateTask(context) {

                @Override
                public void performTask(Context cxt) throws Exception {

                    setActionInfo("执行" + option);
                    // A subclass that returns true from handleOption replaces the built-in
                    // behaviour for that label.
                    if (handleOption(view, option)) {
                        return;
                    }


                    switch (option) {
                        case "影像下载":
                            // The popup is dismissed only when no tool listener can proceed and
                            // MapToolHelper allows the download.
                            if (toolListener != null && toolListener.canProceed()) {

                            } else if (MapToolHelper.canDownloadImage(ToolboxAdapter.this.context)) {
                                host.dismiss();

                            }
                            break;

                        case "地图配准":
                            MapToolHelper.checkVectorCoordinateSystem(ToolboxAdapter.this.context);
                            host.dismiss();

                            break;
                        case "工程属性":
                            host.openMapProperty();
                            break;
                        case "一键透明":

                            // Toggling needs an open project database; otherwise the user is told
                            // that no project is open.
                            if (DataManager.getInstance().hasDbPath()) {


                                ((TextIconFilterColorButton) view).setSelectState(MapToolHelper.toggleGnssSetting(ToolboxAdapter.this.context));

                            } else {
                                DialogUtils.getInstance().showSingleButtonDialog(cxt, cxt.getResources().getString(R.string.app_name), "当前没有打开工程");
                            }


                            break;

                        case "数据备份":

                            MapToolHelper.backupData((Activity) ToolboxAdapter.this.context);

                            break;

                        // The GNSS button swaps its label between this case and the next, so each
                        // click runs the opposite action. The label changes only when the start or
                        // stop call reports success.
                        case "GNSS修正":
                            if (MapToolHelper.startGnssAutoFix(ToolboxAdapter.this.context)) {
                                TextView btn = (TextView) view;
                                btn.setText("清除修正");
                            }

                            break;

                        case "清除修正":
                            if (MapToolHelper.stopGnssAutoFix(ToolboxAdapter.this.context)) {
                                TextView btn = (TextView) view;
                                btn.setText("GNSS修正");
                            }

                            break;

                            case "保存文档":

                            // Saving is refused while the layer manager lists no layers.
                            int size = LayerManagerFragment.getLayerItems().size();
                            if (size!=0){
                                MapDocumentManager.getInstance(ToolboxAdapter.this.context).saveCurrentMap(MapzoneApplication.getInstance().getMapControl());
                                Toast.makeText(ToolboxAdapter.this.context, "地图状态已经保存到地图文档", Toast.LENGTH_LONG).show();
                            }else{
                                Toast.makeText(ToolboxAdapter.this.context, "没有加载地图", Toast.LENGTH_SHORT).show();
                            }

                            break;

                        case "创建图层":
                            MapToolHelper.setCoordinateSystemFromLayer(ToolboxAdapter.this.context);
                            break;
                        case "高级管理":
                            host.openLayerManager();
                            break;


                        default:
                            // Labels without a built-in case go to the configured extra options,
                            // if there are any; otherwise the click does nothing.
                            if (APPConfiguration.ShortCutLayer.shortcutLayerExtraOptions != null) {
                                APPConfiguration.ShortCutLayer.shortcutLayerExtraOptions.doOption(cxt, option, view);
                            }


                            break;
                    }


                }
            };
        }

        @Override
        public void init() {
            // Must run first, so that the name and icon lists exist before they are looked up.
            initTools();
            int bottomMenuSize = 0;

            if (APPConfiguration.ShortCutLayer.bottomMenus != null) {
                bottomMenuSize = APPConfiguration.ShortCutLayer.bottomMenus.size();
            }
            for (int k = 0; k < bottomMenuSize; k++) {
                String str = APPConfiguration.ShortCutLayer.bottomMenus.get(k);
                // For the GNSS tool, the initial label reflects whether correction is already
                // active, while the icon is still found under the name "GNSS修正".
                if (str.equals("GNSS修正")) {

                    String title = "GNSS修正";
                    if (MapToolHelper.isGnssCorrectionActive()) {
                        title = "清除修正";
                    }

                    // indexOf returns -1 for a configured name that is not one of the tools in
                    // initTools, and toolIcons.get(-1) then throws. bottomMenus may only name
                    // those tools.
                    addExtraOption(new ShortcutToolBoxBean(toolIcons.get(toolNames.indexOf(str)), title, 0));

                } else {
                    addExtraOption(new ShortcutToolBoxBean(toolIcons.get(toolNames.indexOf(str)), str, 0));
                }


            }

            // Configured extra options are appended after the bottom-menu tools.
            if (APPConfiguration.ShortCutLayer.shortcutLayerExtraOptions != null) {
                addExtraOptions(APPConfiguration.ShortCutLayer.shortcutLayerExtraOptions.getExtraOptions());

            }

        }


    };


    public ToolboxAdapter(Context context, ShortcutLayerPopup host) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        int textColor = this.context.getResources().getColor(R.color.text_color_gray);
        this.host = host;
        textSize = this.context.getResources().getDimensionPixelSize(R.dimen.text_size_small);

        // Field initializers run before this constructor body, so extraOptions already exists
        // here.
        this.items = extraOptions.getExtraOptions();

        if (context instanceof Activity) {

            // For example, a 56-pixel toolbar gives 1.2 × 56 = 67.2, which is truncated to 67
            // pixels.
            itemHeight = (int) (1.2 * DisplayUtil.getToolbarHeight((Activity) context));
        } else {

            itemHeight = FrameLayout.LayoutParams.MATCH_PARENT;
        }
    }




    /*
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // A null list reads as empty.
        return null == items ? 0 : items.size();
    }

    /*
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public ToolItem getItem(int position) {
        return null == items ? null : items.get(position);
    }

    /*
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TextIconFilterColorButton button;
        if (convertView == null) {
            // Inflated without a parent, so the layout params are set explicitly below to give the
            // row full width and a fixed height.
            button = (TextIconFilterColorButton) inflater.inflate(R.layout.shorcut_secondaryfunction_item, null);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            button.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
        } else {
            button = (TextIconFilterColorButton) convertView;
        }

        ToolItem item = this.getItem(position);
        bindButton(button, item);

        // Set on every bind; the same listener instance serves every button.
        button.setOnClickListener(buttonClickListener);
        return button;
    }

    public void setToolListener(StateCheckable toolListener) {
        this.toolListener = toolListener;
    }

    protected void bindButton(TextIconFilterColorButton button, ToolItem item) {

        // Mode stays 0 for items that are not ShortcutToolBoxBean.
        int mode = 0;
        if (item instanceof ShortcutToolBoxBean) {
            mode = ((ShortcutToolBoxBean) item).getMode();
        }

        button.setIconAndText(true, mode, item.getImg(), item.getName());

        // The transparency button takes its selected state from the stored map setting, so a
        // recycled view never shows a stale state.
        if (item.getName().equals("一键透明")) {

            button.setSelectState(MapSettings.getInstanceNoContext().isMapTransparent());
        }

        if (item.getName().equals("GNSS修正")) {

            // The label, and therefore the action the next click runs, follows the live correction
            // state.
            button.setText(MapToolHelper.isGnssCorrectionActive() ? "清除修正" : "GNSS修正");

        }
    }

    /**
     * Hook for subclasses. The default handles nothing, so every label falls through to the
     * switch.
     */
    protected boolean handleOption(View view, String option) {
        return false;
    }


    /**
     * toolNames and toolIcons are parallel lists: the icon for a name sits at the same index, so
     * both lists must keep the same order and length. For example, "保存文档" is at index 4 and gets
     * the fifth icon.
     */
    private ArrayList<String> toolNames;
    private ArrayList<Integer> toolIcons;

    /**
     * Rebuilds both lists from scratch each time init runs.
     */
    protected void initTools() {
        toolNames = new ArrayList<>();
        toolNames.add("一键透明");
        toolNames.add("GNSS修正");
        toolNames.add("影像下载");
        toolNames.add("地图配准");
        toolNames.add("保存文档");
        toolNames.add("高级管理");
        toolNames.add("工程属性");

        toolIcons = new ArrayList<>();
        toolIcons.add(R.drawable.ic_shortcut_transparent_pressed);
        toolIcons.add(R.drawable.ic_shortcut_autofix_pressed);
        toolIcons.add(R.drawable.ic_shortcut_downloadmap_pressed);
        toolIcons.add(R.drawable.ic_parameter_pressed);
        toolIcons.add(R.drawable.ic_layer_property_pressed);
        toolIcons.add(R.drawable.ic_advanced_setting_pressed);
        toolIcons.add(R.drawable.ic_layer_property_pressed);

    }


}
