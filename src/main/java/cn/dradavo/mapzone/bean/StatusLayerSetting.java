/*
 * Drives four shortcut icons that switch show, select, edit and label state for a whole list of
 * layers at once. A click reads the aggregate flag from the SavedState list, inverts it and passes
 * it to setAllStatus. setAllStatus writes the new value into each SavedState that is not locked or
 * being sketched, and onto the matching FeatureLayer. It then redraws the icons, requests a map
 * render, refreshes the adapter and warns about skipped layers. Icon images come from
 * initViewStatus, which must run again whenever the list is replaced, as setData does.
 */
package cn.dradavo.mapzone.bean;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.ShortcutLayerAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.container.MainPageStateBiz;
import cn.dradavo.mapzone.wiget.SavedState;

import com.calvira.dradavo.listener.ViewClickListener;

import app.layer.render.FeatureLayer;
import app.map.geo.render.GeoMapView;

import java.util.ArrayList;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

//快捷图层设置
public class StatusLayerSetting {
    public static final int REFRESH_TYPE_VISIBLE = 1;
    public static final int REFRESH_TYPE_SELECT = 2;
    public static final int REFRESH_TYPE_EDITABLE = 3;
    public static final int REFRESH_TYPE_LABEL = 4;

    /**
     * Markers for which kind of skip setAllStatus met, assigned the same values in every
     * constructor.
     */
    private final int LAYER_LOCKED;
    private final int LAYER_EDITTING;
    private final int LAYER_NORMAL;

    private ImageView imLayerShowSet;
    private ImageView imLayerSelectSet;
    private ImageView imLayerEditSet;
	private ImageView imLayerLablelingSet;
	private ArrayList<SavedState> statusLayerBeans = new ArrayList<SavedState>();
    
    private Context mContext;
	/**
	 * Must be non-null before any icon is clicked, because setAllStatus calls notifyDataSetChanged
	 * on it.
	 */
	private BaseAdapter shortcutLayerAdapter;
	private boolean hasEditSetting = true;

    /**
     * initShortcutLayerTitle already runs initViewStatus, so the list must be assigned first.
     * mContext is read only later in setAllStatus, so setting it last is enough.
     */
    public StatusLayerSetting(View parent, ArrayList<SavedState> layersStatus, BaseAdapter shortcutLayerAdapter) {

        LAYER_LOCKED = 0;
        LAYER_EDITTING = 1;
        LAYER_NORMAL = -1;
        this.statusLayerBeans = layersStatus;
        this.shortcutLayerAdapter = shortcutLayerAdapter;
        initShortcutLayerTitle(parent);
        mContext = parent.getContext();
    }
    
	public StatusLayerSetting(View parent, ArrayList<SavedState> layersStatus, BaseAdapter shortcutLayerAdapter,
			boolean hasEditSetting) {
		LAYER_LOCKED = 0;
		LAYER_EDITTING = 1;
		LAYER_NORMAL = -1;
		this.hasEditSetting = hasEditSetting;
		this.statusLayerBeans = layersStatus;
		this.shortcutLayerAdapter = shortcutLayerAdapter;
		initShortcutLayerTitle(parent);
		mContext = parent.getContext();
	}
    
    /**
     * Leaves the list empty and the adapter null, so setData and setShortcutLayerAdapter must be
     * called before a click. With an empty list, all four icons show their off image.
     */
    public StatusLayerSetting(View view, boolean hasEditSetting) {
        LAYER_LOCKED = 0;
        LAYER_EDITTING = 1;
        LAYER_NORMAL = -1;
        this.hasEditSetting = hasEditSetting;
        initShortcutLayerTitle(view);
        mContext = view.getContext();
    }

