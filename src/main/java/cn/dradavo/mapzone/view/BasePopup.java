/*
 * Base popup that shows a list of text items and reports taps: a tap dismisses the window first
 * and then forwards the event to the listener passed to the constructor. The six-argument
 * constructor sizes, builds and shows the window at once, either as a full-screen dimmed sheet at
 * the bottom of the content view or as a compact fixed-width list near the top right. The
 * subclasses shown here use the three-argument constructor instead, assign items, itemIds, width
 * and height themselves, and then call createDefaultContent and setContentView. Context is cast to
 * Activity for positioning, so it must be an Activity.
 */
package cn.dradavo.mapzone.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.PopupTextAdapter;
import cn.dradavo.mapzone.helper2.UiHelper;
import com.draderio.screen.DisplayUtil;
import com.calvira.dradavo.listener.ItemClickListener;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;

//基础弹窗
public class BasePopup extends PopupWindow {
    protected Context context;
    protected View anchorView;
    protected float density;
    /**
     * Pixel sizes; height holds the value passed to setHeight, and maxHeight is only assigned by
     * the six-argument constructor and by subclasses.
     */
    protected int width, height, maxHeight;
    protected ListView listView;
    private RelativeLayout contentLayout;
    protected ArrayList<String> items;
    protected ArrayList<Integer> itemIds;
    /**
     * Boxed flag read by createLayout; it stays null under the three-argument constructor, so
     * createLayout must only run after the six-argument constructor sets it, otherwise unboxing
     * throws NullPointerException.
     */
    protected Boolean fullScreen;

    /**
     * Minimal setup for subclasses: stores context, anchor and listener and sets focus and
     * background, but creates no content, sets no size and leaves items, itemIds and fullScreen
     * null, so the caller must fill these before building content.
     */
    public BasePopup(Context context, View anchorView, final AdapterView.OnItemClickListener onItemClickListener) {

        this.context = context;

        this.anchorView = anchorView;
        this.userItemClickListener = onItemClickListener;

        int height = anchorView.getHeight();// anchorView的高度

        density = context.getResources().getDisplayMetrics().density;
        setFocusable(true); // 得到焦点
        setOutsideTouchable(false); // 外部是否触摸


        setBackgroundDrawable(new ColorDrawable());
    }


    /**
     * Convenience form that always builds the compact, non-full-screen variant.
     */
    public BasePopup(Context context, View anchorView, ArrayList<Integer> itemIds, ArrayList<String> items, AdapterView.OnItemClickListener onItemClickListener) {
        this(context, anchorView, itemIds, items, false, onItemClickListener);
    }

    /**
     * Inflates one of two layouts depending on fullScreen and wires a PopupTextAdapter over
     * itemIds and items to the list; both branches route taps through itemClickListener, so
     * choosing a row dismisses before notifying the caller.
     */
    protected View createLayout() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        // 判断全屏还是布满anchorview，布满是true，需要包裹RelativeLayoutpopup_list_adapter_layout
        if (fullScreen) {
            view = inflater.inflate(R.layout.popup_list_adapter_layout, null);
            // contentLayout is only assigned in this branch, which setContentGravity relies on.
            contentLayout = (RelativeLayout) view.findViewById(R.id.ll_pop_content);
            listView = (ListView) view.findViewById(R.id.lv_listadapter_popup);
            PopupTextAdapter customListAdapter = new PopupTextAdapter(context, itemIds, items);

            customListAdapter.setArrayStyle(true);
            listView.setAdapter(customListAdapter);

            listView.setOnItemClickListener(itemClickListener);

            // In full-screen mode a tap on the surrounding content layout, outside the list,
            // dismisses the popup.
            contentLayout.setOnClickListener(new ViewClickListener() {

                @Override
                public void onClick_try(View v) throws Exception {
                    dismiss();

                }
            });
        } else {
            view = inflater.inflate(R.layout.popup_lvadapter_layout, null);
            listView = (ListView) view.findViewById(R.id.lv_listadapter_popup);
            PopupTextAdapter customListAdapter = new PopupTextAdapter(context, itemIds, items);
            listView.setAdapter(customListAdapter);
            // 点击条目后关闭弹窗并回调外部监听
            listView.setOnItemClickListener(itemClickListener);

        }

