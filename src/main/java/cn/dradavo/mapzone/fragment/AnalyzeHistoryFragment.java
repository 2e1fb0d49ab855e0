/*
 * Shows the saved overlay-analysis history as a list where the user can open an entry, delete one
 * or clear them all. The history is one '#'-joined string kept in MapSettings under a key from
 * TemplateHistory; loadHistory splits it into historyItems, which HistoryAdapter renders and which
 * the click and delete listeners index by list position. Each entry is a layer name, '*', then
 * three ';'-separated parts: comma-separated field names, comma-separated group fields and a
 * statistics value. After every change the string is saved again, loadHistory reparses it and the
 * adapter is notified.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.bean.TemplateAnalyzeBean;
import cn.dradavo.mapzone.helper2.TemplateHistory;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;

public class AnalyzeHistoryFragment extends BaseFragment {

	private Activity activity;
	private View rootView;
	private ArrayList<String> fieldNames = new ArrayList<String>();

	/**
	 * Keeps the activity for inflating rows, showing dialogs and building the content fragment,
	 * and registers this fragment with the application through setPayload, which onDestroyTry
	 * pairs with applyPayload.
	 */
	public AnalyzeHistoryFragment(Activity activity) {
		this.activity = activity;
		MapzoneApplication.getInstance().setPayload(this);
	}
	/**
	 * Asks before wiping the whole history; any dialog button other than dialog_cancel saves an
	 * empty string, so the reload sets historyItems to null and getCount drops to 0.
	 */
	private void confirmClearAll()
	{
		DialogUtils.getInstance();
		DialogUtils.showMessageDialogWithSecondary(getContext(), "删除提醒", "确定要删除叠加分析所有的历史分析条件？",false, new DialogUtils.ClickHandler() { 
			@Override
			public void onClickListener_try(View v,Dialog dialog) {
				dialog.dismiss();
				if(v.getId() == cn.dradavo.mapzone.R.id.dialog_cancel){
					return;
				}
				else
				{
					// Uses the historyKey set by the loadHistory call in createView, so it runs
					// only after the view exists.
					MapSettings.getInstanceNoContext().saveString(historyKey, "");
					loadHistory();
					adapter.notifyDataSetChanged();
				}
				
			}
		});
	}
	private String historyKey;
	
	/**
	 * Re-reads historyKey from TemplateHistory on every call, so a save and reload in the same
	 * handler use the same key.
	 */
	private void loadHistory()
	{
		historyKey = TemplateHistory.getInstance().historyKey(); 
		fieldNames.clear();
		fieldNames.add("pk_uid");
		fieldNames.add("mzarea");
		fieldNames.add("mzlength");
		fieldNames.add("geometry");
		fieldNames.add("mzguid");
		fieldNames.add("extblob");
		
		// History entries are stored as one '#'-separated string
		String targetString = MapSettings.getInstanceNoContext().getStringOrDefault(historyKey, "");
		if(!TextUtils.isEmpty(targetString))
		{ 
			// For example "A*f;g;s#B*f;g;s" gives two items; a trailing '#' adds no item, but
			// "A##B" gives a blank middle item that getView leaves as an empty row.
			historyItems = targetString.split("#");
		}
		else
		{ 
			// Null rather than an empty array marks an empty history, and getCount checks for it.
			historyItems = null;
		}
	}
	
	private String [] historyItems;
	
	private HistoryAdapter adapter;
	
	private void initViews() {   
		ListView listview = rootView.findViewById(R.id.analyze_history_fragment_lv);
		View clearHistory = rootView.findViewById(R.id.analyze_history_fragment_clear);
		adapter = new HistoryAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override 
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) { 
				// The position indexes historyItems directly, because the adapter count is that
				// array's length.
				String historyItem = historyItems[position];
				TemplateAnalyzeBean bean =  TemplateHistory.getInstance().parseTemplate(historyItem);
				String targetTable = bean.getTargetTable();
				// Only a parsed template with a target table opens the content view; otherwise the
				// user gets a message and the list stays.
				if(!TextUtils.isEmpty(targetTable))
				{ 
					// Replacing the content container swaps this list for the content fragment
					// built from the parsed bean.
					FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
		    		AnalyzeContentFragment contentFragment = new AnalyzeContentFragment(activity, bean);
		    		transaction.replace(R.id.analyze_fragment_content_fl, contentFragment); 
		    		transaction.commit();
				}
				else
				{
					DialogUtils.showMessageDialog(activity, "当前历史分析条件有问题，没有分析表的名称"); 
				}
				
				
				
			} 
		});
		clearHistory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmClearAll();
			}
		});
		AnalyzeFragment.titleUpdater.onStatusMessage(1, "历史分析条件"); 
	}
	@Override
	public void onDestroyTry() {
		MapzoneApplication.getInstance().applyPayload(this);
	}
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.liebiao_analyze_history_fg, container, false);
		
		loadHistory();
		initViews();
		return rootView;
	}
	
	/**
	 * Binds each row by position to historyItems; getItem and getItemId return fixed values, so
	 * code that needs an entry reads historyItems itself.
	 */
	class HistoryAdapter extends BaseAdapter { 
		@Override
		public int getCount() {
			return historyItems==null ? 0 :historyItems.length;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(activity, R.layout.liebiao_statistics_history_item, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.statistics_history_item_title_tv);
				holder.iconView = (LinearLayout) convertView.findViewById(R.id.statistics_history_lvitem_iv);
				holder.contentView = convertView.findViewById(R.id.statistics_history_item_content_tv); 
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// getView runs only while getCount is above 0, so historyItems is non-null here.
			if(historyItems.length >0)
			{
				String history = historyItems[position];
				// A recycled row is emptied first, so an empty or unknown-layer entry shows no text
				// and no delete action of an earlier row, as a new row has none.
				holder.titleView.setText("");
				holder.contentView.setText("");
				holder.iconView.setOnClickListener(null);
				if(TextUtils.isEmpty(history))
				{
					return convertView;
				}
				// The '*' is escaped because split takes a regex; "parcels*a,b;c;1" gives layer
				// "parcels" and condition "a,b;c;1".
				String [] tablesAndConditions = history.split("\\*");
				// 图层名称
				String layerName = tablesAndConditions[0];
				
				// An entry whose layer is not loaded in DataManager keeps the blank row set above.
				TableDefinition layer = DataManager.getInstance().getLayerByName(layerName); 
				if(layer == null)
				{
					return convertView;
				}
				
				// 条件
				String condition = tablesAndConditions[1];
				// The condition must have at least three ';' parts and the entry a '*' part; with
				// fewer, indexing past the split array throws. "a,b;c;1" gives fields "a,b", group
				// fields "c" and statistics "1".
				String [] conditions = condition.split(";");
				String fields = conditions[0];
				String groupFields = conditions[1];
				String fieldStatics = conditions[2];
				
				String [] fieldIndexes = fields.split(",");
				
				String displayName = DataManager.getInstance().getLayerByName(layerName).getDisplayName(); 
				
				holder.titleView.setText(displayName); 
				String er = "分析条件：";
				TableDefinition table = DataManager.getInstance().getLayerByName(layerName);
				
				FieldDefinition fieldDefine;
				// Field names that the layer does not define add no alias to the text.
				for(int i=0;i<fieldIndexes.length;i++)
				{   
					fieldDefine = table.getField(fieldIndexes[i]);
					if(fieldDefine!=null)
					{
						String fieldAliasName = fieldDefine.aliasName;
						if(i==0){ 
							er = er+ fieldAliasName;
						}
						else
						{
							er = er+"，"+ fieldAliasName;
						}
					}
				}
				er = er+"\n\n分析字段：";
				
				for(int i=0;i<groupFields.split(",").length;i++)
				{   
					fieldDefine = table.getField(groupFields.split(",")[i]);
					if(fieldDefine!=null)
					{
						String fieldAliasName = fieldDefine.aliasName;
						if(i==0){ 
							er = er+fieldAliasName;
						}
						else
						{
							er = er+"，"+ fieldAliasName;
						}
					}
					 
				} 
				
				 
				// The statistics part is shown as stored, without lookup.
				er = er+"\n\n分析结果显示小计："+fieldStatics;
				holder.contentView.setText(er);
				
				// The row position goes into the tag because one shared listener serves every
				// row's delete icon.
				holder.iconView.setTag(position);
				holder.iconView.setOnClickListener(deleteClickListener);
				
			}
			
			
			return convertView;
		}
		
	}

	class ViewHolder {
		public TextView titleView;
		public LinearLayout iconView;
		public TextView contentView;

	}
	
	/**
	 * Handles delete taps only from the row icon id, reading the entry's position from the tag
	 * before asking for confirmation.
	 */
	private View.OnClickListener deleteClickListener = new View.OnClickListener() { 
		@Override
		public void onClick(View v) {
			 if(v.getId() == cn.dradavo.mapzone.R.id.statistics_history_lvitem_iv){
		    		final int tag = (int) v.getTag(); 
		    		DialogUtils.getInstance();
					DialogUtils.showMessageDialogWithSecondary(getContext(), "删除提醒", "确定要删除当前的历史分析条件？",false, new DialogUtils.ClickHandler() {

						
						@Override
						public void onClickListener_try(View v2,Dialog dialog) {
							dialog.dismiss();
							
							if(v2.getId() == cn.dradavo.mapzone.R.id.dialog_cancel){ 
								return;
							}
							else
							{
								int position = tag;
								// Rebuild the stored history without the removed entry
					    		String itemString = "";
					    		 // Joins every entry except the removed one with '#'; items [A, B,
					    		 // C] with position 1 give "A#C", and removing the only item gives
					    		 // an empty string.
					    		 for(int i = 0; i<historyItems.length;i++)
									{
									   if(i!=position)
									   {
										   String histItem = historyItems[i];
										   if(TextUtils.isEmpty(itemString))
										   {
											   itemString = histItem;
										   }
										   else
										   {
											   itemString = itemString+"#"+histItem;
										   }
									   }
									}
					    		 // Saves before reloading so historyItems and the list show the
					    		 // shortened history and positions in tags match again.
					    		 MapSettings.getInstanceNoContext().saveString(historyKey, itemString);
					    		 loadHistory(); 
									adapter.notifyDataSetChanged();
							}
							
						}
					});
		    		
		           
		    	
			    
			}
		}
	};
}
