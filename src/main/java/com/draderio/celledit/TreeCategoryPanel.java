/*
 * Builds a popup where the user splits ten parts among dictionary entries: each radio button in a
 * group is a slot whose tag holds a SlotHolder pairing a DictNode with a ratio. Tapping a grid
 * cell puts its entry into the checked slot, and tapping a number button sets that slot's ratio.
 * Once a slot has both, the check moves on to the next slot. On finish, submit joins the complete
 * slots into a name string and a code string, checks that the ratios sum to 10 and that the codes
 * are distinct, and passes both strings to the SelectionListener.
 */
package com.draderio.celledit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.draderio.R;
import com.draderio.dictcache.DictNode;
import com.draderio.popup.BasePopup;
import com.draderio.popup.PopupSizer;
import com.draderio.popup.ResourceUtils;
import com.calvira.dradavo.listener.RadioCheckedListener;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TreeCategoryPanel extends CategoryPanelBase {

	
	private BasePopup panel;
	private String initialSelection;
	private RadioGroup categoryGroup;
	private SelectionListener listener;
	private Context context;
	/**
	 * Upper bound for the sum of all slot ratios, checked each time a number button is pressed.
	 */
	private int maxRatio=10;
	private int screenWidth;
	private int screenHeight;
	private GridLayout gridLayout;
	DictNode lastSelectedItem;
	/**
	 * Repaints every slot when the checked one changes. The checked slot with no holder gets the
	 * auto-calculate selector, and an unchecked empty slot gets the normal selector. Any slot
	 * whose holder has an item or a ratio above zero gets the filled background, checked or not. A
	 * holder with no item and ratio 0 keeps whatever background it had.
	 */
	private RadioCheckedListener checkedListener = new RadioCheckedListener() {
		
		@Override
		public void onCheckedChangedTry(RadioGroup group, int checkedId)
				throws Exception {
			int count=categoryGroup.getChildCount();
			for(int i=0;i<count;i++)
			{
				RadioButton radioButton = (RadioButton) categoryGroup.getChildAt(i);
				SlotHolder slotHolder= (SlotHolder) radioButton.getTag();
				if(radioButton.getId()==checkedId)
				{
					if(slotHolder==null)
					{
						categoryGroup.getChildAt(i).setBackgroundResource(R.drawable.uni_cell_auto_calculate_selector);
					}
					else if(slotHolder.getItem()!=null||slotHolder.getIndex()>0)
					{
						categoryGroup.getChildAt(i).setBackgroundResource(R.drawable.panel_btn_normal);
					}
				}
				else
				{
					if(slotHolder==null)
					{
						categoryGroup.getChildAt(i).setBackgroundResource(R.drawable.uni_cell_normal_selector);
					}
					else if(slotHolder.getItem()!=null||slotHolder.getIndex()>0)
					{
						categoryGroup.getChildAt(i).setBackgroundResource(R.drawable.panel_btn_normal);
					}
				}
			}	
		}
	};
	List<DictNode> items;
	public TreeCategoryPanel(Context context, List<DictNode> items, TextView treeCategoryTextView, String s, String title) {

        this.context = context;
        this.initialSelection=s;
        this.panel = new BasePopup(context,false);
        panel.setContentViewLayout(ResourceUtils.getLayoutId(context, "uni_tree_category_panel"));
        // Screen size is read once here and used by buildCategoryButton to size every grid cell,
        // so it must be set before addCategoryButtons runs.
        Activity activity = (Activity)panel.getContentView().getContext();
        screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		this.items=new ArrayList<>();
		this.items = items;
		// The grid must be found before addCategoryButtons, which adds one cell to it per item.
		gridLayout=(GridLayout)panel.getContentView().findViewById(ResourceUtils.getViewId(context, "tree_category_panel"));
		((TextView)panel.getContentView().findViewById(ResourceUtils.getViewId(context, "panel_common_title_name"))).setText(title);
		
        ((Button)panel.getContentView().findViewById(ResourceUtils.getViewId(context, "panel_common_title_back"))).setOnClickListener(clickListener);
		((Button)panel.getContentView().findViewById(ResourceUtils.getViewId(context, "panel_common_clear"))).setOnClickListener(clickListener);
		((Button)panel.getContentView().findViewById(ResourceUtils.getViewId(context, "finish_edit"))).setOnClickListener(clickListener);		
		// Order matters: cells are added first, then setupPanel wires the number buttons, finds
		// categoryGroup (which every click handler reads) and applies initialSelection against the
		// stored items.
		addCategoryButtons();
		setupPanel();
    }
	private void addCategoryButtons() {
		   //code中含有"*"的字典项不生成按钮
		   for(int m=0; m<items.size(); m++)
		   {
			   if(!items.get(m).code.contains("*"))
			   {
			        TextView tv=new TextView(context);
		            buildCategoryButton(items.get(m),tv);
			   }
		   }

	}


	/**
	 * Collects, in slot order, the slots that have both an item and a nonzero ratio. Example:
	 * slots holding 6 with A and 4 with B give result "6_nameA:4_nameB" and resultCode
	 * "6_codeA:4_codeB", sum 10, so both strings reach the listener. Slots missing either part are
	 * left out of both strings.
	 */
	private void submit() {
		List<SlotHolder> slotHolderList=new ArrayList<>();
		int allRadioCount=categoryGroup.getChildCount();   //radiobutton总数
		int modifyCount=0;  //有设置内容的slotholder个数
		SlotHolder lastModified=null;
		//找出同时设置了比例和字典值的slotholder
		for(int i=0;i<allRadioCount;i++)
		{
			Object tag = categoryGroup.getChildAt(i).getTag();
			if(tag!=null)
			{
				 SlotHolder sh =(SlotHolder)tag;
				// Counts every tagged slot, including those with only a ratio or only an item, so
				// the default below applies only when exactly one slot was touched.
				modifyCount++;
				lastModified=sh;
				 if(sh.getIndex()!=0&&sh.getItem() != null)
				 {
					 slotHolderList.add(sh);
				 }
			}
			
		}
		//只选择了一个字典值且没有设置比例时，默认该值占10成
    	if(modifyCount==1&&slotHolderList.size()==0)
		{
			 Object tag = lastModified;
			 if(tag!=null)
			 {
				 SlotHolder sh =(SlotHolder)tag;
				 // The default fires only for a slot with an item and ratio 0; the 10 is written
				 // into the holder that stays on the radio button, not into a copy.
				 if(sh.getIndex()==0&&sh.getItem() != null)
				 {
					 sh.setIndex(10);
					 slotHolderList.add(sh);
				 }
			 }
		}
		StringBuffer result = new StringBuffer();   
		StringBuffer resultCode = new StringBuffer();
		// Distinctness here is by code string, whereas item clicks reject only the same DictNode
		// reference.
		Set<String> codeSet = new HashSet<>();
		int index=0;
		int t=0;
		for (SlotHolder slotHolder : slotHolderList) {   /*只有item不为空且比例不为0时，结果才加进*/
			if(slotHolder.getItem() != null && slotHolder.getIndex() !=0)
			{
				t++;
				index+=slotHolder.getIndex();
				result.append(slotHolder.getIndex()).append("_").append(slotHolder.getItem().name).append(":");
				resultCode.append(slotHolder.getIndex()).append("_").append(slotHolder.getItem().code).append(":");
				codeSet.add(slotHolder.getItem().code);
			}
			
		}
		/**删除最后一个":"*/
		if(result.length() > 0){
			// Drops the trailing separator, e.g. "6_A:4_B:" becomes "6_A:4_B".
			result.deleteCharAt(result.length()-1);
		}
		if(resultCode.length() > 0){
			resultCode.deleteCharAt(resultCode.length()-1);
		}
		/**结果有两种：一种是比例和字典中的名称组合(result)，一种是比例和字典中的code值组合(resultCode)*/
        if(result.toString().equals(""))
        {
        	// When no slot is complete both strings are empty and are sent without the sum check,
        	// so finishing an empty panel reports an empty selection.
        	notifyResult(result.toString(),resultCode.toString());
        }
        else if(index!=10)
        {
        	// Example: ratios 6 and 3 sum to 9 and stop here with a toast; nothing is sent and the
        	// panel stays open.
        	Toast.makeText(context,"树种所占比率之和应该为10",Toast.LENGTH_SHORT).show();
        }
        else if(codeSet.size() < t)
        {
        	Toast.makeText(context,"选择树种的列表中有相同树种，所以不能进行完成",Toast.LENGTH_SHORT).show();
        }
        else
        {
        	notifyResult(result.toString(),resultCode.toString());
        }
		
 	}
	/**
	 * Attaches the shared clickListener to the ten number buttons, then checks the first slot
	 * before applySelections runs, so a restored first slot ends with the filled background rather
	 * than the auto-calculate one set here.
	 */
	private  void setupPanel(){
		
		((Button)panel.getContentView().findViewById(ResourceUtils.getViewId(context, "tc_num1"))).setOnClickListener(clickListener);
		((Button)panel.getContentView().findViewById(ResourceUtils.getViewId(context, "tc_num2"))).setOnClickListener(clickListener);
		((Button)panel.getContentView().findViewById(ResourceUtils.getViewId(context, "tc_num3"))).setOnClickListener(clickListener);
		((Button)panel.getContentView().findViewById(ResourceUtils.getViewId(context, "tc_num4"))).setOnClickListener(clickListener);
		((Button)panel.getContentView().findViewById(ResourceUtils.getViewId(context, "tc_num5"))).setOnClickListener(clickListener);
		((Button)panel.getContentView().findViewById(ResourceUtils.getViewId(context, "tc_num6"))).setOnClickListener(clickListener);
		((Button)panel.getContentView().findViewById(ResourceUtils.getViewId(context, "tc_num7"))).setOnClickListener(clickListener);
		((Button)panel.getContentView().findViewById(ResourceUtils.getViewId(context, "tc_num8"))).setOnClickListener(clickListener);
		((Button)panel.getContentView().findViewById(ResourceUtils.getViewId(context, "tc_num9"))).setOnClickListener(clickListener);
		((Button)panel.getContentView().findViewById(ResourceUtils.getViewId(context, "tc_num10"))).setOnClickListener(clickListener);


		categoryGroup = (RadioGroup) panel.getContentView().findViewById(ResourceUtils.getViewId(context, "tree_cate_group"));
		categoryGroup.setOnCheckedChangeListener(checkedListener);
		this.categoryGroup.check(categoryGroup.getChildAt(0).getId());
		categoryGroup.getChildAt(0).setBackgroundResource(R.drawable.uni_cell_auto_calculate_selector);
		// The initial string is read as ratio_code pairs; pairs whose code matches no item are
		// dropped, and the later pairs move up into earlier slots.
		List<SlotHolder> slotHolders=parseSelections(initialSelection,items);
		applySelections(slotHolders);	
	
    }
	public void show()
    {
		PopupSizer.setScreenRelativeSize(panel, 0, 0);
    }

	/**
	 * Creates one grid cell showing code above name, tagged with its DictNode. Width comes from
	 * the longer screen side. Example, landscape 1920x1080: 1920*2/3 is 1280 in integer math,
	 * minus 16 is 1264, divided by 4.15 gives 304 after truncation, and the height is 1080/14 =
	 * 77.
	 */
	private void buildCategoryButton(final DictNode item, TextView tv) {
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		params.setMargins(2, 2, 2, 2);
		tv.setTextSize(14.0F);
		tv.setTextColor(Color.BLACK);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundResource(R.drawable.dictionary_layout_selector);
		//按屏幕方向计算按钮尺寸
		if(screenWidth > screenHeight)
		{
			tv.setWidth((int)((screenWidth*2/3-16)/4.15));
			tv.setHeight(screenHeight/14);
		}
		// Portrait uses the height as the long side, so 1080x1920 yields the same 304 by 77 cell
		// as landscape.
		if(screenHeight > screenWidth)
		{
			tv.setWidth((int)((screenHeight*2/3-16)/4.15));
			tv.setHeight(screenWidth/14);
		}
		if(screenWidth == screenHeight)
		{
			// Square screens use the full width: 800x800 gives 784/4.25 = 184 wide and 800/8 = 100
			// high.
			tv.setWidth((int)((screenWidth-16)/4.25));
			tv.setHeight(screenHeight/8);
		}
		tv.setText(item.code + "\n" + item.name);
		tv.setTag(item);
		tv.setOnClickListener(new ViewClickListener(){
			@Override
			public void onClick_try(View v)
			{
				// A click writes into whichever slot is checked; a new SlotHolder is made for an
				// empty slot but is attached only after the duplicate check passes.
				lastSelectedItem = item;
				int currentTreeCateChecked = categoryGroup.getCheckedRadioButtonId();
				RadioButton currentRadioBtn = (RadioButton) categoryGroup.findViewById(currentTreeCateChecked);
				SlotHolder currentSlotholder;
				if(currentRadioBtn.getTag()==null)
				{
					currentSlotholder = new SlotHolder();
				}
				else
				{
					currentSlotholder=(SlotHolder)currentRadioBtn.getTag();
				}
				int count=categoryGroup.getChildCount();
				//其他单元中是否已经选择了同一个字典值
				boolean duplicated=false;
				for(int i=0;i<count;i++)
				{
					RadioButton radioButton = (RadioButton) categoryGroup.getChildAt(i);
					// Duplicates are found by DictNode reference, not by code. The checked slot
					// itself is skipped, so clicking its own item again is allowed.
					if(radioButton.getId()!=currentTreeCateChecked && radioButton.getTag()!=null
							&& ((SlotHolder)radioButton.getTag()).getItem()==item)
					{
						duplicated=true;
						break;
					}
				}
				if(duplicated)
				{
					Toast.makeText(context,"已经选择了一个相同的字典值，不能重复选择",Toast.LENGTH_SHORT).show();
					return;
				}
				currentSlotholder.setItem(item);
				currentRadioBtn.setTag(currentSlotholder);
				currentRadioBtn.setText(formatLabel(currentSlotholder));
				currentRadioBtn.setTextColor(context.getResources().getColor(R.color.black));
				currentRadioBtn.setBackgroundResource(R.drawable.panel_btn_normal);
				// updateHighlights advances the check only when this slot now has both a ratio and
				// an item.
				updateHighlights(currentTreeCateChecked,currentSlotholder,count);
			}
		});
		gridLayout.addView(tv,params);
	}
 
	/**
	 * Shared handler for the number, back, clear and finish buttons, told apart by view ids that
	 * are resolved by name on every click.
	 */
	public ViewClickListener clickListener = new ViewClickListener(){
		@Override
		public void onClick_try(View v)
				throws Exception
		{
			int vv = v.getId();
			if(vv==ResourceUtils.getViewId(context, "tc_num1")||vv==ResourceUtils.getViewId(context, "tc_num2")||vv==ResourceUtils.getViewId(context, "tc_num3")||vv==ResourceUtils.getViewId(context, "tc_num4")
				||vv==ResourceUtils.getViewId(context, "tc_num5")||vv==ResourceUtils.getViewId(context, "tc_num6")||vv==ResourceUtils.getViewId(context, "tc_num7")||
				vv== ResourceUtils.getViewId(context, "tc_num8")||vv==ResourceUtils.getViewId(context, "tc_num9")||vv==ResourceUtils.getViewId(context, "tc_num10"))
			{
				// The ratio comes from the button's text, so these labels must parse as integers
				// for parseInt below.
				String strTemp  = ((Button)v).getText().toString();
				int currentTreeCateChecked = categoryGroup.getCheckedRadioButtonId();
				RadioButton currentRadioBtn = (RadioButton) categoryGroup.findViewById(currentTreeCateChecked);
				SlotHolder currentSlotholder;
				if(currentRadioBtn.getTag()==null)
				{
					currentSlotholder = new SlotHolder();
				}
				else
				{
					currentSlotholder=(SlotHolder)currentRadioBtn.getTag();
				}
				// A "0" press turns a current ratio of 1 into 10, so tapping 1 then 0 sets 10.
				// With any other current ratio it is refused with a toast.
				if(("0").equals(strTemp))
				{
					if(currentSlotholder.getIndex() != 1)
					{
						Toast.makeText(context,"输入的比例值没有意义，不能进行添加",Toast.LENGTH_SHORT).show();
						return;
					}
					else
					{
						strTemp = "10";
					}
				}
				int count=categoryGroup.getChildCount();   //radiobutton总数
				int index=0;
				// Sums the ratios of the other slots only, so the checked slot's old ratio is
				// replaced, not added to. Example: others hold 7, so pressing 4 gives 11 >
				// maxRatio and is refused, while pressing 3 is accepted.
				for(int i=0;i<count;i++)
				{
					RadioButton radioButton = (RadioButton) categoryGroup.getChildAt(i);
					if(radioButton.getId()!=currentTreeCateChecked)
					{
						if(radioButton.getTag()!=null)
						{
							 SlotHolder sh =(SlotHolder)radioButton.getTag();
							 index+=sh.getIndex();
						}
						
					}
				}
				int addIndex=Integer.parseInt(strTemp);
				if(index+addIndex>maxRatio)
				{
					Toast.makeText(context,"输入的比例值之和超过最大比例，不能进行添加",Toast.LENGTH_SHORT).show();
					return;
				}
				else
				{
					currentSlotholder.setIndex(addIndex);
					currentRadioBtn.setTag(currentSlotholder);
					currentRadioBtn.setText(formatLabel(currentSlotholder));
					currentRadioBtn.setTextColor(context.getResources().getColor(R.color.black));
					currentRadioBtn.setBackgroundResource(R.drawable.panel_btn_normal);
					updateHighlights(currentTreeCateChecked,currentSlotholder,count);	
				}	     
			}     
			if(vv==ResourceUtils.getViewId(context, "panel_common_title_back"))
			{
				 close();
            }  
            else if(vv==ResourceUtils.getViewId(context, "finish_edit"))
            {
            	submit();
            }  
            else if(vv==ResourceUtils.getViewId(context, "panel_common_clear"))
			{
            	// Clear empties only the tagged slots and resets their label to the placeholder
            	// text, then checks the first slot and gives it the auto-calculate background.
            	int count=categoryGroup.getChildCount();
				for(int i=0;i<count;i++)
				{
					RadioButton radioButton = (RadioButton) categoryGroup.getChildAt(i);
					if(radioButton.getTag()!=null)
					{
						radioButton.setTag(null);
						radioButton.setBackgroundResource(R.drawable.uni_cell_normal_selector);
						radioButton.setTextColor(context.getResources().getColor(R.color.black));
						radioButton.setText("新建");
					}
				}
				categoryGroup.check(categoryGroup.getChildAt(0).getId());
				categoryGroup.getChildAt(0).setBackgroundResource(R.drawable.uni_cell_auto_calculate_selector);
			} 
		}
	};
	public void close()
    {

		panel.dismiss();
    }
	/**
	 * Only one listener is kept; a later call replaces the earlier one.
	 */
	public void setListener(SelectionListener l) {
		
		 listener=l;
	}
    public interface SelectionListener {
        void onSelectionChanged(TreeCategoryPanel p, boolean hasChanged, DictNode selectedItem, String tag);
    }

	/**
	 * Puts the ratio on the first line and the item name on the second. Ratio 6 with name X gives
	 * "6\nX", an item with ratio 0 gives "\nX", and a null holder gives "".
	 */
	public String formatLabel(SlotHolder sh) {
		StringBuffer result = new StringBuffer();
		if(sh != null)
		{
			if(sh.getIndex() > 0)
			{
				result.append(sh.getIndex());
			}
			if(sh.getItem() != null)
			{				
				result.append("\n").append(sh.getItem().name);
			}
		}
		return result.toString();
	}
	/**
	 * Splits "ratio_value" pairs on ":" then "_" and keeps the part after "_", while parseRatios
	 * keeps the part before. Example: "6_A:4_B" gives [A, B] here and [6, 4] there. A piece
	 * without exactly one "_" is skipped by both methods, so the two lists stay index-aligned.
	 */
	public List<String> parseNames(String v)
	{
        List<String> result = new ArrayList<>();
		String[] s1 = v.split(":");
		if(s1.length > 0)
		{
			for(String s2 : s1)
			{
				String[] s3 = s2.split("_");
				if(s3 != null && s3.length==2)
				{
					result.add(s3[1]);
				}
			}
		}
		return result;
	}
	public List<String> parseRatios(String v)
	{
		List<String> result = new ArrayList<>();
		String[] s1 = v.split(":");
		if(s1.length > 0)
		{
			for(String s2 : s1)
			{
				String[] s3 = s2.split("_");
				if(s3 != null && s3.length==2)
				{
					result.add(s3[0]);
				}
			}
		}
		return result;
	}

    /**
     * Linear search by exact code; the first match wins and null is returned when none matches.
     */
    private DictNode findItemByCode(String v, List<DictNode> l){
		for (DictNode item: l) {
			if(item.code.equals(v)){
				return item;
			}
		}
		return null;
	}
	/**
	 * Null or empty input yields an empty list. A ratio that is not an integer makes parseInt
	 * throw NumberFormatException, which propagates out of the constructor.
	 */
	private List<SlotHolder> parseSelections(String t,List<DictNode> ItemList)
	{
		List<SlotHolder> slotHolderList=new ArrayList<>();
		if(t != null && !t.equals(""))
		{
			List<String> selected = parseNames(t);
			List<String> ratios = parseRatios(t);
			int len = selected.size();
			for(int i=0; i<len; i++){
				String item = selected.get(i);
				DictNode dictNode=findItemByCode(item, ItemList);
				if(dictNode != null){
					SlotHolder sh = new SlotHolder();
					sh.setItem(dictNode);
					sh.setIndex(Integer.parseInt(ratios.get(i)));
					slotHolderList.add(sh);
				}
			}
		}
		return slotHolderList;
	}
	/**
	 * Acts only when a listener is set. hasChanged compares the name-form result with the initial
	 * string, and both strings travel in a new DictNode with an empty third argument.
	 */
	private void notifyResult(String result,String finalResult){
		if(listener != null){
			boolean hasChanged = !result.equals(initialSelection);
            DictNode dictNode=new DictNode(result,finalResult,"");
			listener.onSelectionChanged(this, hasChanged,dictNode,"");
		}
	}
	//把解析好的集合依次设置到各个radiobutton上
	private void applySelections(List<SlotHolder> slotHolders) {
		int count = categoryGroup.getChildCount();
		int slotHolderSize=slotHolders.size();
		for(int i=0;i<count && i<slotHolderSize;i++){
			RadioButton radioButton = (RadioButton) categoryGroup.getChildAt(i);
			radioButton.setTag(slotHolders.get(i));
			radioButton.setText(formatLabel(slotHolders.get(i)));
			radioButton.setTextColor(context.getResources().getColor(R.color.black));
			radioButton.setBackgroundResource(R.drawable.panel_btn_normal);
            
		}  
		
	}
	//刷新各个radiobutton的状态（背景和选择）
	private void updateHighlights(int currentChecked,SlotHolder slotHolder,int tcCount){
		 try
		 {
			 for(int i=0;i<tcCount;i++){
				 RadioButton currentRadioButton=(RadioButton)categoryGroup.getChildAt(i);
				 RadioButton nextRadioButton=(RadioButton)categoryGroup.getChildAt(i+1);
				if(currentRadioButton.getId()==currentChecked)
				{
					if(slotHolder.getIndex()>0&&slotHolder.getItem()!=null)
					{
						 if(nextRadioButton==null)
						 {
							 categoryGroup.check(categoryGroup.getChildAt(i+1).getId());
							 categoryGroup.getChildAt(i+1).setBackgroundResource(R.drawable.uni_cell_auto_calculate_selector);
						 }
						 else
						 {
							 if((SlotHolder) nextRadioButton.getTag() == null)
							 {
								 categoryGroup.check(categoryGroup.getChildAt(i+1).getId());
								 categoryGroup.getChildAt(i+1).setBackgroundResource(R.drawable.uni_cell_auto_calculate_selector);
							 }
							 else
							 {
								 categoryGroup.check(categoryGroup.getChildAt(i+1).getId());
								 categoryGroup.getChildAt(i+1).setBackgroundResource(R.drawable.panel_btn_normal);
							 }
							 
						 }
				     }
				     
				 }
			 }
			
		 }
		 catch(Exception ex)
		 {
			 ex.printStackTrace();
		 }
	}
}
