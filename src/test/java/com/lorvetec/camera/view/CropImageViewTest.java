package com.lorvetec.camera.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Photo crop: the crop frame starts centred on the picture and keeps the requested size. */
@RunWith(RobolectricTestRunner.class)
public class CropImageViewTest {

    @Test
    public void cropsCentredRegion() {
        Bitmap bitmap = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        bitmap.setPixel(100, 150, Color.RED);
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication());
        view.setBitmap(bitmap, 200, 300);

        Bitmap crop = view.getCropImage();
        assertEquals(200, crop.getWidth());
        assertEquals(300, crop.getHeight());
        assertEquals(Color.RED, crop.getPixel(0, 0));
        assertEquals(bitmap, view.getOldImage());

        view.setBitmap(bitmap, 800, 300);
        assertEquals(400, view.getCropImage().getWidth());
    }
}
