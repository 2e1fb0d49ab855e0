/*
 * Decodes a captured JPEG into a downsampled preview bitmap away from the camera callback thread.
 * It rotates the bitmap upright when the EXIF orientation calls for it, stores the result on the
 * controller's previewBitmap, then passes the original bytes and the bitmap to the photo callback.
 * getSampleSize must have valid preview dimensions from configurePreview before it runs.
 */
package app.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.calvira.dradavo.util.MzLog;

import org.bouncycastle.util.Arrays;

class DecodeTask implements Runnable {

    final PictureTakenCallback owner;

    final byte[] data;

    DecodeTask(PictureTakenCallback owner, byte[] data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public void run() {
        CameraController ctrl = owner.controller;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Uses the controller's sample size. Factor 2 decodes a 4000x3000 JPEG as 2000x1500.
        options.inSampleSize = ctrl.getSampleSize();
        int orientation = ctrl.readExifRotation(data);
        if (orientation != 0 && orientation != 360) {       // 旋转照片
            MzLog.logInfo("onPictureTaken 旋转预览照片：" + orientation);
            Matrix matrix = new Matrix();
            matrix.setRotate(orientation);
            byte[] temp = Arrays.clone(data);       // 备份一下
            ctrl.previewBitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length, options);
            // Rotates the decoded bitmap with filtering. EXIF 90 turns a 2000x1500 bitmap into
            // 1500x2000.
            ctrl.previewBitmap = Bitmap.createBitmap(ctrl.previewBitmap, 0, 0, ctrl.previewBitmap.getWidth(), ctrl.previewBitmap.getHeight(), matrix,
                true);
        } else {
            ctrl.previewBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }

        // Runs on a pool thread, so a callback that touches views must post to the UI thread
        // itself. The bytes passed on are the unrotated JPEG, and isPortraitMode is always true.
        if (owner.callback != null) {
            owner.callback.onPictureReady(data, ctrl.previewBitmap, true);
        }
    }

}
