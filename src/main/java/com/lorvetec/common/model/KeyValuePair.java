package com.lorvetec.common.model;

/**
 * Equality uses only the key, so pairs with different values compare equal. hashCode likewise
 * uses only the key.
 */
public class KeyValuePair {
	private String key;
	private String value;

	public KeyValuePair(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public String getKey() {
		return key;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (KeyValuePair.class != obj.getClass())
			return false;
		KeyValuePair other = (KeyValuePair) obj;
		// Throws if this key is null.
		return key.equals(other.key);
	}

	@Override
	public int hashCode() {
		return key == null ? 0 : key.hashCode();
	}

}
