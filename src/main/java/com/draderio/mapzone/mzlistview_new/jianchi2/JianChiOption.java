/*
 * A serializable name and code for one grading item: records store the code, and the name is
 * displayed.
 */
package com.draderio.mapzone.mzlistview_new.jianchi2;

import java.io.Serializable;

public class JianChiOption implements Serializable {
	private String name;
	private String code;
	public String getName() {
		return name;
	}
	
	public String getCode() {
		return code;
	}
	@Override
	public String toString() {
		return name;
	}
}
