/*
 * Camera screen that hosts MzCameraView and sends its results to an attachment handler, which it
 * looks up by TableId in HandlerRegistry. For a picture, the bytes are written to a file that the
 * handler creates under the item matching ClassifyId. The same bytes, file and store are then
 * passed to handler.processBytes. Video output paths come from a separate file created with
 * MediaType.VIDEO. Capture starts in onResume and stops in onPause.
 */
package com.lorvetec.camera.activity;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.base.model.AdjunctGroup;
import com.calvira.dradavo.base.model.AdjunctHandler;
import com.calvira.dradavo.base.model.HandlerRegistry;
import com.calvira.dradavo.base.model.MediaType;
import com.calvira.dradavo.base.store.RecordStore;
import com.lorvetec.camera.view.MzCameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 表单附件拍照：照片写入附件处理器（按 TableId 注册）生成的文件，再交给处理器登记到记录。
 * Intent 参数：TableId、DataId、ClassifyId。
 */
public class MzCameraActivity extends AppCompatActivity {

    private MzCameraView cameraView;
    private String tableId;
    private String classifyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tableId = getIntent().getStringExtra("TableId");
        classifyId = getIntent().getStringExtra("ClassifyId");
        // setContext must come before setCameraListen, because setContext creates the presenter
        // that setCameraListen forwards the listener to.
        cameraView = new MzCameraView(this);
        setContentView(cameraView);
        cameraView.setContext(this);
        cameraView.setCameraListen(new MzCameraView.CameraListener() {
            @Override
            public void onPreviewReady() {
            }

            @Override
            public boolean onPictureTaken(byte[] data) {
                return savePicture(data);
            }

            @Override
            public String getOutputPath() {
                // Null is returned when no handler is registered for tableId.
                AdjunctFileInfo file = createFile(MediaType.VIDEO);
                return file == null ? null : file.getPath();
            }

            @Override
            public void onRecordStopped() {
                // Ending capture, or abandoning it, closes the whole screen.
                finish();
            }

            @Override
            public void onVideoRecorded(String videoPath) {
            }
        });
    }

    /**
     * Returns null only when no handler is registered. A missing group or an unmatched ClassifyId
     * leaves item null, and that null item is still passed to handler.createFile.
     */
    private AdjunctFileInfo createFile(MediaType type) {
        AdjunctHandler handler = HandlerRegistry.getInstance().getHandler(tableId);
        if (handler == null) {
            return null;
        }
        AdjunctGroup group = handler.getGroup();
        AdjunctGroup.AdjunctItem item = group == null ? null : group.findItem(classifyId);
        return handler.createFile(handler.getStore(), item, type);
    }

    /**
     * 写入照片并登记到记录，成功返回 true
     */
    boolean savePicture(byte[] data) {
        AdjunctHandler handler = HandlerRegistry.getInstance().getHandler(tableId);
        AdjunctFileInfo file = createFile(MediaType.PICTURE);
        // Gives up without writing when there is no handler, no file was created, or the camera
        // delivered no data.
        if (handler == null || file == null || data == null) {
            return false;
        }
        File target = new File(file.getPath());
        // The result of mkdirs is not checked. If the directory still does not exist, the
        // FileOutputStream constructor throws an IOException, which the catch below handles.
        if (target.getParentFile() != null && !target.getParentFile().exists()) {
            target.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            showToast("照片保存失败：" + e.getMessage());
            return false;
        }
        RecordStore store = handler.getStore();
        // The handler is given the raw bytes as well as the file that was just written, together
        // with its group and store.
        handler.processBytes(this, data, handler.getGroup(), file, store);
        return true;
    }

    private void showToast(final String message) {
        // runOnUiThread lets the toast work whichever thread calls savePicture.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MzCameraActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.startCapture();
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraView.stopCapture();
    }

    @Override
    public void onBackPressed() {
        // canGoBack returns true when it has already handled the key by returning from
        // confirmation to preview. Only otherwise does the activity close.
        if (!cameraView.canGoBack()) {
            super.onBackPressed();
        }
    }
}
