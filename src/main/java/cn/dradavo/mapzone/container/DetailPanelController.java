/*
 * Tracks the data panel shown in a fragment activity and decides what happens to it on dismissal.
 * tryDismiss returns false when no panel is held. Otherwise it keeps a panel that is still valid,
 * or replaces an invalid one with the panel from createPanel. When createPanel gives nothing, the
 * panel fragment is removed and its view hidden. createPanel and getData are public, so subclasses
 * can supply the replacement panel and its data.
 */
package cn.dradavo.mapzone.container;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.draderio.base.data.AbstractDataTarget;
import com.draderio.screen.OrientationHelper;
import com.calvira.dradavo.listener.ViewClickListener;

public class DetailPanelController {
    private FragmentActivity activity;
    private View panelView;
    private AbstractDataTarget dataPanel;

    public DetailPanelController(FragmentActivity activity2) {
        new ViewClickListener() {
            @Override
            public void onClick_try(View view) throws Exception {
                view.getId();
            }
        };
        this.activity = activity2;
        OrientationHelper.getOrientation();
    }

    public Object getData() {
        return null;
    }

    public AbstractDataTarget createPanel() {
        return null;
    }

    private void attachPanel(AbstractDataTarget dataTarget) {
    }

    /**
     * Acts only when panelView is set. Removal uses commitAllowingStateLoss so it can still run
     * after the activity has saved its state. Clearing dataPanel makes the next tryDismiss return
     * false.
     */
    private void hidePanel() {
        if (this.panelView != null) {
            FragmentTransaction transaction = this.activity.getSupportFragmentManager().beginTransaction();
            transaction.remove(this.dataPanel);
            transaction.commitAllowingStateLoss();
            this.panelView.setVisibility(View.GONE);
            this.dataPanel = null;
        }
    }

    /**
     * Returns false when no panel is held, leaving the event to the caller. Returns true whenever
     * a panel exists, even when that panel stays because it is still valid.
     */
    public boolean tryDismiss() {
        if (this.dataPanel == null) {
            return false;
        }
        refreshPanel();
        return true;
    }

    private void refreshPanel() {
        // 当前面板未处理返回时，换上新面板，没有新面板则隐藏
        if (!this.dataPanel.isValid()) {
            AbstractDataTarget _dataTarget = createPanel();
            if (_dataTarget != null) {
                // The replacement receives its data before it is attached.
                _dataTarget.setData(getData());
                attachPanel(_dataTarget);
                return;
            }
            hidePanel();
        }
    }
}
