/*
 * Lists HitResult entries from the map in a full-width popup and keeps the tapped entry
 * highlighted as a selection on its FeatureLayer. showAttributePopup registers the popup as a
 * render listener and as the application payload before showing it, and each finished render then
 * reloads the list through findHitResults(0). A row tap moves the highlight and either fits the
 * map to the feature or renders again. A row's action button dismisses the popup and passes that
 * HitResult to OnLayerSelectedListener. Dismissal removes the render listener and clears the
 * highlight.
 */
package cn.dradavo.mapzone.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;

import com.draderio.screen.DisplayUtil;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;

import app.dataset.geometry.SpatialGeometry;
import app.layer.render.FeatureLayer;
import app.map.geo.render.RenderListener;
import app.layer.render.HitResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 带checkbox的popupwindow
 */
public class AttributePopupWindow extends PopupWindow implements PopupWindow.OnDismissListener, RenderListener {
	
	private Context context;
	private View anchorView;
	
	/**
	 * Replaced wholesale after every finished render, so a position only holds for the list shown
	 * at that moment.
	 */
	private List<HitResult> layers;
	
	private ItemAdapter adapter;
	
	private ListView listView;
	
	private int itemHeight;
	private int screenWidth;
	private int popupHeight;
	private int maxHeight;
	
	/**
	 * Together with previousLayer, tracks the feature highlighted now and the one highlighted
	 * before, so a new tap can clear the earlier layer's selection.
	 */
	private HitResult selectedLayer;
	private String selectedName;
	private int selectedPosition = -1;
	private HitResult previousLayer;
	
	private OnLayerSelectedListener selectionListener;
	
	ViewClickListener closeClickListener = new ViewClickListener() {
		
		@Override
		public void onClick_try(View v) throws Exception {
			unregisterAndDismiss();
		}
	};
	
	/**
	 * Rows are one toolbar height tall, and the popup height is (count + 1.5) rows capped at five.
	 * With a 112 px toolbar, two results give 392 px, and six give 840, capped to 560. The width
	 * is the full display width, and the context must be an Activity.
	 */
	public AttributePopupWindow(Context context, View anchorView, ArrayList<HitResult> layers) {
		super();
		this.context = context;
		this.anchorView = anchorView;
		
		int anchorHeight = anchorView.getHeight();
		int toolbarHeight = DisplayUtil.getToolbarHeight((Activity)context);
		itemHeight = toolbarHeight;
		
		float scale = context.getResources().getDisplayMetrics().density;
		this.layers = layers;
		Point size = new Point();
		((Activity)context).getWindowManager()
			.getDefaultDisplay().getSize(size);
		
		screenWidth = size.x;
		
		maxHeight = toolbarHeight * 5;
		popupHeight = Math.min((int)((layers.size() + 1.5) * toolbarHeight), maxHeight);
		// 寬度高度
		this.setWidth(screenWidth);
		this.setHeight(popupHeight);
		
		this.setFocusable(true);
		this.setOutsideTouchable(false);
		//popup锚点遮罩
		BitmapDrawable maskDrawable = new BitmapDrawable();
		
		this.setBackgroundDrawable(maskDrawable);
		// This second call replaces the BitmapDrawable, so the background ends up as a transparent
		// empty ColorDrawable.
		this.setBackgroundDrawable(new ColorDrawable());
		
		this.setContentView(this.createContentView());
		// 注册lis
		this.setOnDismissListener(this);
	}
	
	/**
	 * Stops onRenderEnd from reaching the adapter after the popup is gone, then clears the
	 * highlight.
	 */
	@Override
	public void onDismiss() {
		MapzoneApplication.getInstance().getGeoMap().removeRenderListener(this);
		
		refreshGeoMap();
	}
	
	/**
	 * Does nothing unless a row was tapped. Otherwise it clears the selection on that feature's
	 * layer and submits a render so the highlight disappears.
	 */
	private void refreshGeoMap() {
		if (selectedLayer != null) {
			FeatureLayer fl = (FeatureLayer) selectedLayer.getLayer();
			fl.clearSelection();
			MapzoneApplication.getInstance().getMapControl().getGeoMap().submitRender();
		}
	}
	
	/**
	 * Hands this popup to applyPayload, pairing with setPayload in showAttributePopup, before
	 * dismissing, which in turn runs onDismiss.
	 */
	private void unregisterAndDismiss() {
		MapzoneApplication.getInstance().applyPayload(this);
		
		dismiss();
	}
	
