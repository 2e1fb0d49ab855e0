/*
 * Keeps a stack of fragments inside one container view, with only the top fragment visible. push
 * hides the current top and adds the new fragment. popFragment removes the top, shows the next
 * one, or hides the container when the stack is empty. The stack remembers the activity last
 * passed to push, and pop and the lifecycle callback use it, so they do nothing until push has
 * been called.
 */
package cn.dradavo.mapzone.container;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Stack;

/**
 * 一个容器里的fragment栈：压入的显示在容器中，弹出后显示下面的一个，空栈时容器隐藏。
 */
public class FragmentStack {

    private int containerId;
    private FragmentActivity activity;
    private Stack<Fragment> fragments = new Stack<>();

    public FragmentStack(int containerId) {
        this.containerId = containerId;
    }

    /** A fragment that closes itself (the node editor removes itself) leaves the stack, and the one below shows again. */
    private final FragmentManager.FragmentLifecycleCallbacks closed = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentDestroyed(FragmentManager manager, Fragment fragment) {
            // Only the current top reacts here. A fragment removed by popFragment or clear has
            // already left the stack, so its destruction does not pop a second time.
            if (!fragments.isEmpty() && fragments.peek() == fragment) {
                popFragment(activity);
            }
        }
    };

    public void push(Fragment fragment, FragmentActivity activity) {
        // The callback is registered only when the activity changes, so repeated pushes on one
        // activity do not register it again.
        if (this.activity != activity) {
            activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(closed, false);
        }
        this.activity = activity;
        // The container is made visible every time, because popping the last fragment sets it to
        // GONE.
        activity.findViewById(containerId).setVisibility(View.VISIBLE);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (!fragments.isEmpty()) {
            transaction.hide(fragments.peek());
        }
        transaction.add(containerId, fragment);
        // Committing while allowing state loss lets a push run even after the activity has saved
        // its state.
        transaction.commitAllowingStateLoss();
        fragments.push(fragment);
    }

    public Fragment top() {
        return fragments.isEmpty() ? null : fragments.peek();
    }

    public void pop() {
        if (activity != null) {
            popFragment(activity);
        }
    }

    public void popFragment(FragmentActivity activity) {
        if (fragments.isEmpty()) {
            return;
        }
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.remove(fragments.pop());
        if (!fragments.isEmpty()) {
            transaction.show(fragments.peek());
        } else {
            // The container is hidden at once, before the removal is committed.
            activity.findViewById(containerId).setVisibility(View.GONE);
        }
        transaction.commitAllowingStateLoss();
    }

    public void clear() {
        if (activity != null && !fragments.isEmpty()) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            while (!fragments.isEmpty()) {
                transaction.remove(fragments.pop());
            }
            transaction.commitAllowingStateLoss();
            activity.findViewById(containerId).setVisibility(View.GONE);
        }
        // With no activity the list is emptied without a transaction, which is what happens before
        // the first push.
        fragments.clear();
    }
}
