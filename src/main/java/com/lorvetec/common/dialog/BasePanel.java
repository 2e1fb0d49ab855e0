/*
 * Provides a bottom-anchored dialog base that subclasses customise through overridable layout,
 * height, confirm and dismissal hooks. The constructor installs the whole layout, sizes the
 * window, then looks up the title, content frame and buttons. Because of that order, overrides of
 * getLayoutId and getPanelHeight run before any subclass field is assigned. Button clicks go
 * through one shared listener that routes by view id to onCancelClicked, onConfirm, onNext or
 * onOtherClick. On every dismissal the internal listener runs onPanelDismissed, then any caller
 * listener, then onResult, and manualDismiss lets subclasses tell dismissManually apart from a
 * back-press or outside-touch dismissal.
 */
package com.lorvetec.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvetec.common.R;
import com.calvira.dradavo.error.CrashReporter;
import com.calvira.dradavo.listener.ViewClickListener;

/**
 * 基础面板类
 */
public abstract class BasePanel extends Dialog {


    protected PanelHandler handler;

    protected TextView cancelButton;
    protected TextView confirmButton;
    private FrameLayout contentLayout;
    private TextView titleView;
    protected String message;
    protected TextView nextButton;

    /**
     * True only between dismissManually and the next show; a dismissal by back press or by
     * touching outside leaves it false.
     */
    protected boolean manualDismiss;
    /**
     * Caller-supplied dismiss listener, kept here because setOnDismissListener is overridden and
     * the dialog's own slot holds the internal listener.
     */
    protected DialogInterface.OnDismissListener dismissListener;

    /**
     * The context must be an Activity, since it is cast to one to read the display metrics used
     * for window sizing.
     */
    public BasePanel(Context activity) {
        super(activity, R.style.PanelDialog);
        // Calls the superclass version because this class's setContentView inflates into the
        // content frame, which does not exist yet.
        super.setContentView(getLayoutId());
        WindowManager wm = ((Activity) activity).getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        applyWindowLayout(dm);
        initViews();
    }

    /**
     * 计算对话框的高度。
     *
     * @param metrics 当前屏幕类
     * @return 高度（像素），若<=0则表示wrap-content
     */
    protected int getPanelHeight(DisplayMetrics metrics) {
        // Ignores metrics and clamps using the context's own display metrics; subclasses may
        // return their own height, or 0 or less for wrap-content.
        return computeDefaultHeight(getContext());
    }

    private static final float DEFAULT_MIN_HEIGHT = 260;
    private static final float DEFAULT_MAX_HEIGHT = 320;

    /**
     * 计算标准对话框的默认高度：为屏幕高度的一半，限制在两个阈值之间
     *
     * @param context 用于获取屏幕分辨率
     * @return 计算出的高度
     */
    public static int computeDefaultHeight(Context context) {
        float d = context.getResources().getDisplayMetrics().density;
        int heightPixels = context.getResources().getDisplayMetrics().heightPixels;
        // At density 2, a 1600 px screen gives 800, capped to 640; a 900 px screen gives 450,
        // raised to 520.
        int verticalLimit = heightPixels / 2;
        int defaultMaxLimit = (int) (DEFAULT_MAX_HEIGHT * d);
        int defaultMinLimit = (int) (DEFAULT_MIN_HEIGHT * d);
        // 取屏幕高度的一半，限制在 260dp 到 320dp 之间
        return Math.max(Math.min(verticalLimit, defaultMaxLimit), defaultMinLimit);
    }

    protected void applyWindowLayout(DisplayMetrics metrics) {
        // Bottom
        getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        int hMargin = 8; // 水平边距
        // Leaves an 8 dp gap on each side, so at 1080 px wide and density 3 the window is 1080 -
        // 48 = 1032 px.
        layoutParams.width = metrics.widthPixels - (int) (hMargin * 2 * metrics.density);
        int h = getPanelHeight(metrics);
        if (h <= 0) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            layoutParams.height = h;
        }

        getWindow().setAttributes(layoutParams);
        setCanceledOnTouchOutside(true);