	private View createContentView() {
		View view = LayoutInflater.from(this.context).inflate(R.layout.editpop_layout, null);
		((TextView)view.findViewById(R.id.editpop_layout_title)).setText("属  性");
		((ImageButton)view.findViewById(R.id.editpop_close)).
			setOnClickListener(closeClickListener);
		
		this.listView = (ListView) view.findViewById(R.id.lv_custom_popup_merge);
		this.adapter = new ItemAdapter();
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickListener() {
			
			@Override
			public void onItemClickTry(AdapterView<?> parent, View v, int position, long id) {
				selectedLayer = layers.get(position);
				selectedName = selectedLayer.getId();

				if (previousLayer != null) {
					FeatureLayer fl = (FeatureLayer) previousLayer.getLayer();
					fl.clearSelection();
				}
				if (selectedPosition != position) {
					FeatureLayer fl = (FeatureLayer) selectedLayer.getLayer();
					fl.clearSelection();
					fl.addItem(selectedName);
					// When the layer's render items lack the feature, the map is fitted to its
					// geometry to bring it into view; otherwise a plain render shows the new
					// highlight.
					if (fl.getRenderItems().findFeature(selectedName) == null) {
						SpatialGeometry selectGeoemtry = (SpatialGeometry) selectedLayer.getDataRow().getValueObject();
						MapzoneApplication.getInstance().getMapControl().getGeoMap().fitToGeometry(selectGeoemtry);
					}else {
						MapzoneApplication.getInstance().getMapControl().getGeoMap().submitRender();
					}
					
					previousLayer = selectedLayer;
					adapter.notifyDataSetChanged();
				}
			}
		});
		
		return view;
	}
	
	/**
	 * The render listener is registered before showing, so renders caused by row taps refresh the
	 * list. The popup opens at the bottom right of the anchor's window with no offset.
	 */
	public void showAttributePopup() {
		MapzoneApplication.getInstance().getGeoMap().registerRenderListener(this);
		MapzoneApplication.getInstance().setPayload(this);
		//附加图层更新监听
		
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		this.showAtLocation(anchorView, Gravity.RIGHT | Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * After each render the list is replaced by the map's current hit results, so positions may
	 * shift between taps. Renders end on the map's render thread, so the list is changed on the UI
	 * thread.
	 */
	@Override
	public void onRenderEnd() {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 更新当前图层列表
				layers = MapzoneApplication.getInstance().getGeoMap().findHitResults(0);
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void onRenderStart() {
	}
	
	@Override
	public void onRenderCancel() {
		
	}
	
	/**
	 * Reads the outer layers field on every call, so swapping that field and calling
	 * notifyDataSetChanged is enough to refresh.
	 */
	class ItemAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		public ItemAdapter() {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return layers == null ? 0 : layers.size();
		}
		
		@Override
		public HitResult getItem(int position) {
			return layers.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.editpop_item_layout, parent, false);

				holder = new ViewHolder();
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.editpop_item_arrow);
				holder.actionButton = (Button)convertView.findViewById(R.id.editpop_item_select);
				// A focusable button inside a row would keep the ListView from getting row clicks,
				// so the button is made non-focusable.
				holder.actionButton.setFocusable(false);
				
				holder.actionButton.setOnClickListener(new ViewClickListener() {
					
					@Override
					public void onClick_try(View v) throws Exception {
						// The listener is created once per row view and reused when the view is
						// recycled. The position therefore comes from the tag refreshed on every
						// bind, not from the captured argument.
						unregisterAndDismiss();
						
						Integer pos = (Integer)v.getTag();
						
						HitResult hitResult = getItem(pos);
						if (selectionListener != null) {
							selectionListener.onLayerSelected(hitResult);
						}
					}
				});
				
				convertView.setTag(holder);
				AbsListView.LayoutParams params = (AbsListView.LayoutParams)convertView.getLayoutParams();
				params.height = itemHeight;
				convertView.setLayoutParams(params);
			} else {
				holder = (ViewHolder)convertView.getTag();
				
			}
			holder.actionButton.setTag(position);		
			
			HitResult item = getItem(position);
			holder.checkBox.setText(item.toString());
			// A row is checked when its id equals the selected feature's id; binding that row also
			// calls addItem with the id on its layer again.
			if (selectedLayer == null || item == null || !item.getId().equals(selectedLayer.getId())) {
				holder.checkBox.setChecked(false);
			} else {
				FeatureLayer fl = (FeatureLayer) item.getLayer();
				fl.addItem(item.getId());
				holder.checkBox.setChecked(true);
			}
			
			return convertView;
		}
		
		private class ViewHolder {
			private CheckBox checkBox;
			private Button actionButton;
		}
	}
	
	/**
	 * Called after the popup has been dismissed, with the HitResult of the row whose action button
	 * was pressed; nothing is called when no listener is set.
	 */
	public interface OnLayerSelectedListener {
		void onLayerSelected(HitResult hitResult);
	}
	
	public void setSelectionListener(OnLayerSelectedListener selectionListener) {
		this.selectionListener = selectionListener;
	}
}
