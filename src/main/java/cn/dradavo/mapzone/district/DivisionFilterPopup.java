/*
 * Shows a drop-down popup for moving through administrative divisions, with a breadcrumb row of
 * the path chosen so far and a wrapping grid of the current node's children. Choosing the root or
 * a grid item posts a DistrictRecord of type 1, adds a crumb and loads that node's children from
 * DivisionDataManager. Tapping a crumb reloads that node's children, drops deeper crumbs and posts
 * type 2. Grid and crumb clicks also pass the node to DistrictLayerManager.applyDistrict.
 * showDivisionPath opens on an existing chain, such as the one findDivisionAtCenter builds, and
 * falls back to the top division when given none.
 */
package cn.dradavo.mapzone.district;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.DivisionNode;
import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.DivisionTreeNode;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class DivisionFilterPopup extends PopupWindow {

    private LinearLayout breadcrumbLayout;
    private DivisionGridAdapter adapter;
    private RecyclerView recyclerView;
    private final Context context;
    private Activity activity;

    public DivisionFilterPopup(Context activity, View contentView) {
        super();
        this.context = activity;
        // The same object as context is cast here, so the constructor needs an Activity.
        this.activity = (Activity) activity;
        this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.setBackgroundDrawable(new ColorDrawable());
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        View v =
                LayoutInflater.from(activity).inflate(R.layout.fragment_query_and_filter_zq, null);
        v.setClickable(true);
        initViews(v);
        setContentView(v);
        // Runs before the popup's own touch handling and always returns false, so it only watches
        // events and never consumes them.
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int eventX = (int) event.getX();
                int eventY = (int) event.getY();

                int left = v.getLeft();
                int top = v.getTop();
                int right = v.getRight();
                int bottom = v.getBottom();

                // 拖动到 view 边界之外时关闭弹窗
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Shifts the touch into the parent's coordinates, so it can be compared with
                    // left, top, right and bottom, which are relative to the parent.
                    eventX = eventX + left;
                    eventY = eventY + top;

                    String message =
                            "event x : " + eventX + " eventY: " + eventY + " view: top:" + top + " bottom: " + bottom + " left:" + left + " right: " + right;

                    // The top edge is not checked: a move above the view still counts as inside,
                    // while a move past left, right or bottom dismisses. With left 0, right 1080
                    // and bottom 600, a move to y 650 closes the popup.
                    if (eventX >= left && eventX <= right && (eventY <= bottom)) {
                        return false;
                    }

                    DivisionFilterPopup.this.dismissIfShowing();
                }
                return false;
            }
        });

    }

    /**
     * Posts type 1 on this path; crumb taps post type 2 instead.
     */
    private void selectDivision(DivisionNode division){
        EventBus.getDefault().post(new DistrictRecord(1, division));
        addCrumb(division);
        addChildrenDivision(division);
    }

    /**
     * Queries the children by level and code, stores them on the node and shows them in the grid;
     * an empty result empties the grid.
     */
    private void addChildrenDivision(DivisionNode division){
        ArrayList<DivisionTreeNode> children =
                DivisionDataManager.getInstance().queryChildDivisions(division.getLevel(), division.getCode());
        division.setChildren(children);
        adapter.setDivisions(children);
    }

    // 创建FlexboxLayoutManager
    private FlexboxLayoutManager createLayoutManager() {
        FlexboxLayoutManager manager = new FlexboxLayoutManager(context);
        manager.setFlexDirection(0);
        manager.setFlexWrap(1);
        manager.setAlignItems(4);
        return manager;
    }

    private void showRootDivision(){
        MzLog.logDebug("");
        DivisionNode rootDivision =
                DivisionDataManager.getInstance().queryTopDivision();
        // When there is no top-level row, the popup keeps an empty grid and no crumbs.
        if (rootDivision == null){
            return;
        }
        selectDivision(rootDivision);
    }

    /**
     * The touch interceptor calls this on every move outside the view, so it dismisses only while
     * the popup is showing.
     */
    public void dismissIfShowing(){
        if(this.isShowing()){
            this.dismiss();
        }
    }

    private void addCrumb(DivisionNode division){
        // The first crumb has no separator and later ones get "  >  " in front, for example A
        // followed by "  >  B".
        if (breadcrumbLayout.getChildCount() == 0){
            breadcrumbLayout.addView(createCrumbView(division, division.getName()));
            return;
        }

        breadcrumbLayout.addView(createCrumbView(division, "  >  " + division.getName()));
    }

    /**
     * 从给定的行政区划对象开始，沿其第一个子级逐级向下，展示行政区划层级路径.
     *
     * @param division
     */
    public void showDivisionPath(DivisionNode division){
        if(division == null){
            showRootDivision();
            return;
        }

        // 逐级向下
        while(division != null){
            addCrumb(division);
            List<DivisionTreeNode> parents = division.getChildren();
            if(parents.isEmpty()){
                break;
            }
            division = (DivisionNode) parents.get(0);
        }

        // The loop leaves division on the last node of the chain, so the grid shows that node's
        // children; it is null only if a child entry was null.
        if(division != null){
            addChildrenDivision(division);
        }
    }

    // 自定义方法，将PopupWindow 设置宽高 后 显示在父控件的下方
    public void showAt(View parent, int windowWidth, int windowHeight) {
        setWidth(windowWidth);
        setHeight(windowHeight);
        // Anchored under the parent with a 10 pixel vertical offset.
        showAsDropDown(parent, 0, 10);
    }

    private void initViews(View v) {
        breadcrumbLayout = v.findViewById(R.id.query_and_filter_zq_ll);
        // 获取 RecyclerView
        recyclerView = v.findViewById(R.id.query_and_filter_zq_gridview);

        // 创建 LayoutManager 并设置到 RecyclerView 中
        FlexboxLayoutManager layoutManager = createLayoutManager();
        recyclerView.setLayoutManager(layoutManager);

        adapter = new DivisionGridAdapter(activity);
        recyclerView.setAdapter(adapter);

        v.findViewById(R.id.fl_close_query_and_filter_zq_fragment)
                .setOnClickListener(closeListener);

        adapter.setOnItemClickListener(new DivisionGridAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                DivisionNode division =
                        (DivisionNode) view.getTag();

                selectDivision(division);

                // Only grid picks and crumb taps apply the district; the root shown by
                // showRootDivision is not applied.
                DistrictLayerManager.getInstance(context).applyDistrict(division);
            }
        });
    }

    private void removeCrumbsAbove(int level){
        MzLog.logDebug("");
        // 删除级次大于指定级次的面包屑（第一个面包屑不删除）
        for(int i = breadcrumbLayout.getChildCount() - 1; i > 0; --i){
            TextView crumb = (TextView) breadcrumbLayout.getChildAt(i);
            DivisionNode division = (DivisionNode) crumb.getTag();
            if(division.getLevel() > level){
                breadcrumbLayout.removeView((View) crumb);
            }
        }
    }

    private TextView createCrumbView(DivisionNode division, String name){
        TextView crumb =
                new TextView(activity);
        crumb.setTag(division);
        crumb.setText(name);
        crumb.setTextSize(12);
        //
        // 单行显示
        crumb.setSingleLine();
        crumb.setEllipsize(TextUtils.TruncateAt.END);
        crumb.setTextColor(activity.getResources().getColor(R.color.text_normal));

        // crumb item background
        crumb.setBackgroundResource(R.drawable.zq_grid_item_img_bg);
        crumb.setOnClickListener(new ViewClickListener() {
            @Override
            public void onClick_try(View view) throws Exception {
                DivisionNode division =
                        (DivisionNode) crumb.getTag();
                //
                // 更新当前选中节点.
                addChildrenDivision(division);

                // Keeps this crumb and the ones at or above its level, so the bar ends at the
                // tapped node.
                removeCrumbsAbove(division.getLevel());

                EventBus.getDefault().post(new DistrictRecord(2, division));

                DistrictLayerManager.getInstance(context).applyDistrict(division);
            }
        });
        return crumb;
    }

    /**
     * A field initialiser runs before the constructor body, so this listener is already set when
     * initViews attaches it.
     */
    ViewClickListener closeListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) throws Exception {
            // 如果是关闭按钮
            if (v.getId() == R.id.fl_close_query_and_filter_zq_fragment) {
                DivisionFilterPopup.this.dismiss();
            }
        }
    };

}
