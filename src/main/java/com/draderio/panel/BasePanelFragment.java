/*
 * Bottom panel fragment for editing one value over an activity. show sizes the panel from the host
 * and a stored proportion, inserts a wrapper FrameLayout carrying containerId at the host's
 * bottom, and replaces that wrapper's content with this fragment. createView inflates the shared
 * frame with hint, title and close, save and clear buttons, then lets the subclass fill it. Value
 * changes pass through trySetValue, notifyChange and validate to the PanelController, which can
 * veto them, and dismiss removes the fragment. Controller, target and title are expected before
 * show; hint-related calls work only after createView.
 */
package com.draderio.panel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.draderio.R;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.util.MapSettings;

public abstract class BasePanelFragment extends BaseFragment implements Panel {

    /**
     * Id given to the wrapper FrameLayout and used as the fragment container; setMode can replace
     * it.
     */
    private int containerId = android.R.id.widget_frame;
    protected String value = "";
    protected TextView hintView;
    protected String initialValue;
    protected String title;
    protected boolean locked = false;
    protected ViewGroup rootView = null;
    private TextView titleView;
    private FrameLayout.LayoutParams layoutParams;
    private FrameLayout wrapperLayout;
    protected PanelController controller;
    private Vibrator vibrator;
    private FrameLayout hostLayout;
    private View saveButton;
    private View clearButton;
    /**
     * Vibrates on every press, then routes by view id: close dismisses without validating, save
     * validates first, and clear is left to the subclass.
     */
    private ViewClickListener buttonListener = new ViewClickListener() {

        @Override
        public void onClick_try(View view) {
            vibrate();
            int id = view.getId();
            if (id == R.id.btn_close_base_panel_fragment) {
                dismiss();
            } else if (id == R.id.btn_save_base_panel_fragment) {
                saveAndDismiss();
            } else if (id == R.id.btn_clear_base_panel_fragment) {
                clearSelection();
            }
        }
    };

    @Override
    public void setMode(int mode) {
        // Zero or negative ids are ignored, keeping the current container id.
        if (mode > 0) {
            this.containerId = mode;
        }
    }

