/*
 * Test screen whose single button re-encodes a fixed JPEG in the Android folder of external
 * storage at quality 80. It then copies the source photo's EXIF tags onto the new file.
 * saveZoomedPhoto checks that the source exists and can be decoded, then writes the compressed
 * copy. Only after that write succeeds does it call copyExifTags, a static helper that can also be
 * called on its own.
 */
package cn.dradavo.mapzone.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.dradavo.mapzone.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class TestActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_test);
    initView();
  }

  /**
   * 将源照片的EXIF信息复制到目标照片
   *
   * @param sourcePath source photo's path
   * @param targetPath target compressed photo's path
   */
  public static void copyExifTags(String sourcePath, String targetPath) {
    // WebP targets are skipped entirely and returned before any file is opened.
    if (targetPath.toLowerCase().endsWith(".webp")) {
      return;
    }
    String tempFile = targetPath + "_temp";
    try {
      ExifInterface sourceExif = new ExifInterface(sourcePath);
      ExifInterface targetExif = new ExifInterface(targetPath);

      // Each public field of ExifInterface whose name starts with "TAG" is read as a tag key. Each
      // value the source has is written to the target. Keys the source lacks leave the target's
      // value as it was.
      Field[] fields = ExifInterface.class.getFields();
      for (int i = 0; i < fields.length; i++) {
        String name = fields[i].getName();
        if (!TextUtils.isEmpty(name) && name.startsWith("TAG")) {
          String fieldValue = fields[i].get(ExifInterface.class).toString();
          String tagValue = sourceExif.getAttribute(fieldValue);
          if (tagValue != null) {
            targetExif.setAttribute(fieldValue, tagValue);
          }
        }
      }
      // No change reaches the target file until saveAttributes writes the collected tags.
      targetExif.saveAttributes();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } finally {
      // Removes any file named after the target path plus "_temp", whether or not copying
      // succeeded.
      File temp = new File(tempFile);
      if (temp.exists()){
        temp.delete();
      }
    }
  }

  private void initView() {
    findViewById(R.id.btn_test).setOnClickListener(clickListener);
    TextView tvMessage = (TextView) findViewById(R.id.tv_message);
  }

  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      saveZoomedPhoto();
    }
  };

  /**
   * 压缩照片至80%保存，同时保持原照片EXIF信息
   */
  private void saveZoomedPhoto() {
    //获取目标文件夹路径
    String FolderPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "Android" + File.separator;
    //压缩前的文件名
    File fileBeforeZoomed = new File(FolderPath, "DJI_0209.JPG");
    //压缩后的文件名
    File fileAfterZoomed = new File(FolderPath, "DJI_0209_zoom_80.JPG");
    if (!fileBeforeZoomed.exists()) {
      Toast.makeText(TestActivity.this, "源文件不存在。", Toast.LENGTH_SHORT).show();
      return;
    }
    //解析照片至Bitmap
    Bitmap bm = BitmapFactory.decodeFile(fileBeforeZoomed.getPath());
    if (bm == null) {
      Toast.makeText(TestActivity.this, "源文件无法解析。", Toast.LENGTH_SHORT).show();
      return;
    }
    try {
      //照片压缩输出流
      FileOutputStream fos = new FileOutputStream(fileAfterZoomed);
      //照片按80%质量压缩保存
      bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
      fos.flush();
      fos.close();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      Toast.makeText(TestActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
      // A failed write returns before the EXIF step, so copyExifTags runs only after the stream
      // was closed without an exception.
      return;
    } catch (IOException e) {
      e.printStackTrace();
      Toast.makeText(TestActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
      return;
    }
    //复制EXIF信息
    copyExifTags(fileBeforeZoomed.getPath(), fileAfterZoomed.getPath());
    // This toast appears even when the EXIF copy failed.
    Toast.makeText(TestActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
  }
}
