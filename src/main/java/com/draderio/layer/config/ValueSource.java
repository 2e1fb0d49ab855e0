/*
 * Per-row display, edit and save hooks, plus value lookup by primary key.
 */
package com.draderio.layer.config;

public interface ValueSource
{
	String getDisplayText(DataRow dr);
	
	boolean isEditable(DataRow dr);
	
	boolean isSavable(DataRow dr);
	
	Object getValue(String pkeyValue);

}
