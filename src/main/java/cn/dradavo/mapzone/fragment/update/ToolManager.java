/*
 * Keeps one shared registry that maps upper-cased ids to ToolHandler instances, together with the
 * listeners and callbacks the tool screens share. getTool upper-cases the key and returns
 * defaultTool when the key is empty or has no entry. notifyCleared and notifyUpdated call each
 * ToolListener added through addListener, in the order they were added. The login listener list is
 * handed out directly, so callers change it in place.
 */
package cn.dradavo.mapzone.fragment.update;

import android.text.TextUtils;

import cn.dradavo.mapzone.wiget.offline.config.ServerConfig;
import cn.dradavo.mapzone.wiget.offline.repository.DivisionRemoteRepository;
import cn.dradavo.mapzoneloginmodule.LoginResultListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ToolManager {
	private static ToolManager instance = new ToolManager();
	/**
	 * Keys must be stored upper case, because getTool upper-cases before the lookup; for example
	 * "edit" finds an entry stored as "EDIT".
	 */
	private HashMap<String, ToolHandler> tools = new HashMap<>();
	private ToolActionListener actionHandler;
	private AdjunctListener adjunctListener;
	private DivisionRemoteRepository.UrlProvider offlineCallback = new ServerConfig();
	private List<ToolListener> listeners = new ArrayList<>();
	private List<LoginResultListener> loginListeners = new ArrayList<>();
	/**
	 * Returned by getTool for empty or unknown keys.
	 */
	private ToolHandler defaultTool;

	private ToolManager() {
	}

	public static ToolManager getInstance() {
		return instance;
	}

	public ToolHandler getTool(String key) {
		if (TextUtils.isEmpty(key)) {
			return defaultTool;
		}
		// toUpperCase uses the default locale, so stored keys have to match that locale's
		// upper-casing.
		String upper = key.toUpperCase();
		if (this.tools.containsKey(upper)) {
			return this.tools.get(upper);
		}
		return this.defaultTool;
	}

	public ToolActionListener getActionHandler() {
		return actionHandler;
	}

	public AdjunctListener getAdjunctListener() {
		return adjunctListener;
	}

	public DivisionRemoteRepository.UrlProvider getOfflineCallback() {
		return offlineCallback;
	}

	public void notifyCleared() {
		for (ToolListener listener : listeners) {
			listener.onCleared();
		}
	}

	public void notifyUpdated(String tab) {
		for (ToolListener listener : listeners) {
			listener.onUpdated(tab);
		}
	}

	public void addListener(ToolListener l) {
		listeners.add(l);
	}

	public List<cn.dradavo.mapzoneloginmodule.LoginResultListener> getLoginListeners() {
		return loginListeners;
	}
}
