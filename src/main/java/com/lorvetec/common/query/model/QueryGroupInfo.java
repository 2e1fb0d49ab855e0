/*
 * Describes a query group by its raw name, a display name, and lists of field names to hide or
 * show.
 */
package com.lorvetec.common.query.model;

import android.text.TextUtils;

import java.util.List;

public class QueryGroupInfo {

	private List<String> hiddenNames;
	private List<String> visibleNames;
	private String displayName;
	private String rawName;

	public QueryGroupInfo(String displayName, String rawName,
			List<String> hiddenNames, List<String> visibleNames) {
		this.displayName = displayName;
		// A null or empty display name takes the raw name. If that is also null, it becomes an
		// empty string, so getDisplayName never returns null.
		if (TextUtils.isEmpty(displayName)) {
			this.displayName = rawName;
		}
		this.rawName = rawName;
		this.hiddenNames = hiddenNames;
		this.visibleNames = visibleNames;
		if (this.displayName == null) {
			this.displayName = "";
		}
	}

	public List<String> getHiddenNames() {
		return hiddenNames;
	}

	public List<String> getVisibleNames() {
		return visibleNames;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getRawName() {
		return rawName;
	}

	@Override
	public String toString() {
		// Prefers the raw name; the display name is shown only when the raw name is null or empty.
		return TextUtils.isEmpty(rawName) ? displayName : rawName;
	}

}
