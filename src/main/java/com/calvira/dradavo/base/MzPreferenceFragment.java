/*
 * Base PreferenceFragment that makes every lifecycle callback it overrides final. Each of these
 * runs the framework call and then a matching overridable hook inside a try block, and reports any
 * exception through CrashReporter with one shared ErrorInfo. Subclasses override hooks such as
 * onInit, onAttachContext, onCreateContentView and onPaused instead of the lifecycle methods. The
 * ErrorInfo is replaced in onCreate and dropped in onDetach, and logMessage puts the current
 * action on it so the next report carries it. Exceptions are printed and reported, not rethrown,
 * so the lifecycle goes on after a failing hook.
 */
package com.calvira.dradavo.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvira.dradavo.error.CrashReporter;

/**
 *	<code>MzPreferenceFragment</code>
 *
 * 捕获生命周期中的异常并上报的 PreferenceFragment 基类
 */
public abstract class MzPreferenceFragment extends PreferenceFragment {

    /**
     * Created in onCreate and nulled in onDetach; logMessage outside that span makes one.
     */
    private CrashReporter.ErrorInfo errorLog;

    @Override
    @Deprecated
    public final void onAttach(Context context) {
        try {
            super.onAttach(context);
            onAttachContext(context);
        } catch (Exception ex) {
            ex.printStackTrace();
            // onAttach runs before onCreate, so errorLog is made here when it is still null.
            if (errorLog == null) errorLog = new CrashReporter.ErrorInfo();
            errorLog.setException(ex);
            // The report uses the context passed to this callback, while the other callbacks use
            // getActivity().
            CrashReporter.reportCrash(errorLog, context);
        }
    }


    @Override
    @Deprecated
    public final void onCreate(Bundle savedInstanceState) {
        // A fresh ErrorInfo is made on every create, so any action logged or exception set before
        // this point, including one from onAttach, is discarded.
        errorLog = new CrashReporter.ErrorInfo();
        try {
            super.onCreate(savedInstanceState);
            // onInit runs only after the framework onCreate succeeds; if super throws, onInit is
            // skipped and the fragment carries on.
            onInit(savedInstanceState);
        } catch (Exception ex) {
            ex.printStackTrace();
            errorLog.setException(ex);
            CrashReporter.reportCrash(errorLog, getActivity());
        }
    }

    @Override
    @Deprecated
    public final void onActivityCreated(Bundle savedInstanceState) {
        try {
            super.onActivityCreated(savedInstanceState);
            // onActivityReady runs only after the framework's activity-created work returns
            // normally.
            onActivityReady(savedInstanceState);
        } catch (Exception ex) {
            ex.printStackTrace();
            errorLog.setException(ex);
            CrashReporter.reportCrash(errorLog, getActivity());
        }
    }


    @Override
    @Deprecated
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // If onCreateContentView throws, null is returned, which the framework treats as a
        // fragment with no view.
        View view = null;
        try {
            // There is no super call here; the default onCreateContentView returns
            // super.onCreateView, so an override that does not return that result replaces the
            // preference layout.
            view = onCreateContentView(inflater, container, savedInstanceState);
        } catch (Exception ex) {
            ex.printStackTrace();
            errorLog.setException(ex);
            CrashReporter.reportCrash(errorLog, getActivity());
        }
        return view;
    }


    @Override
    @Deprecated
    public final void onDestroy() {
        try {
            super.onDestroy();
            // The subclass release hook runs after the framework teardown and is skipped if that
            // teardown throws.
            onReleaseResources();
        } catch (Exception ex) {
            ex.printStackTrace();
            errorLog.setException(ex);
            CrashReporter.reportCrash(errorLog, getActivity());
        }
    }

    @Override
    @Deprecated
    public final void onDestroyView() {
        try {
            super.onDestroyView();
            onCleanupView();
        } catch (Exception ex) {
            ex.printStackTrace();
            errorLog.setException(ex);
            CrashReporter.reportCrash(errorLog, getActivity());
        }
    }

    @Override
    @Deprecated
    public final void onDetach() {
        try {
            super.onDetach();
            onDetachCleanup();
        } catch (Exception ex) {
            ex.printStackTrace();
            errorLog.setException(ex);
            CrashReporter.reportCrash(errorLog, getActivity());
        }
        // After detach errorLog is null until onCreate, or logMessage, makes a new one.
        if (errorLog != null)
            errorLog = null;
    }

    @Override
    @Deprecated
    public final void onPause() {
        try {
            super.onPause();
            onPaused();
        } catch (Exception ex) {
            ex.printStackTrace();
            errorLog.setException(ex);
            CrashReporter.reportCrash(errorLog, getActivity());
        }
    }

    @Override
    @Deprecated
    public final void onResume() {
        try {
            super.onResume();
            // As with onStart, onPause and onStop, the framework call runs first and the hook is
            // skipped if it throws.
            onResumed();
        } catch (Exception ex) {
            ex.printStackTrace();
            errorLog.setException(ex);
            CrashReporter.reportCrash(errorLog, getActivity());
        }
    }

    @Override
    @Deprecated
    public final void onStart() {
        try {
            super.onStart();
            onStarted();
        } catch (Exception ex) {
            ex.printStackTrace();
            errorLog.setException(ex);
            CrashReporter.reportCrash(errorLog, getActivity());
        }
    }

    @Override
    @Deprecated
    public final void onStop() {
        try {
            super.onStop();
            onStopped();
        } catch (Exception ex) {
            ex.printStackTrace();
            errorLog.setException(ex);
            CrashReporter.reportCrash(errorLog, getActivity());
        }
    }

    @Deprecated
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // The result reaches handleActivityResult only after the framework has processed it,
            // with requestCode and resultCode passed unchanged.
            handleActivityResult(requestCode, resultCode, data);
        } catch (Exception ex) {
            ex.printStackTrace();
            errorLog.setException(ex);
            CrashReporter.reportCrash(errorLog, getActivity());
        }
    }

    /**
     * 记录当前操作，出错时随错误信息一并上报
     * @param action
     */
    public void logMessage(String action) {
        // The ErrorInfo is made on demand, but an action set between onDetach and the next
        // onCreate is lost when onCreate makes a new one.
        if (errorLog == null) errorLog = new CrashReporter.ErrorInfo();
        errorLog.setAction(action);
    }


    /**
     * Overrideme
     */
    public void onCleanupView() throws Exception {

    }

    /**
     * Overrideme
     *
     */
    public void handleActivityResult(int requestCode,
                                     int resultCode, Intent data) throws Exception {
    }

    /**
     * Override this
     */
    public void onAttachContext(Context context) {
    }

    /**
     * Override this
     */
    public void onActivityReady(Bundle savedInstanceState) {
    }

    /**
     * Overrideme
     *
     */
    public void onReleaseResources() throws Exception {

    }

    /**
     * Overrideme
     *
     */
    public void onInit(Bundle savedInstanceState) {

    }

    /**
     * Overrideme
     *
     */
    public void onDetachCleanup() throws Exception {

    }

    /**
     * Overrideme
     *
     */
    public void onPaused() throws Exception {
    }

    /**
     * Overrideme
     *
     */
    public void onResumed() throws Exception {
    }

    /**
     * Overrideme
     *
     */
    public void onStarted() throws Exception {
    }

    /**
     * Overrideme
     *
     */
    public void onStopped() throws Exception {
    }

    public View onCreateContentView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        // The default view is the one PreferenceFragment's own onCreateView builds.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

}
