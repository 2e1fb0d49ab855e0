/*
 * Uploads a file to a bucket through an ObsClient built from the constructor's endpoint and keys;
 * putFile reports failure as a null result.
 */
package com.calvira.dradavo.upload;

import com.obs.services.ObsClient;
import com.obs.services.model.PutObjectResult;

import java.io.File;

public class ObsUploader {
    private String endPoint;
    private String accessKey;
    private String secretKey;
    /**
     * The client is created on first use with this instance's endpoint and keys.
     */
    private ObsClient client;

    public ObsUploader(String _endPoint, String _accessKey, String _secretKey, String _bucketName) {
        this.endPoint = _endPoint;
        this.accessKey = _accessKey;
        this.secretKey = _secretKey;
    }

    public ObsClient getClient() {
        if (client == null) {
            client = new ObsClient(endPoint, accessKey, secretKey);
        }
        return client;
    }

    /**
     * folderName is passed as putObject's object key. Any exception is printed and null is
     * returned, so callers detect failure by checking for null.
     */
    public PutObjectResult putFile(String bucketName, String folderName, File file) {
        PutObjectResult putObjectResult = null;
        try {
            putObjectResult = getClient().putObject(bucketName, folderName, file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return putObjectResult;
    }
}