        return view;
    }


    /**
     * Estimates height at 50 dp per row, e.g. 4 items at density 2.0 give 400 px; items must be
     * non-null.
     */
    public int getPopupHeight() {

        return (int) (items.size() * 50 * density);
    }

    /**
     * This initializer runs before any constructor body, but userItemClickListener is only read at
     * tap time, after construction has set it.
     */
    ItemClickListener itemClickListener = new ItemClickListener() {

        @Override
        public void onItemClickTry(AdapterView<?> arg0, View arg1, int index, long arg3) {
            // Dismiss first so the window is closed before the caller's handler runs.
            dismiss();
            userItemClickListener.onItemClick(arg0, arg1, index, arg3);
        }
    };
    private final AdapterView.OnItemClickListener userItemClickListener;

    public ItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    /**
     * Looks up the platform status_bar_height dimension by name; returns its pixel size, or -1
     * when the resource id is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
            return result;
        }
        return -1;
    }

    public void showAtTopRight() {
        // 8 dp inset, e.g. 24 px at density 3.
        float reduce = 8 * context.getResources().getDisplayMetrics().density;
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View view = getDecorView();
        // Places the window 8 dp from the right edge, just under the title bar: y = status bar +
        // title_height - 8 dp, e.g. 72 + 144 - 24 = 192 px at density 3; a -1 status bar result
        // shifts this by one pixel.
        showAtLocation(view, Gravity.TOP | Gravity.RIGHT, (int) reduce, (int) (getStatusBarHeight() + context.getResources().getDimensionPixelSize(R.dimen.title_height) - reduce));
    }


    private View getDecorView() {
        // Returns the activity's android.R.id.content view as the parent for showAtLocation; a
        // non-Activity context makes the cast throw ClassCastException.
        return ((Activity) context).getWindow().findViewById(android.R.id.content);
    }

    /**
     * Full constructor: sizes the window, builds content with createLayout and shows it
     * immediately, so it must run when the activity can host a popup window.
     */
    public BasePopup(Context context, View anchorview, ArrayList<Integer> itemIds, ArrayList<String> items, boolean isAnchorBG, AdapterView.OnItemClickListener onItemClickListener) {
        this.context = context;
        this.anchorView = anchorview;
        this.userItemClickListener = onItemClickListener;
        width = context.getResources().getDimensionPixelSize(R.dimen.pop_width);
        height = anchorview.getHeight();// anchorView的高度
        density = context.getResources().getDisplayMetrics().density;
        maxHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        // WRAP_CONTENT is -2 and the row product is never negative, so the min yields WRAP_CONTENT
        // and the window wraps its content.
        height = Math.min(items.size() * DisplayUtil.getToolbarHeight((Activity) context), maxHeight);
        setWidth(width); // 设置PopupWindow的外部宽
        setHeight(height); // 该设置用于指定显示的实际高度
        // Assigned before createLayout, which reads items, itemIds and fullScreen.
        this.items = items;
        this.itemIds = itemIds;
        this.fullScreen = isAnchorBG;
        setFocusable(true); // 得到焦点
        setOutsideTouchable(false); // 外部是否触摸

        View contentView = createLayout();
        setContentView(contentView);

        showPopupWindow(isAnchorBG);


    }

    /**
     * Only valid in full-screen mode; contentLayout is null otherwise.
     */
    private void setContentGravity(int gravity) {
        contentLayout.setGravity(gravity);
    }


    /**
     * Full-screen mode replaces the fixed size with MATCH_PARENT and shows a dimmed sheet at the
     * bottom of the content view with an entry animation on the list; otherwise the compact list
     * goes to the top right.
     */
    private void showPopupWindow(boolean isAnchorBG) {


        //软件界面从下往上抬起开始动画设置和具体动画效果设置
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (isAnchorBG) {
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            // Translucent black backdrop across the whole screen; the list is pushed to the bottom
            // by setContentGravity and the remaining area dismisses on tap.
            setBackgroundDrawable(new ColorDrawable(0x66000000));
            listView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.pop_menu_land_in));
            setContentGravity(Gravity.BOTTOM);
            showAtLocation(getDecorView(), Gravity.BOTTOM, 0, 0);
        } else {
            // Empty drawable, so the compact list has no dimmed backdrop.
            setBackgroundDrawable(new ColorDrawable());
            showAtTopRight();
        }
    }

    /**
     * Default content for subclasses built with the three-argument constructor: a plain list with
     * no full-screen wrapper; it also registers a dismiss listener that sets the activity window
     * alpha back to 1.0 when the popup closes.
     */
    protected View createDefaultContent() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_lvadapter_layout, null);
        listView = (ListView) view.findViewById(R.id.lv_listadapter_popup);
        PopupTextAdapter customListAdapter = new PopupTextAdapter(context, itemIds, items);
        listView.setAdapter(customListAdapter);
        listView.setOnItemClickListener(itemClickListener);
        // popupWindow窗口关闭，恢复整体alpha
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                UiHelper.setWindowAlpha(1.0f, (Activity) context);
            }
        });

        return view;
    }

}
