/*
 * Mutable pair holding a DictNode and an int index, each read and replaced independently without
 * validation.
 */
package com.draderio.celledit;

import com.draderio.dictcache.DictNode;

public class SlotHolder {
	private DictNode item;
	/**
	 * Defaults to 0 until setIndex runs.
	 */
	private int index;	
	
	public DictNode getItem() {
		return item;
	}
	public int getIndex() {
		return index;
	}
	public void setItem(DictNode item) {
		this.item = item;
	}
	public void setIndex(int index) {
		this.index = index;
	}

}
