/*
 * Shows the selected division's name as a label in the download panel, and in portrait lets a tap
 * on it reopen the division list. setDivision must be called before the view is created, because
 * createView builds the label text from it. When the configured level is 1 the label is built from
 * fixed depth positions; otherwise it is built by walking up to two parents. Stopping the fragment
 * clears DownloadOfflineView.pendingDownload, which AdministrativeDivisionFragment sets after
 * binding a shape.
 */
package cn.dradavo.mapzone.wiget.offline.ui.administrativedivision;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.wiget.offline.DownloadOfflineView;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.config.AppConfig;
import com.calvira.dradavo.listener.ViewClickListener;

/**
 * 政区标识
 */

public class DivisionFlagFragment extends BaseFragment {
    private TextView nameTextView;
    private LinearLayout container;
    /**
     * Stays empty when no division was set before createView.
     */
    private String text = "";
    private int orientation;
    private Configuration configuration;
    private DivisionNode division;
    private View rootView;

    private void initView(View view) {
        nameTextView = view.findViewById(R.id.administrative_division_tv);

        nameTextView.setText(text);
        // Only portrait shows the icon, the click handler and the compact sizing; in landscape the
        // label is text only.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            view.findViewById(R.id.ll_administrative_division_Iv).setVisibility(
                    View.VISIBLE);
            container = (LinearLayout) view.findViewById(R.id.administrative_division_ll);

            container.setOnClickListener(new ViewClickListener() {

                @Override
                public void onClick_try(View v) throws Exception {
                    AdministrativeDivisionFragment adminDivisionFragment = new AdministrativeDivisionFragment();
                    // Mode 1 makes the new list restore the saved tree and scroll position instead
                    // of reloading from the root.
                    adminDivisionFragment.setMode(1);

                    ((View) getActivity().findViewById(
                            R.id.ll_show_popup_window_download_offline))
                            .setVisibility(View.VISIBLE);
                    FragmentTransaction transaction = getActivity()
                            .getSupportFragmentManager().beginTransaction();

                    transaction.replace(R.id.fl_show_popup_window_download_offline,
                            adminDivisionFragment);
                    transaction.commit();
                }
            });

            //铺满模式设置相应大小
            if (DownloadOfflineView.compactLayout) {
                View ll = view
                        .findViewById(R.id.administrative_division_ll);
                View iv = view
                        .findViewById(R.id.ll_administrative_division_Iv);
                // Sizes are dp converted to px; for example, 40 dp at density
                // 2.0 gives 80 px.
                LinearLayout.LayoutParams llPara = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) (40 * this.getActivity().getResources().getDisplayMetrics().density));
                ll.setLayoutParams(llPara);
                LinearLayout.LayoutParams ivPara = new LinearLayout.LayoutParams(
                        (int) (50 * this.getActivity().getResources().getDisplayMetrics().density),
                        (int) (40 * this.getActivity().getResources().getDisplayMetrics().density));
                iv.setLayoutParams(ivPara);
            }
        }

    }

    /**
     * Builds the name by depth: 4 gives two parts, 5 gives three, 6 gives four, and any other
     * depth gives an empty string. For example, a depth-5 node X with parent Y and grandparent Z
     * becomes "Z，Y，X", joined with full-width commas. The node must have enough parents for its
     * depth.
     */
    private String buildFullName() {
        String fullName = "";
        String countryName = "";
        String cityName = "";
        String provinceName = "";
        String townName = "";

        if (division.getDepth() == 5) {
            countryName = division.getName();
            cityName = division.getParent().getName();
            provinceName = division.getParent()
                    .getParent().getName();
            fullName = provinceName + "，" + cityName + "，" + countryName;
        } else if (division.getDepth() == 6) {
            townName = division.getName();
            countryName = division.getParent().getName();
            cityName = division.getParent()
                    .getParent().getName();
            provinceName = division
                    .getParent().getParent().getParent()
                    .getName();
            fullName = provinceName + "，" + cityName + "，" + countryName + "，"
                    + townName;
        } else if (division.getDepth() == 4) {
            cityName = division.getName();
            provinceName = division.getParent().getName();

            fullName = provinceName + "，" + cityName;
        }
        return fullName;
    }

    private void updateText() {

        if (division != null) {
            // Level 1 uses the fixed-depth name; every other level uses getDisplayName. A null
            // division leaves the text unchanged.
            if (AppConfig.getInstance().getMaxRetries() == 1)
                text = buildFullName();
            else
                text = getDisplayName();
        }

    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_political_flag, null);
        configuration = getActivity().getResources().getConfiguration();
        orientation = configuration.orientation;
        // Must come before initView, which copies text into the label.
        updateText();
        initView(rootView);
        return rootView;

    }

    @Override
    public void onStopTry() throws Exception {
        super.onStopTry();

        // Clears the flag so that a later shape binding decides afresh whether to open the panel.
        DownloadOfflineView.pendingDownload = false;
    }

    /**
     * Joins at most three names with ASCII commas and stops early at the root. Node C under B
     * under A gives "A,B,C"; a node whose parent is the root R gives "R,C". Ancestors above the
     * grandparent are never included.
     */
    public String getDisplayName() {
        DivisionTreeNode node = division;
        String nodeName = node.getName();

        if (node.isRoot())
            return nodeName;
        else {
            DivisionTreeNode countyNode = node.getParent();
            nodeName = countyNode.getName() + "," + nodeName;

            if (countyNode.isRoot())
                return nodeName;
            else {
                DivisionTreeNode cityNode = countyNode.getParent();
                nodeName = cityNode.getName() + "," + nodeName;
            }
            return nodeName;
        }

    }

    public void setDivision(DivisionNode selectedDivision) {
        this.division = selectedDivision;
    }

}
