/*
 * Callback interface that receives one long progress value through onProgress.
 */
package cn.dradavo.mapzone.download.db;

public interface ProgressCallback{

    void onProgress(long progress);
}
