/*
 * Exposes an enabled flag that can be set and queried.
 */
package com.lorvetec.common.query.callback;

public interface Toggleable {
	void setEnabled(boolean enabled);

	boolean isEnabled();
}