    //快捷图层控制
    private void initShortcutLayerTitle(View view) {
    	
    	// Each click inverts the aggregate. With two layers of which one is shown, isVisible() is
    	// true, so the click hides both.
    	ViewClickListener clickListener = new ViewClickListener() {
			
			@Override
			public void onClick_try(View v) throws Exception {
				final int vid = v.getId();
                if (vid == R.id.layer_show_shortcut_layer_setting) {//显示隐藏控制
                	setVisible(!isVisible());

                } else if (vid == R.id.layer_select_shortcut_layer_setting) { //可选不可选
                	setSelect(!isSelect());

                } else if (vid == R.id.layer_edit_shortcut_layer_setting) {//可编辑不可编辑
                	setEditable(!isEditable());
                } else if (vid == R.id.layer_labelling_shortcut_layer_setting) {//标注
                	setLabelling(!isLabelVisible());
				}
			}
		};
    	
    	imLayerSelectSet = (ImageView) view.findViewById(R.id.layer_select_shortcut_layer_setting);
        imLayerSelectSet.setOnClickListener(clickListener);

        imLayerShowSet = (ImageView) view.findViewById(R.id.layer_show_shortcut_layer_setting);
        imLayerShowSet.setOnClickListener(clickListener);

        imLayerEditSet = (ImageView) view.findViewById(R.id.layer_edit_shortcut_layer_setting);
        // Without edit setting, the edit icon gets no listener and is hidden. initViewStatus only
        // hides icons or swaps images and never makes one visible again, so an icon hidden here or
        // by configuration stays hidden.
        if (hasEditSetting) {
            imLayerEditSet.setOnClickListener(clickListener);
        } else {
            imLayerEditSet.setVisibility(View.GONE);
        }
        imLayerLablelingSet = (ImageView) view.findViewById(R.id.layer_labelling_shortcut_layer_setting);
        imLayerLablelingSet.setOnClickListener(clickListener);
        
        initViewStatus();

    }

    public void initViewStatus()
    {

	    	// A configuration switch hides an icon outright. Otherwise the image shows whether at
	    	// least one layer has that flag on.
	    	if (!APPConfiguration.ShortCutLayer.layerIsVisible) {   //显示控制显隐
	            imLayerShowSet.setVisibility(View.INVISIBLE);
	    	} else  if (isVisible()) {
                imLayerShowSet.setImageResource(R.drawable.ic_layer_visible_select);
            } else {
                imLayerShowSet.setImageResource(R.drawable.ic_layer_visible);
            }
            
            if (!APPConfiguration.ShortCutLayer.layerIsSelected) {    //可选控制显隐
            	imLayerSelectSet.setVisibility(View.INVISIBLE);
	    	} else  if (isSelect()) {
                imLayerSelectSet.setImageResource(R.drawable.ic_layer_selectables);
            } else {
                imLayerSelectSet.setImageResource(R.drawable.ic_layer_selectable);
            }

            if (!APPConfiguration.ShortCutLayer.layerIsEdit) { //可编辑控制显隐
            	imLayerEditSet.setVisibility(View.GONE);
	    	} else  if (isEditable()) {
                imLayerEditSet.setImageResource(R.drawable.ic_layer_editables);
            } else {
                imLayerEditSet.setImageResource(R.drawable.ic_layer_editable);
            }
            
            if (!APPConfiguration.ShortCutLayer.layerIsDimension) { //标注控制显隐
            	imLayerLablelingSet.setVisibility(View.INVISIBLE);
	    	} else  if (isLabelVisible()) {
	    		imLayerLablelingSet.setImageResource(R.drawable.ic_label_visibles);
            } else {
            	imLayerLablelingSet.setImageResource(R.drawable.ic_label_visible);
            }
    }
    
    /**
     * Replaces the list and shows its flags on the icons.
     */
    public void setData(ArrayList<SavedState> layersStatus) {
    	this.statusLayerBeans = layersStatus;
    	initViewStatus();
    }
    
    /**
     * On a SavedState, checked means the layer is shown, visible means selectable,
     * enabled means editable, and selectable means the label is shown. Each check returns true if
     * any layer in the list has its flag on, and false for an empty list.
     */
    private boolean isVisible() {
        for (SavedState layerBean: statusLayerBeans) {
            if (layerBean.isChecked()) {
                return true;
            }
        }
        return false;
    }
    
    private boolean isSelect() {
        for (SavedState layerBean: statusLayerBeans) {
            if (layerBean.isVisible()) {
                return true;
            }
        }
        return false;
    }
    
    private boolean isEditable() {
        for (SavedState layerBean: statusLayerBeans) {
            if (layerBean.isEnabled()) {
                return true;
            }
        }
        return false;
    }
    
