/*
 * Builds the rows of an attribute query form, one per field of a single table, and records each
 * row's condition in the shared static map savedValues keyed by field name. Rows come from the
 * table's comma-separated queried-field list when it has one, otherwise from every field passed
 * in. Tapping a row opens a condition editor chosen by the field's value format: a min/max pair
 * for numbers, a free-text box, a start/end pair for dates and times, or a grid of dictionary
 * codes. Tapping again, when the row's label reads "清除", closes the editor and drops the saved
 * value. Dictionary options are read from the table once and cached per table and field. Each
 * helper acts on whichever row views getView or the click handler assigned last.
 */
package cn.dradavo.mapzone.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.fragment.AttributeFilterFragment;
import cn.dradavo.mapzone.fragment.query.DictionarySelectFragment;
import cn.dradavo.mapzone.fragment.query.QueryFilterFragment;
import cn.dradavo.mapzone.fragment.query.QueryFragment;
import cn.dradavo.mapzone.view.FixedHeightGridView;

import com.draderio.dictcache.DictNode;
import com.draderio.dictcache.DictTree;
import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.DataRowSet;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.panel.Panel;
import com.draderio.panel.PanelController;
import com.draderio.panel.PanelManager;
import com.draderio.grid.cell.ValueFormat;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class QueryFieldAdapter extends BaseAdapter {
    /**
     * The row root, label and condition container. getView and the click handler overwrite these,
     * and the set*Visible helpers work on whatever they point to at that moment, so those helpers
     * must only run right after one of them.
     */
    private LinearLayout itemView;
    private TextView actionText;
    private ArrayList<FieldDefinition> items = new ArrayList<FieldDefinition>();
    /**
     * Field names from the table's queried-field setting. When it is non-empty it decides the row
     * count and order instead of items.
     */
    private ArrayList<String> visibleNames=new ArrayList<>();
    //选中的图层字段索引集合
    private ArrayList<String> selectedIndexes =new ArrayList<>();
    private LinearLayout conditionLayout;
    /**
     * Copied from the first field's tableId. Used in cache keys, the stored click-point key and
     * the option query.
     */
    private String tableName="";
    /**
     * Scratch values for the number editor, shared by every row of this adapter and rewritten by
     * the text watchers.
     */
    private String minValue = "";
    private String maxValue = "";
    /**
     * Static, so every adapter instance reads and writes the same map. Value formats: "min-max" or
     * "null" for numbers, raw text for text fields, "start--end" for dates, and comma-separated
     * codes for dictionaries.
     */
    public static HashMap<String, String> savedValues = new HashMap<>();
    /**
     * Option lists from loadOptions, keyed by tableName + fieldName. Entries read "code-name".
     */
    public  HashMap<String, ArrayList<String>> optionCache=new HashMap<>();
    private AttributeFilterFragment queryFragment;
    /**
     * Option list behind the most recently built dictionary grid. Its click handlers reload it
     * from optionCache before using it.
     */
    private ArrayList<String> currentOptions;
    private Activity activity;
    /**
     * A null list keeps the empty default. With an empty list, tableName stays "" and no visible
     * fields are loaded.
     */
    public QueryFieldAdapter(Activity act, ArrayList<FieldDefinition> list,AttributeFilterFragment queryFragment) {
           this.activity=act;
            if (list != null) {
                items = list;
            }
            this.queryFragment=queryFragment;
            if (list != null && list.size()>0){

                // Assumes all fields belong to one table, so the first one supplies the name.
                this.tableName=list.get(0).tableId;
                loadVisibleFields();
                // Replacing the static map here clears conditions held by any other live instance
                // as well.
                clearSavedValues();
            }
    }

    @Override
    public int getCount() {
        // Example: a queried-field setting "A,B" gives two rows even if items holds ten fields.
        if (visibleNames.size()>0){
            return visibleNames.size();
        }else if (items != null && items.size() > 0) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // Indexes items directly, so in visible-name mode it may not be the field drawn at that
        // row.
        return items.get(position).aliasName;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("NewApi")
	@TargetApi(19)
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// A new row is inflated on every call and convertView is ignored, so each row starts with
    	// an empty condition area that the helpers below fill again.
    	itemView=(LinearLayout)View.inflate(activity, R.layout.query_fields_item, null);
		actionText=(TextView)itemView.findViewById(R.id.tool_query_lv_tv);
		conditionLayout=(LinearLayout) itemView.findViewById(R.id.query_condition);
		
		actionText.setText("输入");

		// Visible-name mode: find the field whose fieldName matches this row's name.
		if (visibleNames.size() > 0) {
			String fieName = visibleNames.get(position);
			FieldDefinition  field=null;

			// A linear scan per row. A name with no matching field leaves the row with the default
			// label and no tag or click handler.
			for (int i = 0;  i < items.size(); i++ ){
                FieldDefinition fieldTag = items.get(i);

                if (fieName.equals(fieldTag.fieldName)){
                    field=fieldTag;

                    ValueFormat format=field.getUniFormat();

                    // The tag is the field's index in items, not the row position. The click
                    // handler and selectedIndexes both use this index.
                    itemView.setTag(i);
                    itemView.setOnClickListener(itemClickListener);

                    boolean isShow=false;
                    // selectedIndexes stores indexes as strings, so the lookup turns i into text,
                    // e.g. 3 becomes "3".
                    if (selectedIndexes.contains(""+i)){
                        isShow=true;
                    }

                    if (format == ValueFormat.UniValueFormatInt || format == ValueFormat.UniValueFormatDouble) {

                        setNumberFillVisible(field,isShow);

                        if (isShow) {
                            actionText.setText("清除");
                        } else {
                            actionText.setText("输入");
                        }
                    } else if (format == ValueFormat.UniValueFormatLevelDictionary
                            || format == ValueFormat.UniValueFormatNoLevelDictionary
                            || format == ValueFormat.UniValueFormatLayoutDictionary) {
                        // Dictionary rows start as "选择". setOptionGridVisible switches the label
                        // to "清除" itself once a grid is shown.
                        actionText.setText("选择");
                        setOptionGridVisible(field,isShow);

                    }  else if (format == ValueFormat.UniValueFormatText) {

                        setEditTextVisible(field, isShow);
                        if (isShow) {
                            actionText.setText("清除");
                        } else {
                            actionText.setText("输入");
                        }
                    } else if (format == ValueFormat.UniValueFormatDate
                            || format == ValueFormat.UniValueFormatTime
                            || format == ValueFormat.UniValueFormatDateAndTime) {
                        setDateFillVisible(field, isShow);
                        if (isShow) {
                            actionText.setText("清除");
                        } else {
                            actionText.setText("选择");
                        }
                    }

                    TextView textView = (TextView) itemView.findViewById(R.id.layername);
                    if (!TextUtils.isEmpty(field.aliasName)) {
                        textView.setText(field.aliasName);
                    } else {
                        textView.setText(field.fieldName);
                    }
                    // Stops at the first field with this name.
                    break;
                }
            }
		} else {

		 	// No queried-field setting: the row position is also the index into items.
		 	FieldDefinition field = items.get(position);

            ValueFormat format = field.getUniFormat();

			actionText.setText("输入");

			itemView.setTag(position);
			itemView.setOnClickListener(itemClickListener);

			boolean isShow=false;
			if (selectedIndexes.contains(""+position)){
				isShow=true;
			}
			
			 if (format == ValueFormat.UniValueFormatInt || format == ValueFormat.UniValueFormatDouble) {

				setNumberFillVisible(field,isShow);

				if (isShow) {
					actionText.setText("清除");
				} else {
					actionText.setText("输入");
				}
			} else if (format == ValueFormat.UniValueFormatLevelDictionary
					|| format == ValueFormat.UniValueFormatNoLevelDictionary
					|| format == ValueFormat.UniValueFormatLayoutDictionary) {
				actionText.setText("选择");
				setOptionGridVisible(field,isShow);

        	}  else if (format == ValueFormat.UniValueFormatText) {

				setEditTextVisible(field, isShow);
				if (isShow) {
					actionText.setText("清除");
				} else {
					actionText.setText("输入");
				}
			} else if (format == ValueFormat.UniValueFormatDate
					|| format == ValueFormat.UniValueFormatTime
					|| format == ValueFormat.UniValueFormatDateAndTime) {
				setDateFillVisible(field, isShow);
				if (isShow) {
					actionText.setText("清除");
				} else {
					actionText.setText("选择");
				}
			}

			TextView textView = (TextView) itemView.findViewById(R.id.layername);
			if (!TextUtils.isEmpty(field.aliasName)) {
				textView.setText(field.aliasName);
			} else {
				textView.setText(field.fieldName);
			}
		}
		return itemView;
    }

    ViewClickListener itemClickListener=new ViewClickListener() {
		
		@Override
		public void onClick_try(View v) throws Exception {

			if (v.getId() == R.id.query_fields_item) {
				
				// Reads the items index set in getView. It goes into selectedIndexes at most once,
				// before the open/close branch below.
				int position = (int) v.getTag();
				if(!selectedIndexes.contains(""+position))
				{
					selectedIndexes.add(""+position);
				}
				// Re-points the shared row fields at the tapped row so the helpers change this row
				// and not the last one drawn.
				actionText = (TextView) v.findViewById(R.id.tool_query_lv_tv);
				conditionLayout = (LinearLayout) v.findViewById(R.id.query_condition);

                FieldDefinition field=items.get(position);

				ValueFormat format=field.getUniFormat();

				if (format == ValueFormat.UniValueFormatInt || format == ValueFormat.UniValueFormatDouble) {

					// The label doubles as the state flag: "清除" means the editor is open and this
					// tap closes it.
					if (actionText.getText().toString().equals("清除")) {
						conditionLayout.setVisibility(View.GONE);
						actionText.setText("输入");
						// Drops this index from the stored click-point list, then from the
						// in-memory selection and the saved condition.
						removeSelectedField(""+position);
						selectedIndexes.remove(""+position);
						savedValues.remove(field.fieldName);
						setNumberFillVisible(field,false);
						
					} else {

						setNumberFillVisible(field,true);
						actionText.setText("清除");
					}
				} else if (format == ValueFormat.UniValueFormatLevelDictionary
						|| format == ValueFormat.UniValueFormatNoLevelDictionary || format == ValueFormat.UniValueFormatLayoutDictionary) {
					if (actionText.getText().toString().equals("清除")) {
						
						conditionLayout.setVisibility(View.GONE);
						actionText.setText("选择");

						removeSelectedField(""+position);
						selectedIndexes.remove(""+position);
						savedValues.remove(field.fieldName);
						// Removing the cached options makes the next open query the table again.
						optionCache.remove(tableName+field.fieldName);

						setOptionGridVisible(field,false);
						return;
						
						
					} else {

                        TableDefinition layer = DataManager.getInstance().getLayerByName(tableName);

						// Options are loaded and cached only the first time a field is opened.
						ArrayList<String> optionList=optionCache.get(tableName+field.fieldName);
						if (optionList==null){
                            optionList = loadOptions(field, layer);
							optionCache.put(tableName+field.fieldName,optionList);
						}
						// No usable codes: takes back the most recent selection entry (this row's
						// index when it was just added above) and shows a message instead of an
						// editor.
						if (optionList.size()==0){
							removeSelectedField(selectedIndexes.get(selectedIndexes.size()-1));
							selectedIndexes.remove(selectedIndexes.size()-1);
							DialogUtils.getInstance();
							DialogUtils.showMessageDialog(activity, "该数据中没有使用该字段字典项的数据");
							return;
						}
						

					    // Example: seven options open a full-screen DictionarySelectFragment in
					    // the query content area. Three options are shown inline instead.
					    if (optionList.size()>5){

                            DictionarySelectFragment dictionarySelectFragment = new DictionarySelectFragment(activity, field, position,optionList);
                            FragmentTransaction fragmentTransaction = QueryFragment.getSupportFragmentManagerOf(activity).beginTransaction();
                            fragmentTransaction.replace(R.id.query_fragment_content_fl, dictionarySelectFragment);
                            fragmentTransaction.commit();

					    }else if (optionList.size()>0 && optionList.size()<=5){

					    	// Between one and five options are shown as an inline grid.
					    	setOptionGridVisible(field,true);
					    }
					}
					

				} else if (format == ValueFormat.UniValueFormatText) {
					if (actionText.getText().toString().equals("清除")) {

						conditionLayout.setVisibility(View.GONE);
						actionText.setText("输入");
						removeSelectedField(""+position);
						selectedIndexes.remove(""+position);
						savedValues.remove(field.fieldName);
						setEditTextVisible(field,false);
						
					} else {
						setEditTextVisible(field,true);
						actionText.setText("清除");
					}

				} else if (format == ValueFormat.UniValueFormatDate
						|| format == ValueFormat.UniValueFormatTime
						|| format == ValueFormat.UniValueFormatDateAndTime) {
					if (actionText.getText().toString().equals("清除")) {
						conditionLayout.setVisibility(View.GONE);
						
						actionText.setText("输入");
						removeSelectedField(""+position);
						selectedIndexes.remove(""+position);
						savedValues.remove(field.fieldName);
						setDateFillVisible(field, false);
						
					} else {

						setDateFillVisible(field, true);
						actionText.setText("清除");
					}
				}

			}

		}
	};
	
	private void removeSelectedField(String position) {
	    // The stored value is a comma-separated list. Example: "1,3,5" with position "3" is saved
	    // back as "1,5". Every matching entry is removed and the order of the rest is kept.
	    String isClickPoints= MapSettings.getInstanceNoContext().getStoredString(tableName+QueryFilterFragment.CLICK_POINT_KEY);
	    String[] split = isClickPoints.split(",");
    	String filterString="";
	    
	    for (String clickPoint:split) {
	    	
			if(!clickPoint.equals(position)){
				if (TextUtils.isEmpty(filterString)){
					filterString=clickPoint;
				}else{
					filterString+=","+clickPoint;
				}
			
			}
		}
	    
	    
	    MapSettings.getInstanceNoContext().saveString(tableName+QueryFilterFragment.CLICK_POINT_KEY, filterString);
	}
  /**
     * 日期、时间
     */
    private void setDateFillVisible(final FieldDefinition field, boolean visibility) {

        if (visibility) {
            // An editor already in the container is only shown again, keeping its text.
            if (conditionLayout.getChildCount() > 0) {
                conditionLayout.setVisibility(View.VISIBLE);
            } else {
                LinearLayout linearLayout = (LinearLayout) View.inflate(activity, R.layout.query_datatime_fill,
                        null);
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                final TextView startText = (TextView) linearLayout.findViewById(R.id.query_datatime_fill_tv1);
                final TextView endText = (TextView) linearLayout.findViewById(R.id.query_datatime_fill_tv2);

                linearLayout.setTag(field.fieldName);
                linearLayout.setLayoutParams(params);
                conditionLayout.addView(linearLayout);
                conditionLayout.setVisibility(View.VISIBLE);

                // A saved "A--B" fills the start box with A and the end box with B.
                if (savedValues.containsKey(field.fieldName)) {
                    String savedValue = savedValues.get(field.fieldName);
                    String[] split = savedValue.split("--");
                    startText.setText(split[0]);
                    endText.setText(split[1]);
                }

                final ValueFormat format = field.getUniFormat();

                final int[] focus = {0};//0无焦点  1开始  2 结束

                PanelController panelController = new PanelController() {
                    @Override
                    public boolean onPanelValueWithText(Panel sender, String oldText, String newText) {
                        return false;
                    }

                    @Override
                    public void next() {

                    }

                    @Override
                    public boolean isEnabled() {
                        return false;
                    }

                    @Override
                    public int getIndex() {
                        // The panel receives the field's maxLength through this index.
                        return field.maxLength;
                    }

                    @Override
                    public void setRange(int startIndex, int endIndex) {

                    }

                    @Override
                    public boolean onValueSelected(String text, String unusual) {
                        // Writes the picked value into whichever box was tapped last. With focus 0
                        // nothing changes.
                        if (focus[0] == 1) {
                            startText.setText(text);
                        } else if (focus[0] == 2) {
                            endText.setText(text);
                        }
                        return false;
                    }

                    @Override
                    public boolean onPanelValue(Panel sender, String unusual) {

                        // Saves a range whenever either box has text. Example: only start "A"
                        // gives "A--A", only end "B" gives "B--B", and both give "A--B".
                        if (!TextUtils.isEmpty(startText.getText()) || !TextUtils.isEmpty(endText.getText())) {

                            String start = startText.getText().toString();
                            String end = endText.getText().toString();

                            if (!TextUtils.isEmpty(start) && TextUtils.isEmpty(end)) {

                                savedValues.put(field.fieldName, start + "--" + start);
                            } else if (TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {

                                savedValues.put(field.fieldName, end + "--" + end);
                            } else if (!TextUtils.isEmpty(start) && !TextUtils.isEmpty(end)) {

                                savedValues.put(field.fieldName, start + "--" + end);
                            } else if (TextUtils.isEmpty(start) && TextUtils.isEmpty(end)) {
                                if (savedValues.containsKey(field.fieldName)) {
                                    savedValues.remove(field.fieldName);
                                }
                            }
                        }

                        return false;
                    }
                };

                startText.setOnClickListener(new ViewClickListener() {

                    @Override
                    public void onClick_try(View v) throws Exception {
                        // The array holds the focus because the anonymous listeners can only
                        // capture effectively final locals.
                        focus[0] = 1;

                        if (format == ValueFormat.UniValueFormatDate || format == ValueFormat.UniValueFormatTime
                                || format == ValueFormat.UniValueFormatDateAndTime) {
                            TextView sender = (TextView) v;
                            PanelManager.showPanel(sender, field, startText.getText().toString(), panelController, null);
                        }
                    }
                });

                endText.setOnClickListener(new ViewClickListener() {
                    @Override
                    public void onClick_try(View v) throws Exception {

                        focus[0] = 2;

                        if (format == ValueFormat.UniValueFormatDate || format == ValueFormat.UniValueFormatTime
                                || format == ValueFormat.UniValueFormatDateAndTime) {
                            TextView sender = (TextView) v;
                            PanelManager.showPanel(sender, field, endText.getText().toString(), panelController, null);
                        }
                    }
                });
            }
        } else {
            // Closing removes the editor view, so the next open inflates it again and refills it
            // from savedValues.
            conditionLayout.setVisibility(View.GONE);
            if (conditionLayout.getChildCount() > 0) {
                conditionLayout.removeViewAt(0);
            }
        }

    }


    public  void resetState(){
        // Also replaces the selection list, so lists returned earlier by getSelectedIndexes stop
        // tracking it.
        savedValues = new HashMap<>();
        selectedIndexes =new ArrayList<>();
    }

    public void clearSavedValues(){
        // Replaces rather than clears the static map, so callers still holding the old map keep
        // its entries.
        savedValues = new HashMap<>();
    }



    private void setEditTextVisible(final FieldDefinition field, boolean visibility) {

		if (visibility) {
			if (conditionLayout.getChildCount() > 0) {
				conditionLayout.setVisibility(View.VISIBLE);
			} else {
				LinearLayout linearLayout = (LinearLayout) View.inflate(activity, R.layout.query_editview_fill,
						null);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				// The field name is stored as the box's tag, and the watcher below reads its save
				// key from that tag.
				final EditText editText1 = (EditText) linearLayout.findViewById(R.id.query_text_fill_et1);

				//保存为tag方便获取字段名
				editText1.setTag(field.fieldName);
				linearLayout.setLayoutParams(params);
				conditionLayout.addView(linearLayout);
				conditionLayout.setVisibility(View.VISIBLE);

				if (savedValues.containsKey(field.fieldName)) {
					editText1.setText(savedValues.get(field.fieldName));
				}
				editText1.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						String text = s.toString();

						// Every edit stores the whole text, an empty string included.
						// removeEmptyValues drops the empty ones later.
						savedValues.put(editText1.getTag() + "", s.toString());
					}
				});

			}
		} else {
			conditionLayout.setVisibility(View.GONE);
			if (conditionLayout.getChildCount() > 0) {
				conditionLayout.removeViewAt(0);
			}
		}

	}

	/**
	 *获取当前表可见字段名称
	 */
	public void loadVisibleFields()  {
         // Needs tableName to be set first. Example: a queried-field value "A,B" becomes ["A",
         // "B"], and an empty value leaves no visible names.
         String  visibleField="";

        TableDefinition tableDefinition= DataManager.getInstance().getLayerByName(tableName);
        visibleField= tableDefinition.getTableInfo().getQueriedFieldDef();

        if ( !TextUtils.isEmpty(visibleField)){
             List<String> stringList = Arrays.asList(visibleField.split(","));
            visibleNames =   new ArrayList<>(stringList);
        }else{
            visibleNames =   new ArrayList<>();
        }
	}

	public void setFragment(AttributeFilterFragment fragment){
		this.queryFragment=fragment;
	}

	private void setOptionGridVisible(final FieldDefinition field, boolean visibility) {
		if (visibility) {

			// Reopening a grid that is still attached only shows it and sets the label.
			if (conditionLayout.getChildCount() > 0) {
				actionText.setText("清除");
				conditionLayout.setVisibility(View.VISIBLE);
			} else {

           	    final  String table = field.tableName;
				//当前选中图层
				final TableDefinition tableDefinition= DataManager.getInstance().getLayerByName(table);

				// Options come from the cache when present. Otherwise they are loaded here without
				// being added to the cache.
				currentOptions = null;

				ArrayList<String> optionList=optionCache.get(table+field.fieldName);
				if (optionList!=null){
					currentOptions = optionList;
				}else{
					currentOptions = loadOptions(field, tableDefinition);
				}
				
				// With a saved selection, the grid shows either only the chosen codes or every
				// option, depending on how many options there are.
				if(savedValues.containsKey(field.fieldName)){

					// Counts options without the "0000-未填写" entry. Example: seven entries
					// including it give six, which is more than five, so only the saved codes are
					// listed.
					if ((currentOptions.contains("0000-未填写") && currentOptions.size()-1> 5 ) ||
							(!currentOptions.contains("0000-未填写") && currentOptions.size() > 5 )) {
						DictTree dictTree = DataManager.getInstance().getFieldCatalog(field );
						String value = savedValues.get(field.fieldName);

						ArrayList<String> defaultOptions=new ArrayList<String>();
						// An empty saved value queries rows with an empty field and keeps the
						// first one whose value equals "", formatted as "value-formatted".
						if (TextUtils.isEmpty(value)) {
							DataRowSet reader = tableDefinition.queryWhere(field.fieldName, "");
							int count = reader.getRowCount();
							for (int i = 0; i < count; i++) {
								DataRow row = reader.getRow(i);
								String itemValue= row.getString( field.fieldName);

								if (value.equals(itemValue)){
									defaultOptions.add(itemValue + "-" + row.getFormattedValue(field.fieldName));
									break;
								}
							}
						} else {
							// Example: a saved "01,0000" becomes "01-name" taken from the
							// dictionary, followed by "0000-未填写".
							String[] fieldVlues = value.split(",");
							for (String fieldVlue : fieldVlues) {
								if (fieldVlue.equals("0000")){
									defaultOptions.add(fieldVlue+"-未填写");
								}else{
									DictNode dictNode = dictTree.getNodeByCode(fieldVlue);
									defaultOptions.add(fieldVlue+"-"+dictNode.name);
								}
							}
						}
						
					
						// The grid adapter is shared through adapterCache by table + field, so a
						// cached one is refilled instead of being created again.
						GridView gridView = new FixedHeightGridView(activity);
						TextListAdapter textListAdapter;
						if (AttributeFilterFragment.adapterCache.containsKey(table+field.fieldName)) {

							textListAdapter=  (TextListAdapter) AttributeFilterFragment.adapterCache.get(table+field.fieldName);
							textListAdapter.setItems(defaultOptions);
						}else{
							textListAdapter = new TextListAdapter(activity,defaultOptions);
							AttributeFilterFragment.adapterCache.put(table+field.fieldName,textListAdapter);
						}


						gridView.setVerticalSpacing(8);
						gridView.setHorizontalSpacing(8);
						gridView.setNumColumns(3);
						gridView.setAdapter(textListAdapter);
						conditionLayout.addView(gridView);
						actionText.setText("清除");
						conditionLayout.setVisibility(View.VISIBLE);

						//设置字典值使其跳转到选择字典页面
						gridView.setOnItemClickListener(new ItemClickListener() {

							@Override
							public void onItemClickTry(AdapterView<?> adapterView, View itemView, int position,
									long id) {
								// A tap on any shown code opens the full selector in mode 1 for
								// this field, using its index in items.
								int indexOf = items.indexOf(field);

								ArrayList<String> optionList=optionCache.get(table+field.fieldName);

                                DictionarySelectFragment dictionarySelectFragment = new DictionarySelectFragment(activity, field, indexOf,1,optionList);
                                FragmentTransaction fragmentTransaction = QueryFragment.getSupportFragmentManagerOf(activity).beginTransaction();
                                fragmentTransaction.replace(R.id.query_fragment_content_fl, dictionarySelectFragment);
                                fragmentTransaction.commit();
							}
						});

					}else{

						// When currentOptions came from optionCache, this also adds the entry to
						// the cached list, since it is the same object.
						if (!currentOptions.contains("0000-未填写")){
							currentOptions.add("0000-未填写");
						}

						
						GridView gridView = new FixedHeightGridView(activity);
						QueryOptionGridAdapter optionGridAdapter;
						// Reuses the cached grid adapter for this table and field and gives it the
						// current options.
						if (AttributeFilterFragment.adapterCache.containsKey(table+field.fieldName)) {
							optionGridAdapter=  (QueryOptionGridAdapter) AttributeFilterFragment.adapterCache.get(table+field.fieldName);
							optionGridAdapter.setData(currentOptions,field);
						
						}else{
							optionGridAdapter = new QueryOptionGridAdapter(activity, currentOptions,field);
							AttributeFilterFragment.adapterCache.put(table+field.fieldName,optionGridAdapter);
						}

						
						gridView.setVerticalSpacing(4);
						gridView.setHorizontalSpacing(4);
						gridView.setNumColumns(3);
						gridView.setAdapter(optionGridAdapter);
						
						gridView.setOnItemClickListener(new ItemClickListener() {

							@Override
							public void onItemClickTry(AdapterView<?> adapterView, View itemView, int position,
									long id) {
								
								//获取当前选中的选项值
								currentOptions=optionCache.get(table+field.fieldName);

								// Relies on optionCache holding this key. Only the part before the
								// first "-" is kept as the code, e.g. "03-name" gives "03".
								String[] fieldValues=currentOptions.get(position).split("-");
								String newSavdValue="";
								String selectValue=fieldValues[0];
								String sValue=savedValues.get(field.fieldName);
								
								boolean isContains= false;

								// Rebuilds the saved list without the tapped code and notes
								// whether it was present. Example: saved "01,03", tap "03": the
								// result is "01".
								if (!TextUtils.isEmpty(sValue)){
									 String[] values = sValue.split(",");
									if (values.length>0){
										for (String value:values ) {
											if (selectValue.equals(value)){
												isContains=true;
											}else{
												if (TextUtils.isEmpty(newSavdValue)){
													newSavdValue=value;
												}else{
													newSavdValue+=","+value;
												}
											}
										}
									}
								}
								
								// A code that was present is toggled off, and the key is removed
								// once no code is left.
								if (isContains){
									if (TextUtils.isEmpty(newSavdValue)){
										savedValues.remove(field.fieldName);
									}else{
										savedValues.put(field.fieldName,newSavdValue);
									}									
								}else{
									// A code that was absent is appended. Example: saved "01", tap
									// "05": the result is "01,05".
									savedValues.put(field.fieldName,TextUtils.isEmpty(sValue) ? selectValue : sValue+","+selectValue);
								}

								String conditionValue="";
								// Joins every saved field that has an entry in
								// QueryFilterFieldAdapter.conditions as "field:value", separated
								// by ";".
								for (String field : savedValues.keySet()) {
									String fieldValue = QueryFilterFieldAdapter.conditions.get(field);
									if (!TextUtils.isEmpty(field) && !TextUtils.isEmpty(fieldValue)) {
										if (TextUtils.isEmpty(conditionValue)) {
											conditionValue = field + ":" +fieldValue;
										} else {
											conditionValue += ";" + field + ":" + fieldValue;
										}
									}
								}
								// Redraws the grid so the new selection state shows.
								AttributeFilterFragment.adapterCache.get(table+field.fieldName).notifyDataSetChanged();
							}
						});
						
						conditionLayout.addView(gridView);
						actionText.setText("清除");
						conditionLayout.setVisibility(View.VISIBLE);
					}
		
				} else {
					
			
					// With no saved value, a grid is built only for five options or fewer, not
					// counting "0000-未填写". With more, nothing is added here.
					if(currentOptions.size() - (currentOptions.contains("0000-未填写") ? 1 : 0) <= 5){
						
						if (!currentOptions.contains("0000-未填写")){
							currentOptions.add("0000-未填写");
						}
						
						GridView gridView = new FixedHeightGridView(activity);

						QueryOptionGridAdapter optionGridAdapter;
						if (AttributeFilterFragment.adapterCache.containsKey(table+field.fieldName)) {

							optionGridAdapter=  (QueryOptionGridAdapter) AttributeFilterFragment.adapterCache.get(table+field.fieldName);
							optionGridAdapter.setData(currentOptions,field);
							
						}else{

							optionGridAdapter = new QueryOptionGridAdapter(activity,currentOptions,field);
							AttributeFilterFragment.adapterCache.put(table+field.fieldName,optionGridAdapter);
						}

						gridView.setVerticalSpacing(4);
						gridView.setHorizontalSpacing(4);
						gridView.setNumColumns(3);
						gridView.setAdapter(optionGridAdapter);
						gridView.setOnItemClickListener(new ItemClickListener() {

							@Override
							public void onItemClickTry(AdapterView<?> adapterView, View itemView, int position,
									long id) {
								
								//获取当前选中的选项值
								currentOptions=optionCache.get(table+field.fieldName);

								// Same toggle as the grid above, but an empty or missing saved
								// value simply becomes the tapped code.
								String[] fieldValues=currentOptions.get(position).split("-");
								String newSavdValue="";
								String selectValue=fieldValues[0];
								String sValue=savedValues.get(field.fieldName);
								
								boolean isContains= false;

								if (sValue== null || TextUtils.isEmpty(sValue)){
									savedValues.put(field.fieldName,selectValue);

								}else{
									String[] values = sValue.split(",");
									if (values.length>0){
										for (String value:values ) {
											if (selectValue.equals(value)){
												isContains=true;
											}else{
												if (TextUtils.isEmpty(newSavdValue)){
													newSavdValue=value;
												}else{
													newSavdValue+=","+value;
												}
											}
										}
									}
									
									if (isContains){
										if (TextUtils.isEmpty(newSavdValue)){
											savedValues.remove(field.fieldName);
										}else{
											savedValues.put(field.fieldName,newSavdValue);
										}									
									}else{
										savedValues.put(field.fieldName,sValue+","+selectValue);
									}
								}
								
								String conditionValue="";
								for (String field:savedValues.keySet()){
									String fieldValue=QueryFilterFieldAdapter.conditions.get(field);
									if (!TextUtils.isEmpty(field) && ! TextUtils.isEmpty(fieldValue)){
										if (TextUtils.isEmpty(conditionValue)){
											conditionValue=field+":"+fieldValue;
										}else{
											conditionValue+=";"+field+":"+fieldValue;
										}
									}
								}
								AttributeFilterFragment.adapterCache.get(table+field.fieldName).notifyDataSetChanged();
							}

						});
						
						conditionLayout.addView(gridView);
						actionText.setText("清除");
						conditionLayout.setVisibility(View.VISIBLE);


					}
					
				}
			}
		} else {
			// Hiding resets the label and removes the grid, so the next open rebuilds it from the
			// options.
			actionText.setText("选择");
			conditionLayout.setVisibility(View.GONE);
			if (conditionLayout.getChildCount() > 0) {
				conditionLayout.removeViewAt(0);
			}
		}

	}



	/**
	 * 数值
	 * 
	 */
	@SuppressLint("NewApi")
	@TargetApi(19)
	private void setNumberFillVisible(final FieldDefinition field, boolean visibility) {

		if (visibility) {
			if (conditionLayout.getChildCount() > 0) {
				conditionLayout.setVisibility(View.VISIBLE);
			} else {
				LinearLayout linearLayout = (LinearLayout) View.inflate(activity, R.layout.query_number_fill,
						null);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
				final EditText editText1 = (EditText) linearLayout.findViewById(R.id.query_num_fill_et1);
				final EditText editText2 = (EditText) linearLayout.findViewById(R.id.query_num_fill_et2);
				// Reset so that values from a different row do not carry over into this editor.
				minValue = "";
				maxValue = "";
				
				
				if (savedValues.containsKey(field.fieldName)) {
					String fieldValue = savedValues.get(field.fieldName);

					// "null" is the marker for a range with neither bound. It fills no box.
					if (!fieldValue.equals("null")) {
						// The range is saved as "min-max". With both parts, for example "3-9",
						// both boxes are filled. A leading '-' means only the maximum was typed.
						// Anything else is treated as a minimum with no maximum.
						String[] values = fieldValue.split("-");
						// Java's split drops trailing empty parts. "3-9" gives two parts, "-9"
						// gives "" and "9" (two parts, empty minimum box), and "3-" gives only
						// "3", which falls to the last branch.
						if (values.length == 2) {
							editText1.setText(values[0]);
							minValue = values[0];
							editText2.setText(values[1]);
							maxValue = values[1];
						} else if (fieldValue.indexOf("-") == 0) {
							minValue = "0";
							maxValue = values[0];
						} else {
							editText1.setText(values[0]);
							minValue = values[0];
							maxValue = "";
						}
					}
				} else {
					// Opening a number row with nothing saved records the "null" marker at once.
					savedValues.put(field.fieldName, "null");
				}

				linearLayout.setTag(field.fieldName);
				linearLayout.setLayoutParams(params);
				conditionLayout.addView(linearLayout);
				conditionLayout.setVisibility(View.VISIBLE);
				editText1.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						// The container's tag holds the field name used as the save key.
						String fieldId = (String) linearLayout.getTag();

						minValue = s.toString();
						maxValue = editText2.getText().toString();

						// The pair is rebuilt from both boxes on each edit. Example: min "3" with
						// an empty max saves "3-", and an empty min with max "9" saves "-9".
						if (TextUtils.isEmpty(minValue) && TextUtils.isEmpty(maxValue)) {

							savedValues.put(fieldId, "null");

						}else {
							String saveValue = minValue + "-" + maxValue;
							savedValues.put(fieldId, saveValue);
						}

					}
				});
				editText2.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						String fieldId = (String) linearLayout.getTag();

						// Mirrors the minimum watcher, reading the other box fresh so both
						// watchers always store the same "min-max" form.
						maxValue = s.toString();
						minValue = editText1.getText().toString();
						if (TextUtils.isEmpty(minValue) && TextUtils.isEmpty(maxValue)) {

							savedValues.put(fieldId, "null");

						}else {
							String saveValue = minValue + "-" + maxValue;
							savedValues.put(fieldId, saveValue);
						}

					}
				});
			}
		} else {
			// Closing discards the editor. Reopening reads the range back from savedValues.
			conditionLayout.setVisibility(View.GONE);
			if (conditionLayout.getChildCount() > 0) {
				conditionLayout.removeViewAt(0);
			}
		}
	}

	
	
	 //清空已保存的没有数值的值(去除掉)
    public HashMap<String,String> removeEmptyValues(){
    	
    	// Removing through the iterator avoids a ConcurrentModificationException while walking the
    	// key set.
    	Iterator<String> iterator = savedValues.keySet().iterator();
    	while (iterator.hasNext()) {
    		String fieldIdKey = iterator.next();
			
    		String fieldIdVa = savedValues.get(fieldIdKey);
    		// Drops blank values and bare separators. The "null" marker has text, so it stays.
    		if (fieldIdVa.equals("") || fieldIdVa.equals("-")
    				|| fieldIdVa.equals("--") || TextUtils.isEmpty(fieldIdVa) ) {
    			iterator.remove();
			}

		}
    	// Returns the live static map, not a copy.
    	return savedValues;
    	
    }


    /**
     * 加载选项字典值
     */
    private ArrayList<String> loadOptions(FieldDefinition field, TableDefinition layer) {
        String fieldName = field.fieldName;
        // Selects from the adapter's tableName, whatever table the passed layer reports. The field
        // name is joined straight into the SQL.
        String sql = "SELECT DISTINCT " + fieldName + " FROM [" + tableName + "]";

        DataRowSet reader = layer.getProviderForTable().queryTableInfo(sql);
        ArrayList<String> options=new ArrayList<>();

        // With no rows the result is an empty list, which makes the click handler show its
        // message.
        if (reader.getRowCount() >0){

            // 根据字段id获取对应的字典目录对象
            DictTree dictTree = DataManager.getInstance().getFieldCatalog(field );
            int count = reader.getRowCount();

            for (int i = 0; i < count; i++) {
                DataRow row = reader.getRow(i);
                String itemValue= row.getString( fieldName);

                // A cell may hold several codes. Example: "01,02" with 01 → A and 02 → B adds
                // "01-A" and "02-B".
                if (itemValue.contains(",")){
                    String[] itemValues = itemValue.split(",");;
                    for (String value:itemValues) {
                        DictNode node  = dictTree.getNodeByCode(value);

                        if (node!=null){
                            String name =  node.name;

                            if (!TextUtils.isEmpty(value)  && !TextUtils.isEmpty(name)){
                                // Keeps the first occurrence only, so the order follows the first
                                // time each code is seen.
                                if (!options.contains(value+"-"+ name ) ){
                                    options.add(value+"-"+name);
                                }
                            }
                        }
                    }

                }else{
                    // Codes with no dictionary node or with an empty name are left out.
                    DictNode node = dictTree.getNodeByCode(itemValue);
                    if (node!=null){
                        String name =  node.name;
                        if (!TextUtils.isEmpty(itemValue)  && !TextUtils.isEmpty(name)){
                            if (!options.contains(itemValue+"-"+ name ) ){
                                options.add(itemValue+"-"+name);
                            }
                        }
                    }

                }
            }
        }
        // Returns a new list on each call. Callers cache it in optionCache.
        return options;
    }


    public ArrayList<String>getSelectedIndexes(){
		// Returns the live list of string item indexes.
		return selectedIndexes;
	}

}
