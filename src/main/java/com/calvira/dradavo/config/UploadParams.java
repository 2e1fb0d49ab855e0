/*
 * Groups upload settings (a config flag, a bucket name, an endpoint and a retry limit) for
 * AppConfig.setUploadParams.
 */
package com.calvira.dradavo.config;

public class UploadParams {

    public UploadParams(boolean readFromConfig, String bucketName, String endpoint, int maxRetryCount) {
    }

}
