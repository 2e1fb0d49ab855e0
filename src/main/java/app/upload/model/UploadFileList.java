/*
 * Pairs a source string with a list of file paths; the list starts empty, and getFiles returns
 * that same list for callers to add to.
 */
package app.upload.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传文件列表模型
 */
public class UploadFileList {
    private String source;
    private List<String> files;

    public UploadFileList(String source) {
        this.source = source;
        this.files = new ArrayList<>();
    }

    public List<String> getFiles() { return files; }
    public String getSource() { return source; }
}