    private boolean isLabelVisible() {
        for (SavedState layerBean: statusLayerBeans) {
            if (layerBean.isSelectable()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * type selects which flag is written. Any value other than the four REFRESH_TYPE constants
     * writes no flag but still refreshes icons, map and adapter, and can still warn.
     */
    private void setAllStatus(final int type, boolean allStatus) {
    	
    	MapControl mapControl = MapzoneApplication.getInstance().getMapControl();

        //在采集状态下去设置快捷图层状态，应该弹出提示
    	GeoMapView geoMap = mapControl.getGeoMap();
        // The sketch check applies only when a layer name is present. The name is upper-cased so
        // the comparison below ignores case.
        boolean collectRoadLineEditOpened = MainPageStateBiz.getInstance().isSketching();
        String CollectLineLayerName = MainPageStateBiz.getInstance().getLayerName();
        if (CollectLineLayerName != null) {
            CollectLineLayerName = CollectLineLayerName.toUpperCase();
        } else {
            collectRoadLineEditOpened = false;
        }

        // The last skipped layer decides the warning. A locked layer followed by a sketched one
        // leaves LAYER_EDITTING, and the reverse order leaves LAYER_LOCKED.
        int hasLayerLock = LAYER_NORMAL;//没有图层锁定
        // 只对集合中的图层状态进行存储，然后视情况更新到地图上
        for (SavedState layerBean : statusLayerBeans) {
        	if (layerBean.isLocked()) {
        		hasLayerLock = LAYER_LOCKED;
                continue;
            }
        	// Each unlocked name is expected to find a data layer by its label, and the result is
        	// used directly below.
        	FeatureLayer featureLayer = geoMap.findDataLayerByLabel(layerBean.getName());
        	
        	if (collectRoadLineEditOpened && CollectLineLayerName.equals(featureLayer.getLabel2().toUpperCase())) {
        		hasLayerLock = LAYER_EDITTING;
        		continue;
        	}
        	switch (type) {
                 case REFRESH_TYPE_VISIBLE:
                    // The SavedState is written first and the map layer then reads its value back,
                    // so the two agree.
                    layerBean.setChecked(allStatus);
                    featureLayer.setVisible(layerBean.isChecked());
                     break;
                 case REFRESH_TYPE_SELECT:
                     layerBean.setVisible(allStatus);
                     featureLayer.setSelectable(layerBean.isVisible());
                     break;
                 case REFRESH_TYPE_EDITABLE:
                     layerBean.setEnabled(allStatus);
                     featureLayer.setEditable(layerBean.isEnabled());
                     break;
                 case REFRESH_TYPE_LABEL:
                	 layerBean.setSelectable(allStatus);
					featureLayer.setLabelVisible(layerBean.isSelectable());
                     break;
             }
        	
        }
        // Icons are redrawn from the updated list, so after a mixed list is switched on they show
        // the on image.
        initViewStatus();
        mapControl.getGeoMap().submitRender();
			
        shortcutLayerAdapter.notifyDataSetChanged();//装载集合的适配器进行更新
        // Only a ShortcutLayerAdapter is also marked through setModified; any other BaseAdapter is
        // just notified.
        if (shortcutLayerAdapter instanceof ShortcutLayerAdapter) {
            ((ShortcutLayerAdapter) shortcutLayerAdapter).setModified();
        }
        // The warning appears only if at least one layer was skipped, and every other layer was
        // still changed.
        if (hasLayerLock != LAYER_NORMAL) {
            Toast.makeText(mContext, "有部分图层" + (hasLayerLock == LAYER_EDITTING?"正在采编中":"被锁定") + "，无法进行编辑", Toast.LENGTH_LONG).show();
        }
    }

    
    public void setVisible(boolean visible) {
        setAllStatus(REFRESH_TYPE_VISIBLE, visible);
    }
    
    public void setSelect(boolean selected) {
        setAllStatus(REFRESH_TYPE_SELECT, selected);
    }

    public void setEditable(boolean editable) {
        setAllStatus(REFRESH_TYPE_EDITABLE, editable);
    }
    
    /**
     * Switches label visibility through REFRESH_TYPE_LABEL.
     */
    public void setLabelling(boolean editable) {
        setAllStatus(REFRESH_TYPE_LABEL, editable);
    }

    public void setShortcutLayerAdapter(BaseAdapter shortcutLayerAdapter) {
        this.shortcutLayerAdapter = shortcutLayerAdapter;
    }

}
