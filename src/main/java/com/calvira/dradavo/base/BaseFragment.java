/*
 * Fragment base that runs each lifecycle callback inside try/catch, so an exception from the
 * framework call or from the subclass hook is printed and passed to CrashReporter.reportCrash with
 * a shared ErrorInfo instead of escaping. The framework overrides are final, so subclasses put
 * their work in the matching onXxxTry hooks and supply their layout through createView. The
 * ErrorInfo is made in onCreate, or in onAttach if an attach fails first. It can be tagged with an
 * action through setActionInfo2 and is dropped at onDetach.
 */
package com.calvira.dradavo.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calvira.dradavo.error.CrashReporter;

public abstract class BaseFragment extends Fragment
{
	/**
	 * Crash record shared by every catch block. It is null before the first onAttach or onCreate
	 * and again after onDetach clears it.
	 */
	private CrashReporter.ErrorInfo errorInfo;

	/**
	 * Tags later crash reports with this action. errorInfo must already exist, so call this
	 * between onCreate and onDetach.
	 */
	public void setActionInfo2(String action) {
		errorInfo.setAction(action);
	}

	/**
	 * 创建Fragment的视图，父类onCreateView()返回null时调用
	 */
	public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	@Override
	@Deprecated
	public final void onAttach(Context context) {
		try {
			super.onAttach(context);
			onAttachTry(context);
		} catch (Exception ex) {
			ex.printStackTrace();
			// onAttach runs before onCreate, so no record exists yet on a first attach, or on a
			// re-attach after onDetach cleared it. One is made here only when needed.
			if (errorInfo == null) errorInfo = new CrashReporter.ErrorInfo();
			errorInfo.setException(ex);
			CrashReporter.reportCrash(errorInfo, getContext());
		}
	}

	public void onAttachTry(Context context) {

	}

	@Override
	@Deprecated
	public final void onCreate(Bundle savedInstanceState) {
		// A fresh record on each onCreate means a new creation starts without an earlier exception
		// or action attached.
		errorInfo = new CrashReporter.ErrorInfo();
		try {
			super.onCreate(savedInstanceState);

			onCreateTry(savedInstanceState);
		} catch (Exception ex) {
			ex.printStackTrace();
			errorInfo.setException(ex);
			CrashReporter.reportCrash(errorInfo, getContext());
		}
	}

	public void onCreateTry(Bundle savedInstanceState) {

	}

	@Override
	@Deprecated
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		try {
			// The framework default returns null unless the Fragment was constructed with a layout
			// id, and only then is createView asked for the view.
			view = super.onCreateView(inflater, container, savedInstanceState);
			if (view == null) {
				view = createView(inflater, container, savedInstanceState);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			errorInfo.setException(ex);
			CrashReporter.reportCrash(errorInfo, getContext());
		}
		// After a caught exception this is whatever was assigned before the throw, which is null
		// if neither call returned a view.
		return view;
	}

	@Override
	@Deprecated
	public final void onActivityCreated(Bundle savedInstanceState) {
		try {
			super.onActivityCreated(savedInstanceState);
			onActivityCreatedTry(savedInstanceState);
		} catch (Exception ex) {
			ex.printStackTrace();
			errorInfo.setException(ex);
			CrashReporter.reportCrash(errorInfo, getContext());
		}
	}

	public void onActivityCreatedTry(Bundle savedInstanceState) {

	}

	@Override
	@Deprecated
	public final void onStart() {
		try {
			super.onStart();

			onStartTry();
		} catch (Exception ex) {
			ex.printStackTrace();
			errorInfo.setException(ex);
			CrashReporter.reportCrash(errorInfo, getContext());
		}
	}

	public void onStartTry() throws Exception {
	}

	@Override
	@Deprecated
	public final void onResume() {
		try {
			super.onResume();

			onResumeTry();
		} catch (Exception ex) {
			ex.printStackTrace();
			errorInfo.setException(ex);
			CrashReporter.reportCrash(errorInfo, getContext());
		}
	}

	public void onResumeTry() throws Exception {
	}

	@Override
	@Deprecated
	public final void onPause() {
		try {
			super.onPause();

			onPauseTry();
		} catch (Exception ex) {
			ex.printStackTrace();
			errorInfo.setException(ex);
			CrashReporter.reportCrash(errorInfo, getContext());
		}
	}

	public void onPauseTry() throws Exception {
	}

	@Override
	@Deprecated
	public final void onStop() {
		try {
			super.onStop();

			onStopTry();
		} catch (Exception ex) {
			ex.printStackTrace();
			errorInfo.setException(ex);
			CrashReporter.reportCrash(errorInfo, getContext());
		}
	}

	public void onStopTry() throws Exception {
	}

	@Override
	@Deprecated
	public final void onDestroyView() {
		try {
			super.onDestroyView();

			onDestroyViewTry();
		} catch (Exception ex) {
			ex.printStackTrace();
			errorInfo.setException(ex);
			CrashReporter.reportCrash(errorInfo, getContext());
		}

	}

	public void onDestroyViewTry() throws Exception {
	}

	@Override
	@Deprecated
	public final void onDestroy() {
		try {
			super.onDestroy();

			onDestroyTry();
		} catch (Exception ex) {
			ex.printStackTrace();
			errorInfo.setException(ex);
			CrashReporter.reportCrash(errorInfo, getContext());
		}
	}

	public void onDestroyTry() throws Exception {
	}

	@Override
	@Deprecated
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			onActivityResultTry(requestCode, resultCode, data);
		} catch (Exception ex) {
			ex.printStackTrace();
			errorInfo.setException(ex);
			CrashReporter.reportCrash(errorInfo, getContext());
		}
	}

	public void onActivityResultTry(int requestCode, int resultCode, Intent data) throws Exception {
	}

	@Override
	@Deprecated
	public final void onDetach() {
		try {
			super.onDetach();

			onDetachTry();
		} catch (Exception ex) {
			ex.printStackTrace();
			errorInfo.setException(ex);
			CrashReporter.reportCrash(errorInfo, getContext());
		}
		// Releases the record. A later onAttach or onCreate makes a new one.
		if (errorInfo != null) {
			errorInfo = null;
		}
	}

	public void onDetachTry() throws Exception {
	}
}
