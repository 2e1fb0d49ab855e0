/*
 * Keeps a one-row breadcrumb of administrative divisions for the map centre, with one TextView tab
 * per level and each tab holding its DivisionNode as its tag. rebuildTabs fills the row from
 * DivisionDataManager by following the first child at every level. DistrictRecord events that
 * arrive through EventBus then replace or trim tabs. A click on the row, its outer layout or its
 * image turns the tabs back into a single parent-to-child chain, passes the topmost node to
 * DistrictLayerManager's popup and turns the arrow up until collapseArrow turns it down. The views
 * must be bound before rebuildTabs runs, and the EventBus registration made in createView is
 * undone in onDestroyViewTry.
 */
package cn.dradavo.mapzone.district;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.BaseMainActivity;
import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.DivisionNode;
import cn.dradavo.mapzone.wiget.offline.ui.administrativedivision.DivisionTreeNode;

import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MzLog;
import com.calvira.dradavo.view.DialogUtils;

import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AdminDivisionFilterFragment extends BaseFragment {
    View rootView = null;

    private ImageView arrowImage;

    /**
     * Holds the tabs in order from the largest division at index 0 to the smallest at the end;
     * when no division is known it holds one placeholder tab whose tag is null.
     */
    LinearLayout tabContainer;//上面的区县
    /**
     * One listener is shared by the tab row, the outer layout and the image, so a click on any of
     * them opens the same popup.
     */
    ViewClickListener clickListener = new ViewClickListener() {

        @Override
        public void onClick_try(View v) throws Exception {

            // A null result covers both an empty row and the lone placeholder tab, so the user
            // gets a message instead of an empty popup.
            DivisionNode div = getSelectedDivision();
            if (div == null) {
                DialogUtils.showMessageDialog(v.getContext(), "无政区信息。");
                return;
            }
            DistrictLayerManager.getInstance(activity).showDistrictPopup(div);
            arrowImage.setImageResource(R.drawable.ic_arrow_up);
        }
    };

    // 删除比指定政区层级更深的 Tab
    private void removeDeeperTabs(DivisionNode division) {
        // Example: with tabs at levels 1, 2 and 3 and a division at level 2, only the level-3 tab
        // goes.
        int _lv = division.getLevel();
        // The loop runs backwards so a removal does not shift the tabs still to be visited, and it
        // stops above index 0 so the first tab always stays.
        for (int i = tabContainer.getChildCount() - 1; i > 0; i--) {
            TextView tv = (TextView) tabContainer.getChildAt(i);
            DivisionNode div = (DivisionNode) tv.getTag();
            if (div.getLevel() > _lv)
                tabContainer.removeView(tv);

        }
    }

    // 获取选中的政区
    private DivisionNode getSelectedDivision() {
        MzLog.logDebug("");

        DivisionNode top = null;
        if (tabContainer == null || tabContainer.getChildCount() == 0) {
            return top;
        }

        int count = tabContainer.getChildCount();
        // A single tab with a null tag is the placeholder added by rebuildTabs.
        if (count == 1 && ((DivisionNode) tabContainer.getChildAt(0).getTag()) == null) {
            return null;
        }

        // 倒序遍历：底部（小政区） → 顶部（大政区）
        DivisionNode child = null;
        // Walking from the smallest division back to the largest, each node is given the node
        // visited before it as its only child, so tabs A > B > C yield the chain A -> B -> C and A
        // is returned.
        for (int i = count - 1; i >= 0; i--) {
            View tv = tabContainer.getChildAt(i);
            // The tags are the very nodes the tabs were built from, so clearing their children
            // here also changes those node objects for any other code that holds them.
            DivisionNode div = (DivisionNode) tv.getTag();
            //清空Node的子Node，只保留选中的链路
            div.getChildren().clear();
            if (child != null) {
                div.addChild(child);
            }
            child = div;
            top = div;
        }
        return top;
    }


    /**
     * Assigned in onCreateTry and used by createTabView and rebuildTabs, which casts it to
     * BaseMainActivity to reach the map.
     */
    private Activity activity;

    @Override
    public View createView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_show_filter_zq, container,
                false);
        bindViews();
        // bindViews has to run first because rebuildTabs writes into tabContainer.
        rebuildTabs();
        // Registration happens here, together with the view, and is paired with the unregister
        // call in onDestroyViewTry.
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onCreateTry(Bundle savedInstanceState) {
        super.onCreateTry(savedInstanceState);
        activity = getActivity();
    }

    private void bindViews() {
        tabContainer = (LinearLayout) rootView.findViewById(R.id.show_filter_zq_title_ll);
        tabContainer.setOnClickListener(clickListener);


        rootView.findViewById(R.id.show_filter_zq_ll).setOnClickListener(clickListener);
        rootView.findViewById(R.id.show_filter_zq_img).setOnClickListener(clickListener);

        arrowImage = (ImageView) rootView.findViewById(R.id.show_filter_zq_arrow);
    }

    @Override
    public void onDestroyViewTry() throws Exception {
        super.onDestroyViewTry();
        EventBus.getDefault().unregister(this);
    }

    public void rebuildTabs() {
        MzLog.logDebug("");

        tabContainer.removeAllViews();
        // The division is looked up at the centre of the map held by the host activity.
        MapControl map = ((BaseMainActivity) activity).getMapControl();
        DivisionNode div = DivisionDataManager.getInstance().findDivisionAtCenter(map);
        if (div == null) {
            tabContainer.addView(createTabView(null, "无政区信息"));
            return;
        }

        // Each pass appends one tab and then goes down to the first child. For example, a city
        // whose first child is a county and whose county has no children yields two tabs.
        while (div != null) {
            appendTab(div);
            List<DivisionTreeNode> children = div.getChildren();
            if (children.isEmpty()) break;
            div = (DivisionNode) children.get(0); // 迭代子政区
        }
    }

    /**
     * Events are handled on the main thread because the handler adds and removes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DistrictRecord record) {
        DivisionNode _dv = record.getDistrict();
        int _lv = record.getLevel();
        // A level-1 record adds or replaces a tab, a level-2 record trims tabs below the record's
        // division, and records at any other level are ignored.
        if (_lv == 1)
            updateTabs(_dv);
        else if (_lv == 2) {
            removeDeeperTabs(_dv);
        }
    }

    public void collapseArrow() {
        arrowImage.setImageResource(R.drawable.ic_arrow_down);
    }

    private void appendTab(DivisionNode div) {
        // Only the first tab has no "  >  " separator, so the row reads as a path.
        if (tabContainer.getChildCount() == 0) {
            tabContainer.addView(createTabView(div, div.getName()));// 例如：景谷市
        } else {
            tabContainer.addView(createTabView(div,
                    "  >  " + div.getName()));//例如 简州市 > 通车赐村
        }
    }

    private void updateTabs(DivisionNode newDivision) {
        if (newDivision == null) return;
        int cnt = 0;
        TextView tab = null;
        cnt = tabContainer.getChildCount();
        // The placeholder is dropped first, so a real division can become the first tab.
        if (cnt == 1 && ((DivisionNode) tabContainer.getChildAt(0).getTag()) == null) {
            tabContainer.removeAllViews();
            cnt = 0;
        }
        int _level = newDivision.getLevel();

        // Once any real tab exists, a division at the manager's minimum level is ignored.
        if (cnt >= 1) {
            if (newDivision.getLevel() == DivisionDataManager.getInstance().getMinLevel())
                return;
        }


        // Runs from the end down to index 1, removing deeper tabs, and stops after replacing one
        // tab at the same level whose getCode differs by reference.
        for (int i = cnt - 1; i > 0; i--) {
            tab = (TextView) tabContainer.getChildAt(i);
            DivisionNode div = (DivisionNode) tab.getTag();//要移除的

            if (i == 0) break;
            int _lv = div.getLevel();
            if (_lv == _level) {
                // Example: with tabs at levels 1, 2 and 3 and a new level-2 node with a different
                // code, the level-3 tab is removed, then the old level-2 tab, and appendTab makes
                // the row levels 1 and 2.
                if (div.getCode() != newDivision.getCode()) {//不相等移除原来的页面
                    tabContainer.removeView(tab);
                    break;
                }
            } else if (_lv > _level) tabContainer.removeView(tab);
        }


        // 即使cnt==0，也要重建
        appendTab(newDivision);
    }

    private TextView createTabView(DivisionNode div, String text) {
        TextView tab = new TextView(activity);
        // The tag is the link from a tab back to its node and is null only for the placeholder.
        tab.setTag(div);
        tab.setText(text);
        tab.setTextSize(12);
        tab.setSingleLine();
        tab.setEllipsize(TextUtils.TruncateAt.END);
        tab.setTextColor(activity.getResources().getColor(R.color.text_normal));
        return tab;
    }
}
