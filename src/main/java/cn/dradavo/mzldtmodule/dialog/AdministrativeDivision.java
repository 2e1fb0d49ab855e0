/*
 * Shows a two-page tabbed panel pinned near the top of the screen: an administrative-region picker
 * and a coordinate-location page, each a child fragment in a ViewPager. The host sets the vertical
 * offset before showing it. onCreateView builds the tabs and pages, and onStart then sizes and
 * places the window. Touches outside the panel pass through to the screen behind it. Back and
 * outside taps cannot close it, so only the close button does, and that button also clears the
 * host activity's reference to the dialog.
 */
package cn.dradavo.mzldtmodule.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.dradavo.mzldtmodule.R;
import cn.dradavo.mzldtmodule.activity.LDTMainActivity;
import cn.dradavo.mzldtmodule.fragment.CoordinateLocationFragment;
import cn.dradavo.mzldtmodule.fragment.DistrictSelectFragment;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class AdministrativeDivision extends DialogFragment {


    private ViewPager viewPager;
    /**
     * Pixel distance from the top edge, read only in configureWindow during onStart, so it must be
     * set before the dialog is shown.
     */
    private int yOffset;
    private ImageView closeButton;
    /**
     * The two tab labels (administrative region, coordinate location); their order matches the
     * pages added to fragments and the entries of tabTypes.
     */
    private String[] tabTitles = {"行政区","坐标定位"};
    private int[] tabTypes = {0,1};
    /**
     * Pages in tab order; a page's position in the ViewPager is its index here.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private TabLayout tabLayout;

    public AdministrativeDivision() {
        // The listener is created but never attached to a view.
        new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.getId();
            }
        };
    }

    private void configureWindow() {
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.TOP |Gravity.CENTER_HORIZONTAL);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.0f);

        WindowManager.LayoutParams windowAttributes = window.getAttributes();
        int screenHeight = getResources().getSystem().getDisplayMetrics().heightPixels;
        int screenWidth = getResources().getSystem().getDisplayMetrics().widthPixels;
        float density = getResources().getDisplayMetrics().density;

        // Leaves a 12 dp margin on each side, e.g. width 1080 px at density 3 gives 1080 - 36*2 =
        // 1008 px.
        windowAttributes.width = screenWidth - (int) (12 * density) * 2;
        // Takes a third of the screen height but at least 180 dp, e.g. 2340 px high at density 3
        // gives max(780, 540) = 780 px; the division by 3 is integer division.
        windowAttributes.height = (int)(Math.max(screenHeight/3,180*density));
        windowAttributes.y =yOffset;
        // Lets touches outside the window reach whatever lies behind it, and the zero dim amount
        // keeps that content fully visible.
        windowAttributes.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        window.setAttributes(windowAttributes);

        // With outside taps disabled and Back consumed by the key listener, the close button is
        // the only way this dialog is dismissed.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {//拦截Back键
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Call before the dialog is shown; changing it afterwards has no effect until the next
     * onStart.
     */
    public void setYOffset(int yOffset) {
        this.yOffset = yOffset;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //返回你的dailog界面
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.dialog_location_layout, container, false);
        loadData();
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog's window is set up here rather than in onCreateView because getDialog() is
        // ready by onStart.
        configureWindow();
    }

    // Nothing to load before the views are set up.
    public void loadData() {
    }

    private void initViews(ViewGroup rootView) {
        closeButton  = rootView.findViewById(R.id.iv_close);
        tabLayout = rootView.findViewById(R.id.tab_layout_a);
        viewPager = rootView.findViewById(R.id.view_pager);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.gps_blue));
        for (int i = 0; i < tabTitles.length; i++) {
            TabLayout tabLayout1 = tabLayout;
            TabLayout.Tab tab = tabLayout1.newTab();
            tab.setText(tabTitles[i]);
            tabLayout1.addTab(tab);
        }


        fragments.add(DistrictSelectFragment.newInstance(tabTypes[0]));
        fragments.add(CoordinateLocationFragment.create(tabTypes[1]));
        // Behavior flag 1 resumes only the page currently shown, and the other page is held at a
        // lower lifecycle state.
        FragmentPagerAdapter fragmentPagerAdapter = new FragmentPagerAdapter(getChildFragmentManager(),1) {

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles[position];
            }
        };
        viewPager.setAdapter(fragmentPagerAdapter);
        // With autoRefresh false, the tabs are not rebuilt if the adapter's data set changes
        // later.
        tabLayout.setupWithViewPager(viewPager,false);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the host is an LDTMainActivity; the host's stored reference is cleared
                // before dismissing.
                LDTMainActivity activity = (LDTMainActivity) getActivity();
                activity.setZqDialogFragment(null);
                dismiss();
            }
        });
    }

}