    @Override
    public void onCreateTry(Bundle savedInstanceState) {
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    /**
     * When the controller's onPanelValue returns false the panel is dismissed and true is
     * returned; otherwise the panel stays open and false is returned. Assumes a controller is set.
     */
    @Override
    public boolean close() {
        boolean canClose = controller.onPanelValue(this, getValue());
        if (!canClose) {
            dismiss();
        }
        return !canClose;
    }

    public void setClearVisibility(int visibility) {
        clearButton.setVisibility(visibility);
    }

    public void setSaveVisibility(int visibility) {
        saveButton.setVisibility(visibility);
    }

    protected View inflateLayout(int layoutId) {
        // Inflating against rootView without attaching gives the view layout params for that
        // parent; addPanelView then adds it with fill-remaining-space params.
        View view = LayoutInflater.from(getContext()).inflate(layoutId, rootView, false);
        addPanelView(view);
        return view;
    }

    /**
     * The new value is stored before the controller is asked, so getValue already returns it
     * during the callback, and the old value is restored if onPanelValueWithText refuses; with no
     * controller any value is accepted.
     */
    public boolean trySetValue(String value) {
        String oldValue = this.value;
        this.value = value;
        if (controller != null) {
            boolean success = controller.onPanelValueWithText(this, oldValue, value);
            if (!success) {
                this.value = oldValue;
            }
            return success;
        } else {
            return true;
        }
    }

    @Override
    public void onDestroyTry() {
        PanelManager.clearPanel(this);
    }

    /**
     * No-op when detached; commitAllowingStateLoss lets dismissal run even after the activity has
     * saved its state.
     */
    public void dismiss() {
        FragmentActivity context = getActivity();
        if (context != null) {
            FragmentTransaction tx = context.getSupportFragmentManager().beginTransaction();
            tx.remove(this);
            tx.commitAllowingStateLoss();
        }
    }

    public void saveAndDismiss() {
        if (validate()) {
            dismiss();
        }
    }

    public String getValue() {
        return value;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Goes to the controller's next step only when validation passes and close reports that the
     * panel was dismissed; a failed validation shows a long toast instead.
     */
    public void saveAndNext() {
        if (validate()) {
            if (close() && controller != null) {
                controller.next();
            }
        } else {
            Toast.makeText(getContext(), "当前字段值保存失败，无法进行下一步！", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The value is valid when the controller's onValueSelected returns false for it; with no
     * controller every value is valid.
     */
    public boolean validate() {
        if (controller != null) {
            return !controller.onValueSelected(getValue(), "");
        }
        return true;
    }

    public void vibrate() {
        vibrator.vibrate(40L);
    }

    private void bindViews(View root) {
        hintView = (TextView) root.findViewById(R.id.tv_hint_base_panel_fragment);
        View closeButton = root.findViewById(R.id.btn_close_base_panel_fragment);
        saveButton = root.findViewById(R.id.btn_save_base_panel_fragment);
        clearButton = root.findViewById(R.id.btn_clear_base_panel_fragment);
        titleView = (TextView) root.findViewById(R.id.tv_base_panel_title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        closeButton.setOnClickListener(buttonListener);
        saveButton.setOnClickListener(buttonListener);
        clearButton.setOnClickListener(buttonListener);
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView must be assigned before populate, because addPanelView and findViewById work on
        // this field.
        rootView = (ViewGroup) inflater.inflate(R.layout.panel_layout_base_fragment, container, false);

        bindViews(rootView);

        populate(rootView);

        return rootView;

    }

    /**
     * Hook where subclasses add their content, as ChoicePanelFragment does through addPanelView.
     */
    abstract void populate(ViewGroup rootView);

    @Override
    public void setTarget(String target) {
        this.initialValue = target;
        this.value = target;
    }

    /**
     * Ids with no matching view under target are skipped silently.
     */
    public void setClickListeners(View target, int[] ids, View.OnClickListener listener) {
        int length = ids.length;

        for (int i = 0; i < length; ++i) {

            int id = ids[i];

            View view = target.findViewById(id);

            if (view != null) {
                view.setOnClickListener(listener);
            }

        }
    }

    /**
     * Height 0 with weight 1 lets the view take the space left in the
     * root layout.
     */
    protected void addPanelView(View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        params.weight = 1.0F;
        this.rootView.addView(view, params);
    }

    @Override
    public void setTitle(String title) {
        // Stored so bindViews can apply it if the view is not built yet; otherwise it is applied
        // at once.
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    protected void clearSelection() {

    }

    /**
     * Forwards a value and its display text to the controller; the result of onValueSelected is
     * ignored here, unlike in validate.
     */
    public void notifyChange(String value, String display) {
        if (controller != null) {
            this.controller.onValueSelected(value, display);
        }
    }

    @Override
    public void setValue(String title) {
        // Non-empty text turns the hint pink; empty text keeps the last colour. Needs hintView, so
        // it only works after createView.
        if (!TextUtils.isEmpty(title)) {
            hintView.setTextColor(0xFFFF4081);
        }
        this.hintView.setText(title);
    }

    @Override
    public void attachTo(FrameLayout host) {
        // Optional host; when unset, prepareLayout falls back to the activity's content frame or
        // its decor view.
        this.hostLayout = host;
    }

    @Override
    public void setController(PanelController controller) {
        this.controller = controller;
    }

    private void prepareLayout(FragmentActivity activity, FrameLayout host) {

        if (host == null) {

            View content = activity.findViewById(android.R.id.content);

            if (content != null && content instanceof FrameLayout) {
                host = (FrameLayout) content;
            } else {
                Window window = activity.getWindow();
                host = (FrameLayout) window.getDecorView();
            }

        }

        hideKeyboard(activity);

        // Width matches the host and height comes from computeHeight, so the host should already
        // be laid out when show is called.
        this.layoutParams = buildLayoutParams(activity, host.getWidth(), host.getHeight());

        attachWrapper(activity, host);

    }

    @Override
    public void show(FragmentActivity activity) {

        // prepareLayout must come first: it fills layoutParams, which setRange reads, and adds the
        // wrapper whose id the replace transaction targets.
        prepareLayout(activity, hostLayout);

        if (controller != null) {
            controller.setRange(layoutParams.width, layoutParams.height);
        }

        FragmentTransaction tx = activity.getSupportFragmentManager().beginTransaction();
        tx.replace(containerId, this);
        tx.commitAllowingStateLoss();

    }

    private void attachWrapper(FragmentActivity activity, FrameLayout host) {
        // Any earlier wrapper with the same id is removed, so repeated show calls leave a single
        // container.
        View target = host.findViewById(containerId);
        if (target != null) {
            host.removeViewInLayout(target);
        }
        wrapperLayout = new FrameLayout(activity);
        wrapperLayout.setId(containerId);
        host.addView(wrapperLayout, layoutParams);
    }

    private void hideKeyboard(Activity activity) {

        // A missing activity, decor view or window token just skips hiding the keyboard.
        if (activity == null) {
            return;
        }

        Window window = activity.getWindow();

        View decorView = window.peekDecorView();

        if (decorView != null) {
            IBinder windowToken = decorView.getWindowToken();
            if (windowToken != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(windowToken, 0);
            }
        }
    }

    private FrameLayout.LayoutParams buildLayoutParams(FragmentActivity activity, int frameWidth, int frameHeight) {

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);

        params.gravity = Gravity.BOTTOM;

        params.width = frameWidth;
        params.height = computeHeight(activity.getBaseContext(), frameHeight);

        return params;

    }

    // Panel height is a configurable share of the host height, but never below 220dp
    private int computeHeight(Context context, int height) {

        String propotion = MapSettings.getInstanceNoContext().getStringOrDefault("PanelShowPropertion", "");

        // A missing setting or the text null falls back to 0.38; otherwise the stored text is
        // parsed as the proportion.
        double rate = TextUtils.isEmpty(propotion) || propotion.equals("null") ? 0.38 : Double.parseDouble(propotion);
        float minHeight = 220 * context.getResources().getDisplayMetrics().density;

        // E.g. a 1000 px host with rate 0.38 and density 2 gives 380 against a 440 px floor, so
        // the result is 440.
        double target = rate * height;

        return (int) Math.max(target, minHeight);
    }

    /**
     * Uses the full display height rather than a host; e.g. a display 2000 px tall gives 760.
     */
    public static int computeBottomHeight(Activity activity) {

        Point size = new Point();

        activity.getWindowManager().getDefaultDisplay().getSize(size);

        return (int) (size.y * 0.38);
    }

    @Override
    public boolean commitAndClose() {

        return this.close();

    }

}
