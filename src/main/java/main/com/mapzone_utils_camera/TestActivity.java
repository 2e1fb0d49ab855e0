/*
 * Loads one fixed JPEG from the MapSettings base directory into a CropImageView with the values
 * 200 and 300. The button writes the view's original image to a second file in that directory,
 * then shows the cropped bitmap in a titled dialog.
 */
package main.com.mapzone_utils_camera;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvetec.camera.view.CropImageView;
import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.view.DialogUtils;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TestActivity extends AppCompatActivity {
    private CropImageView cropView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_layout);
        // decodeFile returns null when this file is missing or unreadable, and that null is passed
        // on to setBitmap.
        String url = MapSettings.getInstanceNoContext().getBaseDir() + "/D4A381BB-56B9-4CFD-BC3A-9FF46EB556E6_20210526115129.jpg";
        Bitmap bitmap = BitmapFactory.decodeFile(url);
        cropView = findViewById(R.id.cropimage);
        cropView.setBitmap(bitmap,200,300);
        Button btn_jisuan = findViewById(R.id.btn_jisuan);
        btn_jisuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = cropView.getCropImage();
                Bitmap oldImage = cropView.getOldImage();
                try {
                    // The stream is closed only when compress and flush succeed; an exception is
                    // printed and the dialog still opens.
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(MapSettings.getInstanceNoContext().getBaseDir() + "/ceshi.jpg"));
                    // The original image, not the cropped bitmap, is saved, at JPEG quality 100,
                    // the highest setting.
                    oldImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                    bos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                View view1 = LayoutInflater.from(TestActivity.this).inflate(R.layout.activity_draw_test_dialogs, null);
                ImageView test_dialogs_imageview = (ImageView) view1.findViewById(R.id.test_dialogs_imageview);
                BitmapDrawable drawable1 = new BitmapDrawable(bitmap);
                test_dialogs_imageview.setImageDrawable(drawable1);
                // The dialog's click handler has an empty body, so tapping it runs only what
                // DialogUtils does itself.
                DialogUtils.getInstance().showViewDialogWithTitleCallback(TestActivity.this, view1, "测试", new DialogUtils.ClickHandler() {
                    @Override
                    public void onClickListener_try(View v, Dialog dialog) throws Exception {

                    }
                });
            }
        });
    }
}
