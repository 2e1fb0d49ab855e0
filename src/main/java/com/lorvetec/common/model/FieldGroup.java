/*
 * A name with a list of key-value pairs, both fixed at construction; the list is stored as passed.
 */
package com.lorvetec.common.model;

import java.util.List;

public class FieldGroup {

	private String name;
	private List<KeyValuePair> pairs;

	public FieldGroup(String name, List<KeyValuePair> pairs) {
		this.name = name;
		this.pairs = pairs;
	}

	public String getName() {
		return name;
	}

	public List<KeyValuePair> getPairs() {
		return pairs;
	}

}
