/*
 * Adapts PanelSession so that panel filter text is stored and forwarded to showText, while next,
 * commit, close, reset and removeItem do nothing.
 */
package com.draderio.mapzone.mzlistview_new.jianchi.setting;

import com.draderio.dictcache.DictNode;
import com.draderio.panel.PanelSession;

public abstract class TextCallback implements PanelSession {
	private String text = "";

	@Override
	public boolean matches(String text) {
		this.text = text;
		showText(text);
		return false;
	}

	@Override
	public boolean hasNext() {
		return false;
	}

	public abstract void showText(String text);

	@Override
	public void next() {
	}

	@Override
	public void commit() {
	}

	@Override
	public void close() {
	}

	@Override
	public String getValue() {
		return this.text;
	}

	@Override
	public void reset() {
	}

	@Override
	public void removeItem(DictNode item) {
	}
}