        // Registered through super because the override below only stores the caller's listener.
        super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onPanelDismissed();

                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
                onResult(BasePanel.this);
            }
        });
    }

    /**
     * Called after every dismissal with this panel; does nothing unless overridden.
     */
    protected void onResult(BasePanel panel) {

    }

    protected int getLayoutId() {
        return R.layout.panel_base_panel_layout;
    }

    protected void bindViews() {
        cancelButton = findViewById(R.id.tv_cancel_button_base_panel);
        confirmButton = findViewById(R.id.tv_confirm_button_base_panel);
        nextButton = findViewById(R.id.btn_next);
        cancelButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        //只有部分面板布局包含下一步按钮
        if (nextButton != null) {
            nextButton.setOnClickListener(clickListener);
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The title and content frame are looked up before bindViews, and all lookups need the layout
     * installed by the constructor.
     */
    protected void initViews() {
        findTitleView();
        contentLayout = findViewById(R.id.fl_content_layout_base_panel);
        bindViews();
    }

    /**
     * 查找标题TextView
     */
    protected void findTitleView() {
        titleView = (TextView) findViewById(R.id.tv_title_base_panel);
    }

    /**
     * 点击取消按钮时调用，默认关闭Panel
     */
    protected boolean onCancelClicked() {
        // Dismissing here leaves manualDismiss false, so subclasses see it like a back-press
        // dismissal unless they override this method.
        dismiss();
        return true;
    }

    public void setTitleText(String titleText) {
        titleView.setText(titleText);
    }

    public void setHandler(PanelHandler handler) {
        this.handler = handler;
    }

    /**
     * Shared by the cancel, confirm and next buttons; the boolean results of onCancelClicked and
     * onConfirm are ignored, so each hook dismisses the panel itself when needed.
     */
    protected ViewClickListener clickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View v) {
            int id = v.getId();
            if (id == R.id.tv_cancel_button_base_panel) {
                onCancelClicked();
            } else if (id == R.id.tv_confirm_button_base_panel) {
                onConfirm();
            } else if (id == R.id.btn_next) {
                onNext();
            } else {
                // Any other view that a subclass gives this listener lands in onOtherClick.
                onOtherClick(v);
            }
        }
    };

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    public void setConfirmText(String text) {
        confirmButton.setText(text);
    }

    /**
     * 响应除初始化控件时指定的按钮的其他点击事件。
     *
     * @param v 点击的原始控件
     */
    protected void onOtherClick(View v) {
    }

    /**
     * 执行关闭时对面板附加的操作。
     */
    protected void onPanelDismissed() {
    }

    /**
     * 响应确定面板输入
     *
     * @return 如果应该关闭面板，则返回true
     */
    public abstract boolean onConfirm();

    public void onNext() {
    }

    /**
     * 手动关闭面板
     */
    public void dismissManually() {
        // The flag is set before dismiss so the dismissal callbacks can read it.
        this.manualDismiss = true;
        dismiss();
    }


    /**
     * Adds the layout as a child of the content frame instead of replacing the dialog layout;
     * contentLayout is assigned in initViews, so this works only once construction has finished.
     */
    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater.from(getContext()).inflate(
                layoutResID, contentLayout, true);
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void show() {
        // Reset on each show so that an earlier manual dismissal does not carry over.
        manualDismiss = false;
        super.show();
    }

    /**
     * 面板的事件处理器
     */
    public static abstract class PanelHandler {
        private Context context;
        /**
         * One ErrorInfo is reused for every report, and each failure overwrites its stored
         * exception.
         */
        private CrashReporter.ErrorInfo errorReporter;

        public PanelHandler(Context context) {
            this.context = context;
            errorReporter = new CrashReporter.ErrorInfo();
        }

        public void setContext(Context context) {
            this.context = context;
        }

        public abstract boolean canDismiss();

        public abstract boolean doAction(String key, String value);

        public abstract boolean doAltAction(String key, String value);

        public void onDismissed() {
        }

        @Deprecated
        public final boolean performActionSafely(String key, String value) {
            boolean result = false;
            try {
                result = doAction(key, value);
            } catch (Exception e) {
                e.printStackTrace();
                errorReporter.setException(e);
                CrashReporter.reportCrash(errorReporter, context);
            }
            return result;
        }

        @Deprecated
        public final boolean performAltActionSafely(String key, String value) {
            boolean result = false;
            try {
                result = doAltAction(key, value);
            } catch (Exception e) {
                e.printStackTrace();
                errorReporter.setException(e);
                CrashReporter.reportCrash(errorReporter, context);
            }
            return result;
        }
    }
}
