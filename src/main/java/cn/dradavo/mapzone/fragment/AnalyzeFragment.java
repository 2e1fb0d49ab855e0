/*
 * Hosts the overlay-analysis screen. It inflates a panel with a title and a cancel button and
 * fills its content area with a new AnalyzeContentFragment. It also exposes a static
 * ProgressListener through which other code changes the title. The cancel button reads the first
 * entry of the application's activity stack: for the filter or history fragment it resets the
 * content area, and for anything else this fragment removes itself. The fragment hands itself to
 * the application with setPayload when its view is built and with applyPayload in onDestroy.
 */
package cn.dradavo.mapzone.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.ui.ProgressListener;

import java.util.Stack;

public class AnalyzeFragment extends Fragment implements View.OnClickListener {
    private View v;
    private Activity activity;
    // 1.是否出现右侧的进入动画
    private int animType = 1;
    private TextView forest_title;
    /**
     * Static, so it refers to the listener built by the most recently initialized view of any
     * AnalyzeFragment. Callers send request code 1 for a fixed history title and any other code to
     * show their own message text.
     */
    public static ProgressListener titleUpdater;

    public static AnalyzeFragment newInstance() {
        AnalyzeFragment fragment = new AnalyzeFragment();
        return fragment;
    }

    public AnalyzeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.liebiao_analyze__fg, container, false);
        // The enter slide is applied only when animType is 0; with the field's initial value of 1
        // the view appears without it.
        if (animType == 0) {
            v.setAnimation(createEnterAnimation());
        }

        // Paired with applyPayload in onDestroy; the content fragment is created after this, in
        // showExpandView.
        MapzoneApplication.getInstance().setPayload(this);

        initView();
        showExpandView();

        return v;
    }

    /**
     * 展示出来 显示的内容
     * 
     */
    private void showExpandView() {
        FragmentTransaction transaction = getActivity()
                .getSupportFragmentManager().beginTransaction();
        // A new content fragment replaces whatever the container holds, built with the activity
        // captured in onCreate.
        AnalyzeContentFragment contentFragment = new AnalyzeContentFragment(activity);
        transaction.replace(R.id.analyze_fragment_content_fl, contentFragment);
        transaction.commit();
    }

    // 控件的初始化
    private void initView() {
        View forest_cancel = v.findViewById(R.id.analyze_fragment_cancel);// 取消按钮
        forest_title = v.findViewById(R.id.analyze_fragment_title);
        forest_cancel.setOnClickListener(this);

        titleUpdater = new ProgressListener() {
            @Override
            public void onStatusMessage(int requestCode, String message) {
                if (requestCode == 1) {
                    forest_title.setText("历史分析条件");
                } else {
                    forest_title.setText(message);
                }
            }
        };
    }

    /**
     * 创建进入动画。
     *
     * @return 动画
     */
    public static TranslateAnimation createEnterAnimation() {
        // Starts one full view width to the right (1.0 relative to self) and ends at its resting
        // place, with no vertical motion, so over 300 ms the view slides in from the right edge.
        TranslateAnimation enterAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        enterAnimation.setDuration(300);
        return enterAnimation;
    }

    /**
     * 设置点击事件
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.analyze_fragment_cancel) {// 取消按钮
            Stack<Object> aclist = MapzoneApplication.getInstance()
                        .getActivityStack();
            // Both recognised first entries reset the content area to a fresh
            // AnalyzeContentFragment; only the history case also resets the title text, replacing
            // any title set through titleUpdater.
            if (aclist.get(0).getClass().equals(AnalyzeFilterFragment.class)) {
                FragmentTransaction transaction = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                AnalyzeContentFragment contentFragment = new AnalyzeContentFragment(activity);
                transaction.replace(R.id.analyze_fragment_content_fl, contentFragment);
                transaction.commit();
            } else if (aclist.get(0).getClass().equals(AnalyzeHistoryFragment.class)) {
                FragmentTransaction transaction = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                AnalyzeContentFragment contentFragment = new AnalyzeContentFragment(activity);
                transaction.replace(R.id.analyze_fragment_content_fl, contentFragment);
                transaction.commit();
                forest_title.setText("叠加分析");
            } else {
                // Any other first entry closes the whole panel by removing this fragment through
                // the manager that holds it.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.remove(this);
                transaction.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        MapzoneApplication.getInstance().applyPayload(this);
        super.onDestroy();
    }

}
