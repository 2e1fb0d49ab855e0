/*
 * Keeps at most one fragment in a given container view of an activity. showFragment replaces the
 * container's content, makes the container visible and remembers the fragment, but skips the call
 * when the held fragment has the same class. hideFragment removes the held fragment and hides the
 * container. clearFragment only forgets the reference. The activity is passed in on each call
 * rather than stored.
 */
package cn.dradavo.mapzone.container;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * 包装单fragment，管理fragment的添加、显示与隐藏。
 */
public class SingleFragmentHolder {

    /**
     * Id of both the container view and the fragment slot, looked up in whichever activity is
     * passed in.
     */
    private int containerId;
    private Fragment fragment;

    public SingleFragmentHolder(int containerId) {
        this.containerId = containerId;
    }

    public void showFragment(Fragment showFragment, FragmentActivity activity) {
        // Matching is by class only, so a new instance of the same class with different arguments
        // is ignored.
        if (this.fragment != null && this.fragment.getClass().equals(showFragment.getClass())) {
            return;
        }

        View container = activity.findViewById(containerId);
        container.setVisibility(View.VISIBLE);
        FragmentManager fragManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragManager.beginTransaction();
        fragmentTransaction.replace(containerId, showFragment);
        // Commits even after the activity state is saved, which accepts that this change may be
        // lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
        this.fragment = showFragment;
    }

    /**
     * Drops only the reference: the fragment stays in the container, and a later showFragment of
     * the same class will replace it instead of being skipped.
     */
    public void clearFragment() {
        if (this.fragment != null) {
            this.fragment = null;
        }
    }

    /**
     * Does nothing when no fragment is held, so the container keeps its visibility.
     */
    public void hideFragment(FragmentActivity activity) {
        if (this.fragment != null) {
            FragmentManager fragManager = activity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragManager.beginTransaction();
            fragmentTransaction.remove(this.fragment);
            fragmentTransaction.commitAllowingStateLoss();
            View container = activity.findViewById(containerId);
            container.setVisibility(View.GONE);
            this.fragment = null;
        }
    }

    public Fragment getFragment() {
        return this.fragment;
    }
}
