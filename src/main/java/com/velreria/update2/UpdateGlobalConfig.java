/*
 * Mutable holder for a bucket name, system id, bucket domain and an access/secret key pair, with
 * accessors and a toString that prints every field.
 */
package com.velreria.update2;

public class UpdateGlobalConfig {

	/**
	 * Package-private and without accessors; toString reports it under the label isOuter.
	 */
	boolean outer;
	private String bucketName;
	private String systemId;
	/**
	 * Has only a setter; toString is its sole reader here.
	 */
	private String bucketDomain;
	private String accessKey;
	private String secretKey;

	public String getAccessKey() {
		return accessKey;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	@Override
	public String toString() {
		return "UpdateGlobalConfigBean{" +
				"isOuter=" + outer +
				", bucketName='" + bucketName + '\'' +
				", systemId='" + systemId + '\'' +
				", bucketDomain='" + bucketDomain + '\'' +
				", accessKey='" + accessKey + '\'' +
				", secretKey='" + secretKey + '\'' +
				'}';
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public void setBucketDomain(String bucketDomain) {
		this.bucketDomain = bucketDomain;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}
}
