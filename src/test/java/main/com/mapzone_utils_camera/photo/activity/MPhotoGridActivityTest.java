package main.com.mapzone_utils_camera.photo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import main.com.mapzone_utils_camera.download.CameraParams;
import main.com.mapzone_utils_camera.video.activity.VideoPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 30: the photos of a folder are listed in the grid, and a tap shows the photo. */
@RunWith(RobolectricTestRunner.class)
public class MPhotoGridActivityTest {

    private static View photoItem(View v) {
        if (v.getTag() != null && v.getTag().getClass().getSimpleName().equals("SortEntry") && v.hasOnClickListeners()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = photoItem(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void photosAreListedAndViewed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "照片");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "p1.jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        Intent intent = new Intent(app, MPhotoGridActivity.class).putExtra(CameraParams.parentPathKey, dir.getPath());
        MPhotoGridActivity grid = Robolectric.buildActivity(MPhotoGridActivity.class, intent).setup().get();
        View item = null;
        for (int i = 0; i < 100 && item == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            item = photoItem(grid.getWindow().getDecorView());
        }
        assertNotNull(item);
        item.performClick();

        Intent show = shadowOf(grid).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), show.getComponent().getClassName());
        VideoPlayActivity viewer = Robolectric.buildActivity(VideoPlayActivity.class, show).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("p1.jpg", ((TextView) viewer.findViewById(com.lorvetec_utils_camera.R.id.tv_title_show_adjunct_activity)).getText().toString());
    }
}
