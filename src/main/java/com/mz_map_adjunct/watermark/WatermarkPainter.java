/*
 * Turns photos captured for a data row into stored attachments, and draws text watermarks onto
 * bitmaps. savePhotos walks the table's temporary photo folder and copies each JPEG into the row's
 * photo directory. It draws a watermark through drawWatermark when an info file exists, appends
 * the info bytes, writes GPS EXIF tags and queues an attachment record for asynchronous saving.
 * Three drawing paths (drawWatermark from table settings, drawTemplateText from a key/value map,
 * drawWithTemplate from an ImageInfo) fill placeholders, split and wrap lines, and place them in
 * one of nine positions coded "1" to "9", or fall back to drawLocationTimeOverlay. All sizes pass
 * through dpToPx, which scales by bitmapMaxSide and needs the Context from setContext to be an
 * Activity, so call getInstance, then setContext, before drawing.
 */
package main.java.com.mz_map_adjunct.watermark;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.draderio.layer.config.DataManager;
import com.draderio.layer.config.DataRow;
import com.draderio.layer.config.FieldDefinition;
import com.draderio.layer.config.TableDefinition;
import com.draderio.layer.config.TableInfo;
import com.calvira.dradavo.base.store.MapRecordStore;
import com.calvira.dradavo.base.store.RecordStore;
import com.calvira.dradavo.common.SafeJsonObject;
import cn.dradavo.mapzone.helper2.FileUtils;
import com.calvira.dradavo.util.MapSettings;
import com.calvira.dradavo.util.NumberParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctRecord;
import main.java.com.mz_map_adjunct.WatermarkConfig;
import main.java.com.mz_map_adjunct.model.ImageInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 照片上加水印
 */
public class WatermarkPainter {

    /**
     * Placeholder names recognised as [#name#] by drawWatermark. It stays null until getInstance
     * creates the instance and calls initTagNames, and its spelling matters because matching there
     * is case-sensitive.
     */
    public static ArrayList<String> tagNames;

    /**
     * Lazily created single instance. The constructor is private, so every caller goes through
     * getInstance.
     */
    private static WatermarkPainter instance;
    /**
     * Must be an Activity: dpToPx casts it to reach the window manager, and every drawing path
     * calls dpToPx. Set it through setContext before drawing.
     */
    private Context context;
    /**
     * Receives saveRecord calls from saveRecordCore after a photo record has been written; when
     * null, no one is notified.
     */
    public LocationSink photoRecord = null;
    /**
     * Formats LON and LAT for drawWatermark placeholders with at most seven decimals and no forced
     * leading zero, so 116.4 gives "116.4" and 0.5 gives ".5".
     */
    public DecimalFormat locationFormat = new DecimalFormat(".#######");
    /**
     * Formats the capture time for the TIME placeholder.
     */
    public SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Background colour string for drawTemplateText and drawWithTemplate. Those methods overwrite
     * it when their input gives a colour, and the new value then stays for later calls that give
     * none.
     */
    public String textColor = "#99FFFFFF";
    /**
     * JPEG quality handed to Bitmap.compress for every photo savePhotos writes; because it is
     * static, a change affects all later saves.
     */
    public static int jpegQuality = 100;
    /**
     * Formats the date line drawn by drawLocationTimeOverlay.
     */
    public SimpleDateFormat chineseDateFormat = new SimpleDateFormat("yyyy年MM月dd日");

    /**
     * Creates the wrappedLines buffer, which must exist before any call to wrapText.
     */
    private WatermarkPainter() {
        new SimpleDateFormat("yyyyMMddHHmmss");
        wrappedLines = new ArrayList<>();
    }

    /**
     * Returns the shared instance, creating it and filling tagNames on the first call, so tagNames
     * can only be used after this has run once.
     */
    public static WatermarkPainter getInstance() {
        if (instance == null) {
            instance = new WatermarkPainter();
            initTagNames();
        }
        return instance;
    }

    /**
     * Same timestamp pattern that savePhotos uses when it builds attachment file names.
     */
    public static SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Stores the Context that dpToPx uses; pass an Activity before calling any drawing method.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 把临时目录中的照片复制到附件目录，加水印、写入附带信息和exif，并保存附件记录
     *
     * @param dataRow 照片所属的数据
     */
    public void savePhotos(DataRow dataRow) {
        // Saves every .jpg in the table's temporary photo folder as an attachment of dataRow: a
        // copy, an optional watermark, appended info bytes, GPS EXIF tags and an asynchronous
        // database record. A null row saves nothing.
        if (dataRow == null) {
            return;
        }
        // Declared outside the try block so that the finally block can flush and close it.
        FileOutputStream fos = null;
        try {
            // The row's mzguid value and table name select the target photo directory, which is
            // created when missing.
            String fid = dataRow.getString("mzguid");
            String tableName = dataRow.getTableName();
            String filePath = MapSettings.getInstanceNoContext().getPhotoDir(fid, tableName);
            File dir = new File(filePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            String userName = MapSettings.getInstanceNoContext().getUserId();
            // File name prefix: the user id by default, replaced by the table's attachment naming
            // rule applied to this row when the row has a table name.
            String prefix = userName;
            if (dataRow != null && !TextUtils.isEmpty(tableName)) {
                TableDefinition layerDefinition = DataManager.getInstance().getLayerByName(tableName);
                TableInfo info = layerDefinition.getTableInfo();
                prefix = info.buildAttachName(dataRow);
            }

            // Folder of photos waiting to be saved: the table name plus a fixed suffix, under the
            // project directory.
            String localPath = MapSettings.getInstanceNoContext().getProjectDir() + "/" +
                    dataRow.getTableName() + "临时/照片/";
            File localDir = new File(localPath);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            // When this folder is missing or is not a directory, nothing is processed.
            if (localDir.isDirectory()) {
                File[] files = localDir.listFiles();
                if (files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        File f = files[i];

                        // Only .jpg files are handled; each photo's info .txt file in the same
                        // folder is read along with it.
                        if (!f.getName().endsWith(".jpg")) {
                            continue;
                        }

                        // split takes a regular expression, so its dot matches any character; for
                        // a plain name such as "1234.jpg" the result is "1234". The remaining name
                        // must be epoch milliseconds for the parseLong calls that follow.
                        String name = f.getName().split(".jpg")[0];

                        // Target name is directory + prefix + "_" + the timestamp reformatted as
                        // yyyyMMddHHmmss + ".jpg". A non-numeric name throws here, and because the
                        // catch sits outside the loop, all remaining photos are then skipped.
                        String newName = filePath
                                + prefix + "_"
                                + format.format(Long.parseLong(name))
                                + ".jpg";
                        // The copy is what gets decoded and rewritten; this method does not delete
                        // the temporary original.
                        FileUtils.copyFile(f.getPath(), newName);

                        //获取图片和附带信息
                        String path = f.getParent() + "/" + name + "加密信息.txt";
                        // Per-photo info file: same folder, the photo's base name plus a fixed
                        // suffix.
                        File parent = new File(path);
                        // Stays empty when there is no info file, so nothing is appended after the
                        // JPEG data below.
                        byte[] buffer = new byte[]{};
                        LocationRecord locationRecord = null;
                        if (parent.exists()) {
                            FileInputStream df = new FileInputStream(new File(path));
                            // The whole info file is read in one call sized by available(), and
                            // LocationRecord.fromBytes turns the bytes into a record.
                            buffer = new byte[df.available()];
                            df.read(buffer);
                            locationRecord = LocationRecord.fromBytes(buffer);
                        }
                        // Decoding has to happen before the FileOutputStream is opened, because
                        // opening it truncates this same file.
                        Bitmap photo = BitmapFactory.decodeFile(newName);
                        fos = new FileOutputStream(newName);
                        // With no info file, the photo is written back without a watermark.
                        if (locationRecord != null) {
                            // drawWatermark may return a different bitmap and recycle the one
                            // passed in, so only its return value is compressed.
                            Bitmap bitmap = drawWatermark(photo, WatermarkConfig.location, locationRecord, dataRow);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fos);
                        } else {
                            photo.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fos);
                        }

                        // The raw info bytes are appended straight after the JPEG data in the same
                        // file; readTrailingBytes reads a block back from a file's end using a
                        // length stored there.
                        if (buffer.length > 0) {
                            fos.write(buffer);
                        }

                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                        // GPS tags come from WatermarkConfig.location, the same location handed to
                        // drawWatermark, not from the info record's coordinates; a null location
                        // writes zero coordinates.
                        writeExifGps(newName, WatermarkConfig.location);
                        // Logs how long the steps since the previous logElapsed call took. The
                        // saveRecordCore call below receives the formatted time as photoName and
                        // the info payload in its mIconDir slot.
                        logElapsed("设置exif");
                        // The record name is taken from the info file's time, or from the
                        // timestamp in the photo's file name when there is no info file.
                        saveRecordCore(1, newName, locationRecord, tableName, fid, sdf.format(locationRecord != null ? locationRecord.getTimestamp() : Long.parseLong(name)), locationRecord != null ? locationRecord.getPayload() : null, photoRecord);
                        logElapsed("保存附件记录");
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, including one partway through the loop, ends processing of all
            // remaining photos and is only printed.
            ex.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads a block stored at the end of a file. ByteCodec.bytesToShort decodes the block length
     * from the two bytes that start four bytes before the end, and that many bytes ending at the
     * end of the file are returned, so the length counts the whole block including its own field.
     * Example: a 1000-byte file whose length field decodes to 120 yields bytes 880 to 999. Returns
     * null when the path is not an existing file.
     */
    public static byte[] readTrailingBytes(String path) throws IOException {
        RandomAccessFile raf = null;
        File file = new File(path);
        byte[] bytes = null;
        if (file.exists() && file.isFile()) {
            try {
                raf = new RandomAccessFile(file, "r");
                raf.seek(raf.length() - 4); // 移动到最后四位，读一个short
                byte[] b = new byte[2];
                raf.read(b); // 读一个short，也就是要读的字节长度
                // A decoded length larger than the file gives a negative seek position, which
                // throws into the catch and leaves the result null.
                int len = ByteCodec.bytesToShort(b);

                raf.seek(raf.length() - len); //移动到想要读的位置
                bytes = new byte[len]; //生成字节数组
                raf.read(bytes); //读出来
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (raf != null) {
                    raf.close();
                }
            }
        }
        return bytes;
    }

    /**
     * @param customString 定制信息
     * @return 定制信息中的键值对
     */
    public static LinkedHashMap<String, String> parseJsonToMap(String customString) {
        // Copies every top-level key of a JSON object into an ordered map, in the order the key
        // iterator yields, with getString coercing each value to text. When the text is not valid
        // JSON, an error is logged and an empty map is returned.
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        try {
            JSONObject object = new JSONObject(customString);
            Iterator<String> iterator = object.keys();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String val = object.getString(key);
                    map.put(key, val);
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            Log.e("CameraUtil", "解析附件定制信息失败：定制信息不是正确JSON格式");
        }

        return map;
    }

    /**
     * Time of the previous logElapsed call. It starts at zero, so the first logged duration is the
     * whole epoch time rather than a real interval.
     */
    private static long lastTick;

    /**
     * Logs the message with the milliseconds since the previous call, then resets the reference
     * time; savePhotos uses it to time its steps.
     */
    private static void logElapsed(String message) {
        long elapsed = System.currentTimeMillis() - lastTick;
        lastTick = System.currentTimeMillis();
        Log.i("TAG", message + "，使用时间：" + elapsed);
    }

    /**
     * Returns the text between each '[' and the next ']', in order from left to right, resuming
     * after each ']'. Example: "a[b]c[#LON#]" gives ["b", "#LON#"]; "[x[y]" gives ["x[y"] because
     * the search for ']' ignores a nested '['. An unclosed '[' ends the scan, and null or
     * bracket-free input gives an empty list.
     */
    private List<String> parseBracketTags(String string) {
        List<String> tags = new ArrayList<>();

        // 判断是否包含[]
        if (string == null || string.contains("[") == false) {
            return tags;
        }

        int beginIndex = 0;
        int endIndex = 0;

        // 查找“[”符号
        while (true) {
            beginIndex = string.indexOf('[', endIndex);
            if (beginIndex < 0) {
                // 无法在找到[]
                break;
            }

            // 查找“]”符号
            endIndex = string.indexOf(']', beginIndex + 1);
            if (endIndex < 0) {
                // 无法在找到[]
                break;
            }

            // 添加到列表
            tags.add(string.substring(beginIndex + 1, endIndex));

            // 从下一个字符开始，继续查找
            endIndex++;
        }

        return tags;
    }

    /**
     * Draws the watermark for a saved photo from its table's settings and returns the bitmap to
     * keep. When the table enables watermarks and defines text, [FIELD] or [field] placeholders
     * become the row's formatted values and [#Tag#] placeholders become capture values, then the
     * text is sized, coloured and placed. With the table option on but no text, or the option off
     * but the global photoWmShow setting on, drawLocationTimeOverlay draws instead; otherwise the
     * input returns unchanged. On the table path locationRecord must be non-null, since its
     * payload is read.
     */
    public Bitmap drawWatermark(Bitmap image, Location location, LocationRecord locationRecord, DataRow dataRow) {
        // Set first so that every dpToPx call below scales by this image's longest side.
        bitmapMaxSide = maxSide(image);

        String tablename = dataRow.getTableName();
        TableDefinition tableDefinition = DataManager.getInstance().getLayerByName(tablename);
        TableInfo info = tableDefinition.getTableInfo();

        boolean photoWmIsPlatform = info.isWatermarkEnabled();
        boolean photoShow = MapSettings.getInstanceNoContext().getBooleanSettingOrDefault(WatermarkConfig.photoWmShow, false);
        if (photoWmIsPlatform) {
            // 取到每一个属性值
            String extraJson = locationRecord.getPayload();
            // Values for the capture placeholders; location is preferred for the coordinates and
            // the record for the time.
            HashMap<String, String> lib = buildTagValues(location, locationRecord, extraJson);

            // 照片模板配置
            String photoWmText = info.getWatermarkField();
            if (!TextUtils.isEmpty(photoWmText)) {
                String photoWmLocation = info.getWatermarkPosition();
                // A missing position falls back to "1", the top-left corner.
                if (TextUtils.isEmpty(photoWmLocation)) {
                    photoWmLocation = "1";
                }
                String photoWmSize = info.getFontSize();
                String photoWmColor = info.getFontColor();
                String photoWmAlpha = info.getFontOpacity();
                // Opacity text defaults to "100", which maps to full alpha below.
                if (TextUtils.isEmpty(photoWmAlpha)) {
                    photoWmAlpha = "100";
                }

                info.getBackgroundColor();
                info.getBackgroundOpacity();

                ArrayList<FieldDefinition> fieldDefinitions = tableDefinition.getFields();
                for (int i = 0; i < fieldDefinitions.size(); i++) {
                    FieldDefinition fieldDefinition = fieldDefinitions.get(i);
                    String fieldName = fieldDefinition.fieldName;
                    // Only the all-uppercase or all-lowercase spelling of each field name is
                    // matched, uppercase first; a mixed-case placeholder stays in the text.
                    // replace swaps every occurrence, not just the first.
                    if (photoWmText.contains("[" + fieldName.toUpperCase() + "]")) {
                        photoWmText = photoWmText.replace("[" + fieldName.toUpperCase() + "]", dataRow.getFormattedValue(fieldName));
                    } else if (photoWmText.contains("[" + fieldName.toLowerCase() + "]")) {
                        photoWmText = photoWmText.replace("[" + fieldName.toLowerCase() + "]", dataRow.getFormattedValue(fieldName));
                    }
                }

                // Capture placeholders must use the exact spelling from tagNames, such as
                // [#PitchDegree#], and are looked up in lib by the uppercased name. Only LON, LAT,
                // TIME, PITCHDEGREE, ROLLDEGREE and YAWDEGREE have values; every other tag becomes
                // empty text.
                for (int i = 0; i < tagNames.size(); i++) {
                    String name = tagNames.get(i);
                    if (photoWmText.contains("[#" + name + "#]")) {
                        String value = lib.get(name.toUpperCase());
                        if (value == null) {
                            value = "";
                        }
                        photoWmText = photoWmText.replace("[#" + name + "#]", value);
                    }
                }

                // The defaults hold when parsing fails. Because the size is parsed first, a bad
                // size leaves the colour red and alpha at 0, which makes the text fully
                // transparent.
                float size = 12;
                String color = "#FF0000";
                float alpha = 0;
                try {
                    size = Float.parseFloat(photoWmSize);
                    if (!TextUtils.isEmpty(photoWmColor)) {
                        color = photoWmColor;
                    }
                    // The percentage maps to alpha as 255 × (100 − p) / 100, except that 100 and
                    // above give 255. Example: 30 gives 178.5, cast to 178 when set; 0 gives 255;
                    // 100 gives 255.
                    float per = Float.parseFloat(photoWmAlpha);
                    if (per >= 100) {
                        alpha = 255;
                    } else {
                        per = 100.0f - per;
                        alpha = 255 * (per / 100);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Text size in pixels after dp scaling against the image size.
                int pixelsTextSize = dpToPx(context, size);
                Paint textPaint = createFillPaint(pixelsTextSize, color, image);
                textPaint.setAlpha((int) alpha);
                Rect bounds = new Rect();

                // Text with line breaks is drawn line by line. Each logical line wider than the
                // image width minus 20 dp on each side is split by wrapText.
                if (photoWmText.contains("\n")) {
                    List<String> tmpStrings = Arrays.asList(photoWmText.split("\n"));
                    List<String> listStrings = new ArrayList<>();
                    for (int i = 0; i < tmpStrings.size(); i++) {
                        String text = tmpStrings.get(i);
                        Rect textBounds = new Rect();
                        textPaint.getTextBounds(text, 0, text.length(), textBounds);
                        int textViewWidth = textBounds.width();
                        int max = image.getWidth() - dpToPx(context, 20) - dpToPx(context, 20);
                        if (textViewWidth > max) {
                            // wrappedLines is a shared field, so it is cleared before each wrap
                            // and copied out right after.
                            wrappedLines.clear();
                            wrapText(textPaint, text, max);
                            listStrings.addAll(wrappedLines);
                        } else {
                            listStrings.add(text);
                        }
                    }

                    // beginY tracks the top of the current line. sourBase keeps the first line's
                    // bounds.top, normally a negative offset from the baseline up to the glyph
                    // top, and turns that top into a baseline when drawing.
                    double beginY = 0.0;
                    double sourBase = 0.0;
                    for (int i = 0; i < listStrings.size(); i++) {
                        String str = listStrings.get(i);

                        textPaint.getTextBounds(str, 0, str.length(), bounds);

                        if (i == 0) {
                            sourBase = bounds.top;
                        }

                        if (TextUtils.isEmpty(photoWmLocation))
                            continue;

                        // Positions form a 3×3 grid: "1" to "3" along the top, "4" to "6" across
                        // the middle, "7" to "9" along the bottom, each row running left, centre,
                        // right. Each later line moves down by its own height plus 10 raw pixels,
                        // not dp.
                        int beginX = 0;
                        if (photoWmLocation.equals("1")) {
                            // 左上角
                            beginX = dpToPx(context, 20);
                            if (i == 0) {
                                beginY = dpToPx(context, 20);
                            } else {
                                beginY += (bounds.height()) + 10;
                            }
                        } else if (photoWmLocation.equals("2")) {
                            // 顶部居中
                            beginX = (image.getWidth() - bounds.width()) / 2;
                            if (i == 0) {
                                beginY = dpToPx(context, 20);
                            } else {
                                beginY += (bounds.height()) + 10;
                            }
                        } else if (photoWmLocation.equals("3")) {
                            // 右上角
                            beginX = image.getWidth() - (bounds.width()) - dpToPx(context, 20);
                            if (i == 0) {
                                beginY = dpToPx(context, 20);
                            } else {
                                beginY += (bounds.height()) + 10;
                            }
                        } else if (photoWmLocation.equals("4")) {
                            // 左侧垂直居中
                            beginX = dpToPx(context, 20);
                            if (i == 0) {
                                // Vertical centring with integer division. Example: image height
                                // 1000, line height 40, three lines: (1000 + 40) / 2 − 50 × (3 /
                                // 2) = 520 − 50 = 470 for the first line.
                                beginY = ((image.getHeight() + bounds.height()) / 2 - ((bounds.height()) + 10) * (listStrings.size() / 2));
                            } else {
                                beginY += (bounds.height()) + 10;
                            }
                        } else if (photoWmLocation.equals("5")) {
                            // 图像中心
                            beginX = (image.getWidth() - bounds.width()) / 2;
                            if (i == 0) {
                                beginY = ((image.getHeight() + bounds.height()) / 2 - ((bounds.height()) + 10) * (listStrings.size() / 2));
                            } else {
                                beginY += (bounds.height()) + 10;
                            }
                        } else if (photoWmLocation.equals("6")) {
                            // 右侧垂直居中
                            beginX = (image.getWidth() - bounds.width()) - dpToPx(context, 20);
                            if (i == 0) {
                                beginY = ((image.getHeight() + bounds.height()) / 2 - ((bounds.height()) + 10) * (listStrings.size() / 2));
                            } else {
                                beginY += (bounds.height()) + 10;
                            }
                        } else if (photoWmLocation.equals("7")) {
                            // 左下角
                            beginX = dpToPx(context, 20);
                            if (i == 0) {
                                // Bottom rows start high enough that the last line ends 20 dp
                                // above the bottom edge. Example: height 1000, 20 dp = 60 px, line
                                // height 40, two lines: 940 − 50 = 890.
                                beginY = (image.getHeight() - dpToPx(context, 20)) - ((bounds.height()) + 10) * (listStrings.size() - 1);
                            } else {
                                beginY += (bounds.height()) + 10;
                            }
                        } else if (photoWmLocation.equals("8")) {
                            // 底部居中
                            beginX = (image.getWidth() - bounds.width()) / 2;
                            if (i == 0) {
                                beginY = (image.getHeight() - dpToPx(context, 20)) - ((bounds.height()) + 10) * (listStrings.size() - 1);
                            } else {
                                beginY += (bounds.height()) + 10;
                            }
                        } else if (photoWmLocation.equals("9")) {
                            // 右下角
                            beginX = (image.getWidth() - bounds.width()) - dpToPx(context, 20);
                            if (i == 0) {
                                beginY = (image.getHeight() - dpToPx(context, 20)) - ((bounds.height()) + 10) * (listStrings.size() - 1);
                            } else {
                                beginY += (bounds.height()) + 10;
                            }
                        }

                        // Subtracting the negative top moves the baseline down, so the line's
                        // glyph top lands at beginY; a zero top uses beginY as the baseline
                        // directly. Each call replaces image with a new copy and recycles the old
                        // one.
                        if (sourBase != 0.0) {
                            image = drawTextWithShadow(context, image, str, textPaint, bounds, beginX, (int) (beginY - sourBase));
                        } else {
                            image = drawTextWithShadow(context, image, str, textPaint, bounds, beginX, (int) (beginY));
                        }
                    }
                } else {
                    // Single line: no wrapping is applied, and the margins are 24 or 30 dp instead
                    // of 20.
                    textPaint.getTextBounds(photoWmText, 0, photoWmText.length(), bounds);
                    if (!TextUtils.isEmpty(photoWmLocation)) {
                        int destX = 0;
                        int desyY = 0;
                        if (photoWmLocation.equals("1")) {
                            // 左上角
                            destX = dpToPx(context, 24);
                            desyY = dpToPx(context, 30);
                        } else if (photoWmLocation.equals("2")) {
                            // 顶部居中
                            destX = (image.getWidth() - bounds.width()) / 2;
                            desyY = dpToPx(context, 30);
                        } else if (photoWmLocation.equals("3")) {
                            // 右上角
                            destX = image.getWidth() - (bounds.width()) - dpToPx(context, 30);
                            desyY = dpToPx(context, 30);
                        } else if (photoWmLocation.equals("4")) {
                            // 左侧垂直居中
                            destX = dpToPx(context, 24);
                            // Middle row: the y value is (height + text height) / 2 before the top
                            // offset is applied; with height 1000 and text height 40 it is 520.
                            desyY = (image.getHeight() + bounds.height()) / 2;
                        } else if (photoWmLocation.equals("5")) {
                            // 图像中心
                            destX = (image.getWidth() - bounds.width()) / 2;
                            desyY = (image.getHeight() + bounds.height()) / 2;
                        } else if (photoWmLocation.equals("6")) {
                            // 右侧垂直居中
                            destX = (image.getWidth() - bounds.width()) - dpToPx(context, 30);
                            desyY = (image.getHeight() + bounds.height()) / 2;
                        } else if (photoWmLocation.equals("7")) {
                            // 左下角
                            destX = dpToPx(context, 30);
                            desyY = image.getHeight() - dpToPx(context, 30);
                        } else if (photoWmLocation.equals("8")) {
                            // 底部居中
                            destX = (image.getWidth() - bounds.width()) / 2;
                            desyY = image.getHeight() - dpToPx(context, 30);
                        } else if (photoWmLocation.equals("9")) {
                            // 右下角
                            destX = (image.getWidth() - bounds.width()) - dpToPx(context, 30);
                            desyY = image.getHeight() - dpToPx(context, 30);
                        }

                        // A nonzero bounds.top shifts the baseline down by that amount, so desyY
                        // marks the glyph top. Example: desyY 90 and top −30 draw at baseline 120.
                        if (bounds.top != 0) {
                            image = drawTextWithShadow(
                                    context, image, photoWmText, textPaint, bounds, destX, desyY - bounds.top);
                        } else {
                            image = drawTextWithShadow(context, image, photoWmText, textPaint, bounds, destX, desyY);
                        }
                    }
                }
            } else {
                // Table watermark on but no text defined: fall back to the settings-based
                // coordinate and date overlay.
                image = drawLocationTimeOverlay(image, location, locationRecord, dataRow);
            }
        } else {
            // Table watermark off: the global photoWmShow setting alone decides whether the
            // overlay is drawn.
            if (photoShow) {
                image = drawLocationTimeOverlay(image, location, locationRecord, dataRow);
            }
        }

        return image;
    }

    /**
     * Builds the capture placeholder values, keyed by uppercase tag name. Coordinates come from
     * location when it is non-null and otherwise from locationRecord, so at least one must be
     * non-null. The three angles come from the payload JSON, looked up under the English key when
     * present and otherwise under the Chinese-named key.
     */
    private HashMap<String, String> buildTagValues(Location location, LocationRecord locationRecord, String extraJson) {
        HashMap<String, String> lib = new HashMap<>();
        double longitude = location != null ? location.getLongitude() : locationRecord.getLongitude();
        lib.put("LON", locationFormat.format(longitude));
        double latitude = location != null ? location.getLatitude() : locationRecord.getLatitude();
        lib.put("LAT", locationFormat.format(latitude));
        long millis = resolveTimestamp(locationRecord, location);
        lib.put("TIME", timeFormat.format(millis));
        SafeJsonObject safeJsonObject = new SafeJsonObject(extraJson);
        String pitchDegreeField = safeJsonObject.has("PitchDegree") ? "PitchDegree" : "俯仰角";
        lib.put("PITCHDEGREE", safeJsonObject.optString(pitchDegreeField));
        String rollDegreeField = safeJsonObject.has("RollDegree") ? "RollDegree" : "横滚角";
        lib.put("ROLLDEGREE", safeJsonObject.optString(rollDegreeField));
        String yawDegreeField = safeJsonObject.has("YawDegree") ? "YawDegree" : "方位角";
        lib.put("YAWDEGREE", safeJsonObject.optString(yawDegreeField));
        return lib;
    }

    /**
     * Picks the capture time in milliseconds: the record's timestamp, else the fix time of
     * location, else the current clock.
     */
    private long resolveTimestamp(LocationRecord locationRecord, Location location) {
        if (locationRecord != null) {
            return locationRecord.getTimestamp();
        }
        if (location != null) {
            return location.getTime();
        }
        return System.currentTimeMillis();
    }

    /**
     * 按传入的设置绘制带背景的水印文字
     *
     * @param image
     * @param message 水印设置
     * @return
     */
    public Bitmap drawTemplateText(Bitmap image, HashMap<String, String> message) {
        // Draws text on a rounded background from a settings map and returns the bitmap to keep.
        // Keys from WatermarkConfig give the position (default "7"), text colour, opacity
        // percentage, size in dp and the text from photoWmContentXy. The left, right and top
        // margins in dp come from photoWmContentTime, photoWmPlaceholder and takePhotoOnCreate,
        // followed by the background colour and line spacing. Numbers are parsed outside any try,
        // so a non-numeric value throws NumberFormatException to the caller.
        bitmapMaxSide = maxSide(image);

        // Line spacing in pixels: 10 dp unless waterMarkLineSpace overrides it, and that value is
        // also read as dp.
        int lineSpace = dpToPx(context, 10);
        String position = "7";
        if (message.containsKey(WatermarkConfig.photoWmTextLocation)) {
            position = message.get(WatermarkConfig.photoWmTextLocation);
        }
        String millColor = "#FF0000";
        if (message.containsKey(WatermarkConfig.photoWmTextColor)) {
            millColor = message.get(WatermarkConfig.photoWmTextColor);
        }
        float millAlpha = 0f;
        if (message.containsKey(WatermarkConfig.photoWmTextAlpha)) {
            millAlpha = Float.parseFloat(message.get(WatermarkConfig.photoWmTextAlpha));
        }
        float textSize = 12f;
        if (message.containsKey(WatermarkConfig.photoWmTextSize)) {
            textSize = Float.parseFloat(message.get(WatermarkConfig.photoWmTextSize));
        }
        String string = "";
        if (message.containsKey(WatermarkConfig.photoWmContentXy)) {
            string = message.get(WatermarkConfig.photoWmContentXy);
        }
        // 左、右、上边距（dp）
        float marginLeft = 20f;
        if (message.containsKey(WatermarkConfig.photoWmContentTime)) {
            marginLeft = Float.parseFloat(message.get(WatermarkConfig.photoWmContentTime));
        }
        float marginRight = 20f;
        if (message.containsKey(WatermarkConfig.photoWmPlaceholder)) {
            marginRight = Float.parseFloat(message.get(WatermarkConfig.photoWmPlaceholder));
        }
        float marginTop = 20f;
        if (message.containsKey(WatermarkConfig.takePhotoOnCreate)) {
            marginTop = Float.parseFloat(message.get(WatermarkConfig.takePhotoOnCreate));
        }
        // The background colour is stored in the shared textColor field, so it also applies to
        // later calls that omit this key.
        if (message.containsKey(WatermarkConfig.waterMarkBgColor)){
            textColor = message.get(WatermarkConfig.waterMarkBgColor);
        }

        if (message.containsKey(WatermarkConfig.waterMarkLineSpace)){
            lineSpace = dpToPx(context, Integer.parseInt(message.get(WatermarkConfig.waterMarkLineSpace)));
        }

        // 根据透明度，确定颜色的透明度
        if (millAlpha >= 100) {
            millAlpha = 255;
        } else {
            // Example: an opacity of 40 gives 255 × 0.6 = 153; a missing key keeps 0 and gives
            // 255.
            millAlpha = 100.0f - millAlpha;
            millAlpha = 255 * (millAlpha / 100);
        }

        // Paint for the background box. Its colour string must be one that Color.parseColor
        // accepts, or it throws IllegalArgumentException.
        Paint shadowPaint = new Paint();
        shadowPaint.setColor(Color.parseColor(textColor));

        int pixelTextSize = dpToPx(context, textSize);
        Paint textPaint = createFillPaint(pixelTextSize, millColor, image);
        textPaint.setAlpha((int) millAlpha);
        Rect bounds = new Rect();

        // Empty text draws nothing, and the image is returned as passed.
        if (!TextUtils.isEmpty(string)) {
            if (string.contains("\n")) {
                List<String> tmpStrings = Arrays.asList(string.split("\n"));
                List<String> listStrings = new ArrayList<>();
                // wrappedMaxWidth is the widest unwrapped logical line and sets the background
                // width. totalHeight adds each line's height plus spacing, starting from −1.
                int wrappedMaxWidth = 0;
                int totalHeight = -1;
                for (int i = 0; i < tmpStrings.size(); i++) {
                    String text = tmpStrings.get(i);
                    Rect textBounds = new Rect();
                    textPaint.getTextBounds(text, 0, text.length(), textBounds);
                    int textViewWidth = textBounds.width();
                    if (i == 0) {
                        wrappedMaxWidth = textViewWidth;
                    } else {
                        if (textViewWidth > wrappedMaxWidth) {
                            wrappedMaxWidth = textViewWidth;
                        }
                    }
                    int max = image.getWidth() - dpToPx(context, marginLeft) - dpToPx(context, marginRight);
                    // A wrapped logical line adds its full measured height plus spacing once per
                    // piece, since the pieces are not measured separately here.
                    if (textViewWidth > max) {
                        wrappedLines.clear();
                        wrapText(textPaint, text, max);
                        listStrings.addAll(wrappedLines);
                        totalHeight += (textBounds.bottom - textBounds.top + lineSpace) * wrappedLines.size();
                    } else {
                        listStrings.add(text);
                        totalHeight += (textBounds.bottom - textBounds.top) + lineSpace;
                    }
                }
                // beginY is the baseline of the current line. pixelsBeginX and pixelsBeginY are
                // the top-left corner of the background box and are fixed on the first line.
                double beginY = 0.0;
                int beginX = 0;
                int pixelsBeginX = 0;
                int pixelsBeginY = -1;
                for (int i = 0; i < listStrings.size(); i++) {
                    String str = listStrings.get(i);

                    textPaint.getTextBounds(str, 0, str.length(), bounds);

                    if (TextUtils.isEmpty(position))
                        continue;

                    if (position.equals("1")) {
                        // 左上角
                        beginX = dpToPx(context, marginLeft);
                        // Top rows: the first baseline sits one line height below the top margin,
                        // and the box top is the margin itself. Example: 20 dp = 60 px and line
                        // height 40 give baseline 100 and box top 60.
                        if (i == 0) {
                            beginY = dpToPx(context, marginTop) + (bounds.height());
                            pixelsBeginX = beginX;
                            pixelsBeginY = dpToPx(context, marginTop);
                        } else {
                            beginY += (bounds.height()) + lineSpace;
                        }
                    } else if (position.equals("2")) {
                        // 顶部居中
                        beginX = (image.getWidth() - bounds.width()) / 2;
                        if (i == 0) {
                            beginY = dpToPx(context, marginTop) + (bounds.height());
                            // Centred box: half the image width minus half the widest line.
                            pixelsBeginX = image.getWidth() / 2 - wrappedMaxWidth / 2;
                            pixelsBeginY = dpToPx(context, marginTop);
                        } else {
                            beginY += (bounds.height()) + lineSpace;
                        }
                    } else if (position.equals("3")) {
                        // 右上角
                        beginX = image.getWidth() - (bounds.width()) - dpToPx(context, marginRight);
                        if (i == 0) {
                            beginY = dpToPx(context, marginTop) + (bounds.height());
                            pixelsBeginX = image.getWidth() - dpToPx(context, marginRight) - wrappedMaxWidth;
                            pixelsBeginY = dpToPx(context, marginTop);
                        } else {
                            beginY += (bounds.height()) + lineSpace;
                        }
                    } else if (position.equals("4")) {
                        // 左侧垂直居中
                        beginX = dpToPx(context, marginLeft);
                        if (i == 0) {
                            // Middle rows use drawWatermark's centring formula but with lineSpace;
                            // the box top is the first baseline minus the line height.
                            beginY = ((image.getHeight() + bounds.height()) / 2 - ((bounds.height()) + lineSpace) * (listStrings.size() / 2));
                            pixelsBeginX = beginX;
                            pixelsBeginY = (int) beginY - bounds.height();
                        } else {
                            beginY += (bounds.height()) + lineSpace;
                        }
                    } else if (position.equals("5")) {
                        // 图像中心
                        beginX = (image.getWidth() - bounds.width()) / 2;
                        if (i == 0) {
                            beginY = ((image.getHeight() + bounds.height()) / 2 - ((bounds.height()) + lineSpace) * (listStrings.size() / 2));
                            pixelsBeginX = image.getWidth() / 2 - wrappedMaxWidth / 2;
                            pixelsBeginY = (int) beginY - bounds.height();
                        } else {
                            beginY += (bounds.height()) + lineSpace;
                        }
                    } else if (position.equals("6")) {
                        // 右侧垂直居中
                        beginX = (image.getWidth() - bounds.width()) - dpToPx(context, marginRight);
                        if (i == 0) {
                            beginY = ((image.getHeight() + bounds.height()) / 2 - ((bounds.height()) + lineSpace) * (listStrings.size() / 2));
                            pixelsBeginX = image.getWidth() - dpToPx(context, marginRight) - wrappedMaxWidth;
                            pixelsBeginY = (int) beginY - bounds.height();
                        } else {
                            beginY += (bounds.height()) + lineSpace;
                        }
                    } else if (position.equals("7")) {
                        // 左下角
                        beginX = dpToPx(context, marginLeft);
                        if (i == 0) {
                            // Bottom rows: the first baseline is one line height above the bottom
                            // edge, raised by the room the other lines need. Example: height 1000,
                            // line height 40, lineSpace 30, three lines: 960 − 70 × 2 = 820, with
                            // the box top at 780.
                            beginY = (image.getHeight() - bounds.height()) - ((bounds.height()) + lineSpace) * (listStrings.size() - 1);
                            pixelsBeginX = beginX;
                            pixelsBeginY = (int) beginY - bounds.height();
                        } else {
                            beginY += (bounds.height()) + lineSpace;
                        }
                    } else if (position.equals("8")) {
                        // 底部居中
                        beginX = (image.getWidth() - bounds.width()) / 2;
                        if (i == 0) {
                            beginY = (image.getHeight() - bounds.height()) - ((bounds.height()) + lineSpace) * (listStrings.size() - 1);
                            pixelsBeginX = image.getWidth() / 2 - wrappedMaxWidth / 2;
                            pixelsBeginY = (int) beginY - bounds.height();
                        } else {
                            beginY += (bounds.height()) + lineSpace;
                        }
                    } else if (position.equals("9")) {
                        // 右下角
                        beginX = (image.getWidth() - bounds.width()) - dpToPx(context, marginRight);
                        if (i == 0) {
                            beginY = (image.getHeight() - bounds.height()) - ((bounds.height()) + lineSpace) * (listStrings.size() - 1);
                            pixelsBeginX = image.getWidth() - dpToPx(context, marginRight) - wrappedMaxWidth;
                            pixelsBeginY = (int) beginY - bounds.height();
                        } else {
                            beginY += (bounds.height()) + lineSpace;
                        }
                    }

                    // 第一行时先绘制背景
                    if (i == 0) {
                        // The background is drawn first so the text is painted over it. The box
                        // starts 10 dp up and to the left of the corner and is 22 dp larger than
                        // the text block in each direction; drawRoundBackground returns a new
                        // bitmap and recycles the old one.
                        image = drawRoundBackground(context, image, shadowPaint, pixelsBeginX - dpToPx(context, 10), pixelsBeginY - dpToPx(context, 10), totalHeight + dpToPx(context, 22), wrappedMaxWidth + dpToPx(context, 22));
                    }
                    // Each line makes one more copy of the bitmap through drawTextWithShadow.
                    image = drawTextWithShadow(context, image, str, textPaint, bounds, beginX, (int) beginY);
                }
            } else {
                // Single logical line: it is wrapped to the space between the left and right
                // margins when it is too wide.
                List<String> listStrings = new ArrayList<>();

                Rect textBounds = new Rect();
                textPaint.getTextBounds(string, 0, string.length(), textBounds);
                int textViewWidth = textBounds.width();
                int wrappedMaxWidth = image.getWidth() - dpToPx(context, marginRight) - dpToPx(context, marginLeft);
                int totalHeight = -1;
                // When wrapping, the box spans the whole space between the margins, and each piece
                // counts the unwrapped line's height plus spacing. Otherwise the box is exactly
                // the text width.
                if (textViewWidth > wrappedMaxWidth) {
                    wrappedLines.clear();
                    wrapText(textPaint, string, wrappedMaxWidth);
                    listStrings.addAll(wrappedLines);
                    totalHeight = wrappedLines.size() * (textBounds.height() + lineSpace);
                } else {
                    listStrings.add(string);
                    wrappedMaxWidth = textViewWidth;
                    totalHeight = textBounds.height() + lineSpace;
                }
                double beginY = 0.0;
                int beginX = 0;
                int pixelsBeginX = 0;
                int pixelsBeginY = -1;
                for (int i = 0; i < listStrings.size(); i++) {
                    String str = listStrings.get(i);

                    // textBounds is reused for each piece, so positions follow the piece's own
                    // size while totalHeight keeps the earlier measurement.
                    textPaint.getTextBounds(str, 0, str.length(), textBounds);

                    if (TextUtils.isEmpty(position))
                        continue;

                    if (position.equals("1")) {
                        // 左上角
                        beginX = dpToPx(context, marginLeft);
                        if (i == 0) {
                            beginY = dpToPx(context, marginTop) + (textBounds.height());
                            pixelsBeginX = beginX;
                            pixelsBeginY = dpToPx(context, marginTop);
                        } else {
                            beginY += (textBounds.height()) + lineSpace;
                        }
                    } else if (position.equals("2")) {
                        // 顶部居中
                        beginX = (image.getWidth() - textBounds.width()) / 2;
                        if (i == 0) {
                            beginY = dpToPx(context, marginTop) + (textBounds.height());
                            pixelsBeginX = image.getWidth() / 2 - wrappedMaxWidth / 2;
                            pixelsBeginY = dpToPx(context, marginTop);
                        } else {
                            beginY += (textBounds.height()) + lineSpace;
                        }
                    } else if (position.equals("3")) {
                        // 右上角
                        beginX = image.getWidth() - (textBounds.width()) - dpToPx(context, marginRight);
                        if (i == 0) {
                            beginY = dpToPx(context, marginTop) + (textBounds.height());
                            pixelsBeginX = image.getWidth() - dpToPx(context, marginRight) - wrappedMaxWidth;
                            pixelsBeginY = dpToPx(context, marginTop);
                        } else {
                            beginY += (textBounds.height()) + lineSpace;
                        }
                    } else if (position.equals("4")) {
                        // 左侧垂直居中
                        beginX = dpToPx(context, marginLeft);
                        if (i == 0) {
                            beginY = ((image.getHeight() + textBounds.height()) / 2 - ((textBounds.height()) + lineSpace) * (listStrings.size() / 2));
                            pixelsBeginX = beginX;
                            pixelsBeginY = (int) beginY - textBounds.height();
                        } else {
                            beginY += (textBounds.height()) + lineSpace;
                        }
                    } else if (position.equals("5")) {
                        // 图像中心
                        beginX = (image.getWidth() - textBounds.width()) / 2;
                        if (i == 0) {
                            beginY = ((image.getHeight() + textBounds.height()) / 2 - ((textBounds.height()) + lineSpace) * (listStrings.size() / 2));
                            pixelsBeginX = image.getWidth() / 2 - wrappedMaxWidth / 2;
                            pixelsBeginY = (int) beginY - textBounds.height();
                        } else {
                            beginY += (textBounds.height()) + lineSpace;
                        }
                    } else if (position.equals("6")) {
                        // 右侧垂直居中
                        beginX = (image.getWidth() - textBounds.width()) - dpToPx(context, marginRight);
                        if (i == 0) {
                            beginY = ((image.getHeight() + textBounds.height()) / 2 - ((textBounds.height()) + lineSpace) * (listStrings.size() / 2));
                            pixelsBeginX = image.getWidth() - dpToPx(context, marginRight) - wrappedMaxWidth;
                            pixelsBeginY = (int) beginY - textBounds.height();
                        } else {
                            beginY += (textBounds.height()) + lineSpace;
                        }
                    } else if (position.equals("7")) {
                        // 左下角
                        beginX = dpToPx(context, marginLeft);
                        if (i == 0) {
                            beginY = (image.getHeight() - textBounds.height()) - ((textBounds.height()) + lineSpace) * (listStrings.size() - 1);
                            pixelsBeginX = beginX;
                            pixelsBeginY = (int) beginY - textBounds.height();
                        } else {
                            beginY += (textBounds.height()) + lineSpace;
                        }
                    } else if (position.equals("8")) {
                        // 底部居中
                        beginX = (image.getWidth() - textBounds.width()) / 2;
                        if (i == 0) {
                            beginY = (image.getHeight() - textBounds.height()) - ((textBounds.height()) + lineSpace) * (listStrings.size() - 1);
                            pixelsBeginX = image.getWidth() / 2 - wrappedMaxWidth / 2;
                            pixelsBeginY = (int) beginY - textBounds.height();
                        } else {
                            beginY += (textBounds.height()) + lineSpace;
                        }
                    } else if (position.equals("9")) {
                        // 右下角
                        beginX = (image.getWidth() - textBounds.width()) - dpToPx(context, marginRight);
                        if (i == 0) {
                            beginY = (image.getHeight() - textBounds.height()) - ((textBounds.height()) + lineSpace) * (listStrings.size() - 1);
                            pixelsBeginX = image.getWidth() - dpToPx(context, marginRight) - wrappedMaxWidth;
                            pixelsBeginY = (int) beginY - textBounds.height();
                        } else {
                            beginY += (textBounds.height()) + lineSpace;
                        }
                    }

                    // 第一行时先绘制背景
                    if (i == 0) {
                        // The box is placed from the first line's corner and drawn once, before
                        // any text.
                        image = drawRoundBackground(context, image, shadowPaint, pixelsBeginX - dpToPx(context, 10), pixelsBeginY - dpToPx(context, 10), totalHeight + dpToPx(context, 22), wrappedMaxWidth + dpToPx(context, 22));
                    }
                    image = drawTextWithShadow(context, image, str, textPaint, textBounds, beginX, (int) beginY);
                }

            }
        }

        return image;
    }

    /**
     * 按水印模板在照片上绘制带背景的水印；模板未启用时按设置绘制经纬度和时间
     */
    public Bitmap drawWithTemplate(Bitmap image, ImageInfo template, RecordStore recordStore, MapRecordStore captureInfo) {
        // Draws a boxed watermark described by an ImageInfo template and returns the bitmap to
        // keep. The template fields are read as stored values: remark is the text, name the
        // position, description the size in dp, address the text colour, date the opacity
        // percentage and time the background colour. Placeholders are filled from captureInfo and
        // recordStore, and all drawing goes onto one mutable copy through a single Canvas. A null
        // template returns the image as is.
        if (template == null) {
            return image;
        }
        bitmapMaxSide = maxSide(image);

        boolean enabled = template.isValid();
        boolean photoShow = MapSettings.getInstanceNoContext().getBooleanSettingOrDefault(WatermarkConfig.photoWmShow, false);
        Bitmap result;
        if (enabled) {
            // Line spacing is fixed at 10 dp here, and the margins at 20 dp.
            int lineSpace = dpToPx(context, 10);
            String text = template.getRemark();
            if (!TextUtils.isEmpty(text)) {
                String position = template.getName();
                if (TextUtils.isEmpty(position)) {
                    position = "1";
                }
                String sizeText = template.getDescription();
                String colorText = template.getAddress();
                String alphaText = template.getDate();
                if (TextUtils.isEmpty(alphaText)) {
                    alphaText = "100";
                }
                template.getUrl();
                String bgColor = template.getTime();
                if (!TextUtils.isEmpty(bgColor)) {
                    // A given background colour is stored in textColor and kept for later calls.
                    textColor = bgColor;
                }

                // 替换模板中的标签：带#的取拍摄信息，其余取字段值
                for (String tag : parseBracketTags(text)) {
                    // Example: "[#LON#]" yields the tag "#LON#", looked up in captureInfo as
                    // "LON"; "[NAME]" is replaced by recordStore.getValueName("NAME").
                    if (tag.startsWith("#")) {
                        // Every '#' is removed before uppercasing, and a missing value becomes
                        // empty text.
                        String value = captureInfo.getValue(tag.replace("#", "").toUpperCase());
                        if (value == null) {
                            value = "";
                        }
                        text = text.replace("[" + tag + "]", value);
                    } else {
                        text = text.replace("[" + tag + "]", recordStore.getValueName(tag));
                    }
                }

                // Same parsing and percentage-to-alpha mapping as drawWatermark, including the
                // transparent default when the size does not parse.
                float size = 12;
                String color = "#FF0000";
                float alpha = 0;
                try {
                    size = Float.parseFloat(sizeText);
                    if (!TextUtils.isEmpty(colorText)) {
                        color = colorText;
                    }
                    float per = Float.parseFloat(alphaText);
                    if (per >= 100) {
                        alpha = 255;
                    } else {
                        per = 100.0f - per;
                        alpha = 255 * (per / 100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Paint shadowPaint = new Paint();
                shadowPaint.setColor(Color.parseColor(textColor));
                Paint textPaint = createFillPaint(dpToPx(context, size), color, image);
                textPaint.setAlpha((int) alpha);
                Rect bounds = new Rect();
                // One mutable ARGB_8888 copy receives the box and every line. The input bitmap is
                // recycled here, so callers must use only the returned bitmap.
                result = image.copy(Bitmap.Config.ARGB_8888, true);
                image.recycle();
                Canvas canvas = new Canvas(result);

                if (text.contains("\n")) {
                    List<String> tmpStrings = Arrays.asList(text.split("\n"));
                    List<String> listStrings = new ArrayList<>();
                    int wrappedMaxWidth = 0;
                    int totalHeight = -1;
                    for (int i = 0; i < tmpStrings.size(); i++) {
                        String line = tmpStrings.get(i);
                        Rect textBounds = new Rect();
                        textPaint.getTextBounds(line, 0, line.length(), textBounds);
                        int textViewWidth = textBounds.width();
                        // The widest logical line sets the box width.
                        if (i == 0 || textViewWidth > wrappedMaxWidth) {
                            wrappedMaxWidth = textViewWidth;
                        }
                        // Available width is the image width minus 20 dp on each side.
                        int max = result.getWidth() - dpToPx(context, 20) - dpToPx(context, 20);
                        if (textViewWidth > max) {
                            wrappedLines.clear();
                            wrapText(textPaint, line, max);
                            listStrings.addAll(wrappedLines);
                            totalHeight += (textBounds.bottom - textBounds.top + lineSpace) * wrappedLines.size();
                        } else {
                            listStrings.add(line);
                            totalHeight += (textBounds.bottom - textBounds.top) + lineSpace;
                        }
                    }
                    double beginY = 0.0;
                    int beginX = 0;
                    int pixelsBeginX = 0;
                    int pixelsBeginY = -1;
                    for (int i = 0; i < listStrings.size(); i++) {
                        String str = listStrings.get(i);

                        textPaint.getTextBounds(str, 0, str.length(), bounds);

                        if (TextUtils.isEmpty(position))
                            continue;

                        if (position.equals("1")) {
                            // 左上角
                            beginX = dpToPx(context, 20);
                            if (i == 0) {
                                // First baseline one line height below the 20 dp top margin; the
                                // box top sits at the margin.
                                beginY = bounds.height() + dpToPx(context, 20);
                                pixelsBeginX = beginX;
                                pixelsBeginY = dpToPx(context, 20);
                            } else {
                                beginY += (bounds.height()) + lineSpace;
                            }
                        } else if (position.equals("2")) {
                            // 顶部居中
                            beginX = (result.getWidth() - bounds.width()) / 2;
                            if (i == 0) {
                                beginY = bounds.height() + dpToPx(context, 20);
                                pixelsBeginX = result.getWidth() / 2 - wrappedMaxWidth / 2;
                                pixelsBeginY = dpToPx(context, 20);
                            } else {
                                beginY += (bounds.height()) + lineSpace;
                            }
                        } else if (position.equals("3")) {
                            // 右上角
                            beginX = result.getWidth() - bounds.width() - dpToPx(context, 20);
                            if (i == 0) {
                                beginY = bounds.height() + dpToPx(context, 20);
                                pixelsBeginX = result.getWidth() - dpToPx(context, 20) - wrappedMaxWidth;
                                pixelsBeginY = dpToPx(context, 20);
                            } else {
                                beginY += (bounds.height()) + lineSpace;
                            }
                        } else if (position.equals("4")) {
                            // 左侧垂直居中
                            beginX = dpToPx(context, 20);
                            if (i == 0) {
                                beginY = ((result.getHeight() + bounds.height()) / 2 - ((bounds.height()) + lineSpace) * (listStrings.size() / 2));
                                pixelsBeginX = beginX;
                                pixelsBeginY = (int) beginY - bounds.height();
                            } else {
                                beginY += (bounds.height()) + lineSpace;
                            }
                        } else if (position.equals("5")) {
                            // 图像中心
                            beginX = (result.getWidth() - bounds.width()) / 2;
                            if (i == 0) {
                                beginY = ((result.getHeight() + bounds.height()) / 2 - ((bounds.height()) + lineSpace) * (listStrings.size() / 2));
                                pixelsBeginX = result.getWidth() / 2 - wrappedMaxWidth / 2;
                                pixelsBeginY = (int) beginY - bounds.height();
                            } else {
                                beginY += (bounds.height()) + lineSpace;
                            }
                        } else if (position.equals("6")) {
                            // 右侧垂直居中
                            beginX = result.getWidth() - bounds.width() - dpToPx(context, 20);
                            if (i == 0) {
                                beginY = ((result.getHeight() + bounds.height()) / 2 - ((bounds.height()) + lineSpace) * (listStrings.size() / 2));
                                pixelsBeginX = result.getWidth() - dpToPx(context, 20) - wrappedMaxWidth;
                                pixelsBeginY = (int) beginY - bounds.height();
                            } else {
                                beginY += (bounds.height()) + lineSpace;
                            }
                        } else if (position.equals("7")) {
                            // 左下角
                            beginX = dpToPx(context, 20);
                            if (i == 0) {
                                // Example: height 1000, line height 40, lineSpace 30, one line:
                                // baseline 960 and box top 920.
                                beginY = (result.getHeight() - bounds.height()) - ((bounds.height()) + lineSpace) * (listStrings.size() - 1);
                                pixelsBeginX = beginX;
                                pixelsBeginY = (int) beginY - bounds.height();
                            } else {
                                beginY += (bounds.height()) + lineSpace;
                            }
                        } else if (position.equals("8")) {
                            // 底部居中
                            beginX = (result.getWidth() - bounds.width()) / 2;
                            if (i == 0) {
                                beginY = (result.getHeight() - bounds.height()) - ((bounds.height()) + lineSpace) * (listStrings.size() - 1);
                                pixelsBeginX = result.getWidth() / 2 - wrappedMaxWidth / 2;
                                pixelsBeginY = (int) beginY - bounds.height();
                            } else {
                                beginY += (bounds.height()) + lineSpace;
                            }
                        } else if (position.equals("9")) {
                            // 右下角
                            beginX = result.getWidth() - bounds.width() - dpToPx(context, 20);
                            if (i == 0) {
                                beginY = (result.getHeight() - bounds.height()) - ((bounds.height()) + lineSpace) * (listStrings.size() - 1);
                                pixelsBeginX = result.getWidth() - dpToPx(context, 20) - wrappedMaxWidth;
                                pixelsBeginY = (int) beginY - bounds.height();
                            } else {
                                beginY += (bounds.height()) + lineSpace;
                            }
                        }

                        // 第一行时先绘制背景
                        if (i == 0) {
                            // Drawn on the shared canvas before the first line so the text lands
                            // on top; drawRoundBackgroundOnCanvas limits the right edge.
                            drawRoundBackgroundOnCanvas(context, canvas, result, shadowPaint, pixelsBeginX - dpToPx(context, 10), pixelsBeginY - dpToPx(context, 10), totalHeight + dpToPx(context, 22), wrappedMaxWidth + dpToPx(context, 22));
                        }
                        // No per-line copy here, unlike drawTextWithShadow.
                        drawTextOnCanvas(canvas, str, textPaint, beginX, (int) beginY);
                    }
                } else {
                    List<String> listStrings = new ArrayList<>();
                    Rect textBounds = new Rect();
                    textPaint.getTextBounds(text, 0, text.length(), textBounds);
                    int textViewWidth = textBounds.width();
                    // Box width starts as the space between the margins and shrinks to the text
                    // width when no wrap is needed.
                    int wrappedMaxWidth = result.getWidth() - dpToPx(context, 20) - dpToPx(context, 20);
                    int totalHeight;
                    if (textViewWidth > wrappedMaxWidth) {
                        wrappedLines.clear();
                        wrapText(textPaint, text, wrappedMaxWidth);
                        listStrings.addAll(wrappedLines);
                        totalHeight = wrappedLines.size() * (textBounds.height() + lineSpace);
                    } else {
                        listStrings.add(text);
                        // A line that fits counts its height plus one spacing, so the box leaves
                        // that spacing below the text.
                        totalHeight = textBounds.height() + lineSpace;
                        wrappedMaxWidth = textViewWidth;
                    }
                    double beginY = 0.0;
                    int beginX = 0;
                    int pixelsBeginX = 0;
                    int pixelsBeginY = -1;
                    for (int i = 0; i < listStrings.size(); i++) {
                        String str = listStrings.get(i);

                        textPaint.getTextBounds(str, 0, str.length(), textBounds);

                        if (TextUtils.isEmpty(position))
                            continue;

                        if (position.equals("1")) {
                            // 左上角
                            beginX = dpToPx(context, 20);
                            if (i == 0) {
                                // Single-line top rows match the multi-line ones: baseline = line
                                // height + 20 dp.
                                beginY = textBounds.height() + dpToPx(context, 20);
                                pixelsBeginX = beginX;
                                pixelsBeginY = dpToPx(context, 20);
                            } else {
                                beginY += (textBounds.height()) + lineSpace;
                            }
                        } else if (position.equals("2")) {
                            // 顶部居中
                            beginX = (result.getWidth() - textBounds.width()) / 2;
                            if (i == 0) {
                                beginY = textBounds.height() + dpToPx(context, 20);
                                pixelsBeginX = result.getWidth() / 2 - wrappedMaxWidth / 2;
                                pixelsBeginY = dpToPx(context, 20);
                            } else {
                                beginY += (textBounds.height()) + lineSpace;
                            }
                        } else if (position.equals("3")) {
                            // 右上角
                            beginX = result.getWidth() - textBounds.width() - dpToPx(context, 20);
                            if (i == 0) {
                                beginY = textBounds.height() + dpToPx(context, 20);
                                pixelsBeginX = result.getWidth() - dpToPx(context, 20) - wrappedMaxWidth;
                                pixelsBeginY = dpToPx(context, 20);
                            } else {
                                beginY += (textBounds.height()) + lineSpace;
                            }
                        } else if (position.equals("4")) {
                            // 左侧垂直居中
                            beginX = dpToPx(context, 20);
                            if (i == 0) {
                                beginY = ((result.getHeight() + textBounds.height()) / 2 - ((textBounds.height()) + lineSpace) * (listStrings.size() / 2));
                                pixelsBeginX = beginX;
                                pixelsBeginY = (int) beginY - textBounds.height();
                            } else {
                                beginY += (textBounds.height()) + lineSpace;
                            }
                        } else if (position.equals("5")) {
                            // 图像中心
                            beginX = (result.getWidth() - textBounds.width()) / 2;
                            if (i == 0) {
                                beginY = ((result.getHeight() + textBounds.height()) / 2 - ((textBounds.height()) + lineSpace) * (listStrings.size() / 2));
                                pixelsBeginX = result.getWidth() / 2 - wrappedMaxWidth / 2;
                                pixelsBeginY = (int) beginY - textBounds.height();
                            } else {
                                beginY += (textBounds.height()) + lineSpace;
                            }
                        } else if (position.equals("6")) {
                            // 右侧垂直居中
                            beginX = result.getWidth() - textBounds.width() - dpToPx(context, 20);
                            if (i == 0) {
                                beginY = ((result.getHeight() + textBounds.height()) / 2 - ((textBounds.height()) + lineSpace) * (listStrings.size() / 2));
                                pixelsBeginX = result.getWidth() - dpToPx(context, 20) - wrappedMaxWidth;
                                pixelsBeginY = (int) beginY - textBounds.height();
                            } else {
                                beginY += (textBounds.height()) + lineSpace;
                            }
                        } else if (position.equals("7")) {
                            // 左下角
                            beginX = dpToPx(context, 20);
                            if (i == 0) {
                                beginY = (result.getHeight() - textBounds.height()) - ((textBounds.height()) + lineSpace) * (listStrings.size() - 1);
                                pixelsBeginX = beginX;
                                pixelsBeginY = (int) beginY - textBounds.height();
                            } else {
                                beginY += (textBounds.height()) + lineSpace;
                            }
                        } else if (position.equals("8")) {
                            // 底部居中
                            beginX = (result.getWidth() - textBounds.width()) / 2;
                            if (i == 0) {
                                beginY = (result.getHeight() - textBounds.height()) - ((textBounds.height()) + lineSpace) * (listStrings.size() - 1);
                                pixelsBeginX = result.getWidth() / 2 - wrappedMaxWidth / 2;
                                pixelsBeginY = (int) beginY - textBounds.height();
                            } else {
                                beginY += (textBounds.height()) + lineSpace;
                            }
                        } else if (position.equals("9")) {
                            // 右下角
                            beginX = result.getWidth() - textBounds.width() - dpToPx(context, 20);
                            if (i == 0) {
                                beginY = (result.getHeight() - textBounds.height()) - ((textBounds.height()) + lineSpace) * (listStrings.size() - 1);
                                pixelsBeginX = result.getWidth() - dpToPx(context, 20) - wrappedMaxWidth;
                                pixelsBeginY = (int) beginY - textBounds.height();
                            } else {
                                beginY += (textBounds.height()) + lineSpace;
                            }
                        }

                        // 第一行时先绘制背景
                        if (i == 0) {
                            // The box uses the height computed before the loop, which for wrapped
                            // text is the number of pieces times the full line's height plus
                            // spacing.
                            drawRoundBackgroundOnCanvas(context, canvas, result, shadowPaint, pixelsBeginX - dpToPx(context, 10), pixelsBeginY - dpToPx(context, 10), totalHeight + dpToPx(context, 22), wrappedMaxWidth + dpToPx(context, 22));
                        }
                        drawTextOnCanvas(canvas, str, textPaint, beginX, (int) beginY);
                    }
                }
            } else {
                // Valid template without text: the settings-based overlay is drawn.
                result = drawLocationTimeOverlay(image, captureInfo.getLocation(), recordStore);
            }
        } else {
            // Invalid template: the overlay only when photoShow is on; otherwise the same bitmap
            // is returned.
            result = photoShow ? drawLocationTimeOverlay(image, captureInfo.getLocation(), recordStore) : image;
        }
        return result;
    }

    /**
     * Draws up to two lines from the global settings: a coordinate line when photoWmContentXy is
     * on and location is non-null, then a date line from the current clock when photoWmContentTime
     * is on. Position defaults to "9", size to 12 dp and colour to red. It relies on the
     * bitmapMaxSide set by its caller, since it does not set it itself, and returns the image
     * unchanged when neither line applies.
     */
    public Bitmap drawLocationTimeOverlay(Bitmap image, Location location, LocationRecord locationRecord, DataRow tailData) {
        String photoWmLocation = MapSettings.getInstanceNoContext().getStringOrDefault(WatermarkConfig.waterMarkLocation, "9");
        int photoWmSize = MapSettings.getInstanceNoContext().getIntSetting(WatermarkConfig.waterMarkSize, 12);
        String photoWmColor = MapSettings.getInstanceNoContext().getStringOrDefault(WatermarkConfig.photoWmTextColor, "#FF0000");
        // Alpha is read as a raw 0 to 255 value, not a percentage; the default 0 makes the text
        // fully transparent.
        int photoWmAlpha = MapSettings.getInstanceNoContext().getIntSetting(WatermarkConfig.photoWmTextAlpha, 0);
        // On/off switches for the coordinate line and the date line.
        boolean waterMarkContent = MapSettings.getInstanceNoContext().getBooleanSettingOrDefault(WatermarkConfig.photoWmContentXy, false);
        boolean waterMarkMarginRight = MapSettings.getInstanceNoContext().getBooleanSettingOrDefault(WatermarkConfig.photoWmContentTime, false);

        int paintSize = dpToPx(context, photoWmSize);
        Paint paint = createFillPaint(paintSize, photoWmColor, image);
        paint.setAlpha(photoWmAlpha);

        String content = "";
        if (waterMarkContent) {
            if(location!=null){
                // At most seven decimals, as with locationFormat.
                DecimalFormat df = new DecimalFormat(".#######");
                String lon = df.format(location.getLongitude());
                String lat = df.format(location.getLatitude());
                content = "经度：" + lon + " 纬度：" + lat;
            }
        }
        String time = "";
        if (waterMarkMarginRight) {
            // The date is today's date at drawing time, not the capture time.
            time = chineseDateFormat.format(System.currentTimeMillis());
        }

        List<String> listStr = new ArrayList<>();
        if (!TextUtils.isEmpty(content)) {
            listStr.add(content);
        }
        if (!TextUtils.isEmpty(time)) {
            listStr.add(time);
        }
        // Lines step down by their height plus 10 px. The margin is 24 dp from the left in
        // positions "1" and "4" and 30 dp elsewhere.
        if (listStr.size() > 0) {
            double beginY = 0.0;
            int beginX = 0;
            Rect bounds = new Rect();
            double sourBase = 0.0;
            for (int i = 0; i < listStr.size(); i++) {
                String str = listStr.get(i);

                paint.getTextBounds(str, 0, str.length(), bounds);

                if (i == 0) {
                    // The first line's top offset is applied to every line, so the block's glyph
                    // tops follow beginY.
                    sourBase = bounds.top;
                }

                if (TextUtils.isEmpty(photoWmLocation))
                    continue;

                if (photoWmLocation.equals("1")) {
                    // 左上角
                    beginX = dpToPx(context, 24);
                    if (i == 0) {
                        beginY = dpToPx(context, 30);
                    } else {
                        beginY += (bounds.height()) + 10;
                    }
                } else if (photoWmLocation.equals("2")) {
                    // 顶部居中
                    beginX = (image.getWidth() - bounds.width()) / 2;
                    if (i == 0) {
                        beginY = dpToPx(context, 30);
                    } else {
                        beginY += (bounds.height()) + 10;
                    }
                } else if (photoWmLocation.equals("3")) {
                    // 右上角
                    beginX = image.getWidth() - (bounds.width()) - dpToPx(context, 30);
                    if (i == 0) {
                        beginY = dpToPx(context, 30);
                    } else {
                        beginY += (bounds.height()) + 10;
                    }
                } else if (photoWmLocation.equals("4")) {
                    // 左侧垂直居中
                    beginX = dpToPx(context, 24);
                    if (i == 0) {
                        beginY = (image.getHeight() + bounds.height()) / 2 - ((bounds.height()) + 10) * (listStr.size() / 2);
                    } else {
                        beginY += (bounds.height()) + 10;
                    }
                } else if (photoWmLocation.equals("5")) {
                    // 图像中心
                    beginX = (image.getWidth() - bounds.width()) / 2;
                    if (i == 0) {
                        beginY = (image.getHeight() + bounds.height()) / 2 - ((bounds.height()) + 10) * (listStr.size() / 2);
                    } else {
                        beginY += (bounds.height()) + 10;
                    }
                } else if (photoWmLocation.equals("6")) {
                    // 右侧垂直居中
                    beginX = (image.getWidth() - bounds.width()) - dpToPx(context, 30);
                    if (i == 0) {
                        beginY = (image.getHeight() + bounds.height()) / 2 - ((bounds.height()) + 10) * (listStr.size() / 2);
                    } else {
                        beginY += (bounds.height()) + 10;
                    }
                } else if (photoWmLocation.equals("7")) {
                    // 左下角
                    beginX = dpToPx(context, 30);
                    if (i == 0) {
                        // Example: height 1000, 30 dp = 90 px, line height 40, two lines: first y
                        // = 910 − 50 = 860 before the top offset.
                        beginY = (image.getHeight() - dpToPx(context, 30)) - ((bounds.height()) + 10) * (listStr.size() - 1);
                    } else {
                        beginY += (bounds.height()) + 10;
                    }

                } else if (photoWmLocation.equals("8")) {
                    // 底部居中
                    beginX = (image.getWidth() - bounds.width()) / 2;
                    if (i == 0) {
                        beginY = (image.getHeight() - dpToPx(context, 30)) - ((bounds.height()) + 10) * (listStr.size() - 1);
                    } else {
                        beginY += (bounds.height()) + 10;
                    }
                } else if (photoWmLocation.equals("9")) {
                    // 右下角
                    beginX = (image.getWidth() - bounds.width()) - dpToPx(context, 30);
                    if (i == 0) {
                        beginY = (image.getHeight() - dpToPx(context, 30)) - ((bounds.height()) + 10) * (listStr.size() - 1);
                    } else {
                        beginY += (bounds.height()) + 10;
                    }
                }

                // Every call copies the bitmap and recycles the previous one.
                if (sourBase != 0.0) {
                    image = drawTextWithShadow(context, image, str, paint, bounds, beginX, (int) (beginY - sourBase));
                } else {
                    image = drawTextWithShadow(context, image, str, paint, bounds, beginX, (int) (beginY));
                }

            }
        }
        return image;
    }

    /**
     * Same overlay, settings and layout as the other drawLocationTimeOverlay; drawWithTemplate
     * calls it with the capture location.
     */
    public Bitmap drawLocationTimeOverlay(Bitmap image, Location location, RecordStore rs) {
        String photoWmLocation = MapSettings.getInstanceNoContext().getStringOrDefault(WatermarkConfig.waterMarkLocation, "9");
        int photoWmSize = MapSettings.getInstanceNoContext().getIntSetting(WatermarkConfig.waterMarkSize, 12);
        String photoWmColor = MapSettings.getInstanceNoContext().getStringOrDefault(WatermarkConfig.photoWmTextColor, "#FF0000");
        int photoWmAlpha = MapSettings.getInstanceNoContext().getIntSetting(WatermarkConfig.photoWmTextAlpha, 0);
        boolean waterMarkContent = MapSettings.getInstanceNoContext().getBooleanSettingOrDefault(WatermarkConfig.photoWmContentXy, false);
        boolean waterMarkMarginRight = MapSettings.getInstanceNoContext().getBooleanSettingOrDefault(WatermarkConfig.photoWmContentTime, false);

        int paintSize = dpToPx(context, photoWmSize);
        Paint paint = createFillPaint(paintSize, photoWmColor, image);
        paint.setAlpha(photoWmAlpha);

        String content = "";
        if (waterMarkContent) {
            if (location != null) {
                DecimalFormat df = new DecimalFormat(".#######");
                String lon = df.format(location.getLongitude());
                String lat = df.format(location.getLatitude());
                content = "经度：" + lon + " 纬度：" + lat;
            }
        }
        String time = "";
        if (waterMarkMarginRight) {
            // Current date, formatted with chineseDateFormat.
            time = chineseDateFormat.format(System.currentTimeMillis());
        }

        List<String> listStr = new ArrayList<>();
        if (!TextUtils.isEmpty(content)) {
            listStr.add(content);
        }
        if (!TextUtils.isEmpty(time)) {
            listStr.add(time);
        }
        // Nothing is drawn when both lines are off or empty.
        if (listStr.size() > 0) {
            double beginY = 0.0;
            int beginX = 0;
            Rect bounds = new Rect();
            double sourBase = 0.0;
            for (int i = 0; i < listStr.size(); i++) {
                String str = listStr.get(i);

                paint.getTextBounds(str, 0, str.length(), bounds);

                if (i == 0) {
                    sourBase = bounds.top;
                }

                if (TextUtils.isEmpty(photoWmLocation))
                    continue;

                if (photoWmLocation.equals("1")) {
                    // 左上角
                    beginX = dpToPx(context, 24);
                    if (i == 0) {
                        beginY = dpToPx(context, 30);
                    } else {
                        beginY += (bounds.height()) + 10;
                    }
                } else if (photoWmLocation.equals("2")) {
                    // 顶部居中
                    beginX = (image.getWidth() - bounds.width()) / 2;
                    if (i == 0) {
                        beginY = dpToPx(context, 30);
                    } else {
                        beginY += (bounds.height()) + 10;
                    }
                } else if (photoWmLocation.equals("3")) {
                    // 右上角
                    beginX = image.getWidth() - (bounds.width()) - dpToPx(context, 30);
                    if (i == 0) {
                        beginY = dpToPx(context, 30);
                    } else {
                        beginY += (bounds.height()) + 10;
                    }
                } else if (photoWmLocation.equals("4")) {
                    // 左侧垂直居中
                    beginX = dpToPx(context, 24);
                    if (i == 0) {
                        // Example: height 1000, line height 40, two lines: 520 − 50 × 1 = 470.
                        beginY = (image.getHeight() + bounds.height()) / 2 - ((bounds.height()) + 10) * (listStr.size() / 2);
                    } else {
                        beginY += (bounds.height()) + 10;
                    }
                } else if (photoWmLocation.equals("5")) {
                    // 图像中心
                    beginX = (image.getWidth() - bounds.width()) / 2;
                    if (i == 0) {
                        beginY = (image.getHeight() + bounds.height()) / 2 - ((bounds.height()) + 10) * (listStr.size() / 2);
                    } else {
                        beginY += (bounds.height()) + 10;
                    }
                } else if (photoWmLocation.equals("6")) {
                    // 右侧垂直居中
                    beginX = (image.getWidth() - bounds.width()) - dpToPx(context, 30);
                    if (i == 0) {
                        beginY = (image.getHeight() + bounds.height()) / 2 - ((bounds.height()) + 10) * (listStr.size() / 2);
                    } else {
                        beginY += (bounds.height()) + 10;
                    }
                } else if (photoWmLocation.equals("7")) {
                    // 左下角
                    beginX = dpToPx(context, 30);
                    if (i == 0) {
                        beginY = (image.getHeight() - dpToPx(context, 30)) - ((bounds.height()) + 10) * (listStr.size() - 1);
                    } else {
                        beginY += (bounds.height()) + 10;
                    }

                } else if (photoWmLocation.equals("8")) {
                    // 底部居中
                    beginX = (image.getWidth() - bounds.width()) / 2;
                    if (i == 0) {
                        beginY = (image.getHeight() - dpToPx(context, 30)) - ((bounds.height()) + 10) * (listStr.size() - 1);
                    } else {
                        beginY += (bounds.height()) + 10;
                    }
                } else if (photoWmLocation.equals("9")) {
                    // 右下角
                    beginX = (image.getWidth() - bounds.width()) - dpToPx(context, 30);
                    if (i == 0) {
                        beginY = (image.getHeight() - dpToPx(context, 30)) - ((bounds.height()) + 10) * (listStr.size() - 1);
                    } else {
                        beginY += (bounds.height()) + 10;
                    }
                }
                // Shifts by the first line's top offset so that glyph tops, not baselines, follow
                // the layout.
                if (sourBase != 0.0) {
                    image = drawTextWithShadow(context, image, str, paint, bounds, beginX, (int) (beginY - sourBase));
                } else {
                    image = drawTextWithShadow(context, image, str, paint, bounds, beginX, (int) (beginY));
                }

            }
        }
        return image;
    }

    /**
     * Builds an attachment record for an existing file and hands it to AdjunctManager to save
     * asynchronously. Coordinates come from locationRecord, or are 0 and 0 without one. A missing
     * file still passes an empty list on. When the write completes, type 1 is logged as a photo
     * and reported to sink with a null location, type 2 is logged as a video, and any other type
     * is only saved.
     */
    private static void saveRecordCore(int type, String pathName, LocationRecord locationRecord, String tableName, String dataFid, String photoName, String mIconDir, LocationSink sink) {
        ArrayList<AdjunctRecord> records = new ArrayList<>();
        File formFile = new File(pathName);
        if (formFile.exists()) {
            String dirPath = "";
            // First folder under the project root that holds the file, then the file's sub-folder
            // path inside it.
            dirPath = resolveDirName(pathName);
            dirPath = relativeDir(dirPath, formFile);
            // Naming template stored with the record, such as "R_[timestamp]" for a table rule R.
            String photoFormat = resolveNameTemplate(tableName);
            double longitude = 0;
            double latitude = 0;
            if (locationRecord != null) {
                longitude = locationRecord.getLongitude();
                latitude = locationRecord.getLatitude();
            }
            AdjunctRecord record = new AdjunctRecord(type, MapSettings.getInstanceNoContext().getProject(), tableName, dataFid, dirPath, photoFormat, formFile.getName(),
                    longitude, latitude, photoName, mIconDir);
            records.add(record);
        }
        // type, pathName, tableName, dataFid and sink are captured by the callback, which runs
        // once AdjunctManager reports the write.
        AdjunctManager.getInstance().saveAdjunctsAsync(records, new AdjunctManager.WriteCallback() {
            @Override
            public void onWritten(int adjunctsSAveCount) {
                switch (type){
                    case 1:
                        Log.e("TAG","照片记录添加到数据库成功");
                        if (sink != null) {
                            sink.saveRecord(null, pathName, tableName, dataFid);
                        }
                        break;
                    case 2:
                        Log.e("TAG","视频记录添加到数据库成功");
                        break;
                }
            }
        });
    }

    /**
     * Public form of saveRecordCore that takes an Android Location and adds the logged-in user
     * name. The sink receives that same location once a photo record is written.
     */
    public static void saveRecord(int type, String pathName, Location location, String tableName, String dataFid, String photoName, String mIconDir, LocationSink sink) {
        ArrayList<AdjunctRecord> records = new ArrayList<>();
        File formFile = new File(pathName);
        if (formFile.exists()) {
            String dirPath = "";
            dirPath = resolveDirName(pathName);
            dirPath = relativeDir(dirPath, formFile);
            String photoFormat = resolveNameTemplate(tableName);
            double longitude = 0;
            double latitude = 0;
            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
            }
            String userName = "";
            // The user name stays empty unless LoginSet reports an active login.
            if (LoginSet.userLogin.isLogin()) {
                userName = LoginSet.userLogin.getLoginInfo().getUserName();
            }
            AdjunctRecord record = new AdjunctRecord(type, MapSettings.getInstanceNoContext().getProject(), tableName, dataFid, dirPath, photoFormat, formFile.getName(),
                    longitude, latitude, photoName, mIconDir, userName);
            records.add(record);
        }
        AdjunctManager.getInstance().saveAdjunctsAsync(records, new AdjunctManager.WriteCallback() {
            @Override
            public void onWritten(int adjunctsSAveCount) {
                switch (type){
                    case 1:
                        Log.e("TAG","照片记录添加到数据库成功");
                        if (sink != null) {
                            sink.saveRecord(location, pathName, tableName, dataFid);
                        }
                        break;
                    case 2:
                        Log.e("TAG","视频记录添加到数据库成功");
                        break;
                }
            }
        });
    }

    /**
     * Template for attachment names. resolveNameTemplate overwrites it whenever a table is found,
     * so later calls without a table return the last table's template.
     */
    private static String defaultNameTemplate = "[mzguid]_[timestamp]";


    /**
     * Returns the table's attachment naming rule followed by "_[timestamp]"; for example, a rule R
     * gives "R_[timestamp]". An empty name or unknown table returns the stored template.
     */
    private static String resolveNameTemplate(String tableName) {
        if (!TextUtils.isEmpty(tableName)) {
            TableDefinition tableDefinition = DataManager.getInstance().getLayerByName(tableName);
            if (tableDefinition != null) {
                TableInfo tableInfo = tableDefinition.getTableInfo();
                String elementName = tableInfo.getAttachNameRule();
                defaultNameTemplate = elementName + "_[timestamp]";
            }
        }
        return defaultNameTemplate;
    }

    /**
     * Returns the first folder of path below the project root, the parent of the project XML file.
     * Example: XML at /p/proj/a.xml and path /p/proj/照片/x/y.jpg give "照片". An empty first segment
     * becomes "附件", and a remainder with no '/' makes substring throw
     * StringIndexOutOfBoundsException.
     */
    private static String resolveDirName(String path) {
        String xmlPath = MapSettings.getInstanceNoContext().getXmlPath();
        File file = new File(xmlPath);
        String parent = file.getParent();
        // Double slashes are collapsed so that the root prefix below can match.
        String replace = path.replace("//", "/");
        //找到这些图片目录归属于哪个目录
        String photoIcon = replace.replace(parent + "/", "");
        String mIconDir = photoIcon.substring(0, photoIcon.indexOf("/"));
        if (TextUtils.isEmpty(mIconDir)) {
            mIconDir = "附件";
        }
        return mIconDir;
    }

    /**
     * Returns the parent of the file's absolute path after root + separator + mIconDir is removed.
     * Example: /p/proj/照片/x/y.jpg with mIconDir "照片" leaves "/x/y.jpg", giving "/x"; a file
     * directly in that folder gives "/".
     */
    private static String relativeDir(String mIconDir, File formFile) {
        String s = formFile.getAbsolutePath().replace(new File(MapSettings.getInstanceNoContext().getXmlPath()).getParent() + File.separator + mIconDir, "");
        File formDir = new File(s);
        s = formDir.getParent();
        return s;
    }

    /**
     * 在照片上添加 exif
     *
     * @param path
     * @param location
     */
    public static void writeExifGps(String path, Location location) {
        // Writes longitude and latitude as degree/minute/second rationals, with E/W and N/S
        // references taken from the sign, plus a fixed artist tag, and saves them into the file at
        // path. A null location writes 0, 0 with E and N. I/O failures are logged and not
        // rethrown.
        try {
            double longitude = 0;
            double latitude = 0;
            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
            }
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifRational(longitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifRational(latitude));
            // A value of exactly 0 counts as east and north.
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
            exif.setAttribute(ExifInterface.TAG_ARTIST, "MAPZONE");
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Mine", "cannot read exif", e);
        }
    }

    /**
     * Formats one coordinate as an EXIF degrees/minutes/seconds rational string, with seconds kept
     * in thousandths. Example: 116.5 gives "116/1,30/1,0/1000,". The sign is dropped by Math.abs;
     * writeExifGps writes the hemisphere reference tags.
     */
    private static final String toExifRational(double coordinate) {

        final StringBuilder sb = new StringBuilder(20);
        sb.setLength(0);

        coordinate = Math.abs(coordinate);
        final int degrees = (int) coordinate;
        coordinate *= 60;
        coordinate -= degrees * 60.0d;
        final int minutes = (int) coordinate;
        coordinate *= 60;
        coordinate -= minutes * 60.0d;
        // Each step truncates, so fractions below a thousandth of a second are dropped. Example:
        // 30.25 gives "30/1,15/1,0/1000,".
        final int seconds = (int) (coordinate * 1000.0d);
        return sb.append(degrees).append("/1,").
                append(minutes).append("/1,").
                append(seconds).append("/1000,").
                toString();
    }

    /**
     * Refills tagNames with the placeholder names drawWatermark looks for, in the exact case
     * templates must use. getInstance calls it on first creation; calling it again replaces the
     * list.
     */
    public static void initTagNames() {
        tagNames = new ArrayList<>();
        tagNames.add("DeviceType");//设备类型
        tagNames.add("DeviceModel");//设备型号
        tagNames.add("CMOSW");//相机元件宽度
        tagNames.add("CMOSH");//相机元件高度
        tagNames.add("WIDTH");//图像宽度
        tagNames.add("HEIGHT");//图像高度
        tagNames.add("LON");//经度
        tagNames.add("LAT");//纬度
        tagNames.add("AAltitude");//绝对高度(海拔)
        tagNames.add("RAltitude");//相对高度(离地面高度)
        tagNames.add("TIME");//拍摄时间
        tagNames.add("PitchDegree");//俯仰角
        tagNames.add("RollDegree");//横滚角
        tagNames.add("YawDegree");//方位角
        tagNames.add("FocalLength");//物理焦距
        tagNames.add("USERNAME"); // 登录用的用户名
    }

    /**
     * Maps a tag name to a Chinese label, ignoring case, only when system is "1"; any other system
     * or unlisted tag gives "". It matches long spellings such as CMOSWidth, ImageWidth and
     * Longitude, so short tagNames entries such as CMOSW, WIDTH or LON return "".
     */
    public String translateTagName(String tagName, String system) {
        String result = "";
        if (system.equalsIgnoreCase("1")) {
            if (tagName.equalsIgnoreCase("DeviceType")) {//设备类型
                result = "设备类型";
            } else if (tagName.equalsIgnoreCase("DeviceModel")) {//设备型号
                result = "设备型号";
            } else if (tagName.equalsIgnoreCase("CMOSWidth")) {//相机元件宽度
                result = "相机元件宽度";
            } else if (tagName.equalsIgnoreCase("CMOSHeight")) {//相机元件高度
                result = "相机元件高度";
            } else if (tagName.equalsIgnoreCase("FocalLength")) {// 物理焦距
                result = "物理焦距";
            } else if (tagName.equalsIgnoreCase("ImageWidth")) {// 图像宽度
                result = "图像宽度";
            } else if (tagName.equalsIgnoreCase("ImageHeight")) {// 图像高度
                result = "图像高度";
            } else if (tagName.equalsIgnoreCase("Longitude")) {
                result = "经度";
            } else if (tagName.equalsIgnoreCase("Latitude")) {
                result = "纬度";
            } else if (tagName.equalsIgnoreCase("AbsoluteAltitude")) {
                result = "海拔";
            } else if (tagName.equalsIgnoreCase("RelativeAltitude")) {
                result = "距离地面高度";
            } else if (tagName.equalsIgnoreCase("Time")) {
                result = "拍摄时间";
            } else if (tagName.equalsIgnoreCase("PitchDegree")) {
                result = "俯仰角";
            } else if (tagName.equalsIgnoreCase("RollDegree")) {
                result = "侧偏角|翻滚角";
            } else if (tagName.equalsIgnoreCase("YawDegree")) {
                result = "方位角|航线角";
            }
        }
        return result;
    }

    /**
     * Builds the anti-aliased fill paint for watermark text. A colour starting with '#' goes to
     * Color.parseColor, which throws IllegalArgumentException on text it rejects. Any other text
     * goes through NumberParser.parseInteger and is forced opaque, with a zero result or empty
     * text falling back to red. Callers set the alpha afterwards.
     */
    private Paint createFillPaint(int pixelsTextSize, String colorStr, Bitmap image) {
        int color;
        if (!TextUtils.isEmpty(colorStr)) {
            if (colorStr.trim().startsWith("#")) {
                // 使用HTML样式
                color = Color.parseColor(colorStr);
            } else {
                // 使用rgb值方式
                int temp = NumberParser.parseInteger(colorStr);
                if (temp != 0) {
                    // The top byte is forced to 0xff; for example, 0x00FF00 becomes 0xFF00FF00.
                    color = temp | 0xff000000;
                } else {
                    color = Color.RED;
                }
            }
        } else {
            color = Color.RED;
        }

        // 创建Paint对象
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(pixelsTextSize);

        return paint;
    }

    /**
     * Same colour rules as createFillPaint but in a 2 px stroke style, used to outline text before
     * the fill is drawn over it.
     */
    private Paint createStrokePaint(int pixelsTextSize, String colorStr) {
        int color;
        if (!TextUtils.isEmpty(colorStr)) {
            if (colorStr.trim().startsWith("#")) {
                // 使用HTML样式
                color = Color.parseColor(colorStr);
            } else {
                // 使用rgb值方式
                int temp = NumberParser.parseInteger(colorStr);
                if (temp != 0) {
                    color = temp | 0xff000000;
                } else {
                    color = Color.RED;
                }
            }
        } else {
            color = Color.RED;
        }

        // 创建Paint对象
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(2);// 空心字的厚度
        paint.setStyle(Paint.Style.STROKE);//设置为空心style
        paint.setTextSize(pixelsTextSize);

        return paint;
    }

    /**
     * Longest side in pixels of the image last passed to a drawing entry point, zero until then.
     * dpToPx scales by it, and nothing resets it.
     */
    private float bitmapMaxSide;

    /**
     * Converts dp to pixels for drawing on the bitmap. Without an image size the result is dp ×
     * density + 0.5, truncated. With one, it is further scaled by the image's longest side over
     * the screen's longest side. Example: density 3, 12 dp, image side 4000 and screen side 2400
     * give 36.5 × 1.667 ≈ 60.8, so 60. A context that is not an Activity makes the cast throw
     * ClassCastException.
     */
    public int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (bitmapMaxSide != 0.0f) {
            // 按图片最长边与屏幕最长边的比例缩放
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            float max = 0.0f;
            if (width > height) {
                max = width;
            } else {
                max = height;
            }

            return (int) ((dp * scale + 0.5f) * (bitmapMaxSide / max));
        } else {
            return (int) (dp * scale + 0.5f);
        }
    }

    /**
     * Draws text at baseline (x, y) on a mutable copy of bitmap, with the stroke outline first and
     * the fill paint over it, and returns the copy. The input is recycled, so every caller
     * replaces its reference with the result. A bitmap with no config is copied as RGB_565, which
     * has no alpha channel.
     */
    private Bitmap drawTextWithShadow(Context context, Bitmap bitmap, String text, Paint textPaint, Rect bounds, int x, int y) {
        Paint strokePaint = createStrokePaint((int) textPaint.getTextSize(), "#9b9b9b");
        Bitmap.Config config = bitmap.getConfig();
        textPaint.setDither(true);
        textPaint.setFilterBitmap(true);
        Bitmap result = bitmap.copy(config != null ? config : Bitmap.Config.RGB_565, true);
        bitmap.recycle();
        Canvas canvas = new Canvas(result);
        canvas.drawText(text, x, y, strokePaint);
        canvas.drawText(text, x, y, textPaint);
        return result;
    }

    /**
     * Draws the outline, then the fill, at baseline (x, y) on the given canvas without copying any
     * bitmap.
     */
    private void drawTextOnCanvas(Canvas canvas, String text, Paint textPaint, int x, int y) {
        Paint strokePaint = createStrokePaint((int) textPaint.getTextSize(), "#9b9b9b");
        canvas.drawText(text, x, y, strokePaint);
        canvas.drawText(text, x, y, textPaint);
    }

    /**
     * Copies image, recycles the original, and draws a filled box on the copy with its top-left at
     * (x, y), width formWidth and height formHeight. A box that would run past the right edge is
     * cut to end 10 px inside it. Rounded 6 dp corners use the float-coordinate drawRoundRect from
     * API 21; older versions get square corners.
     */
    private Bitmap drawRoundBackground(Context context, Bitmap image, Paint paint, int x, int y, int formHeight, int formWidth) {
        Bitmap.Config config = image.getConfig();
        paint.setDither(true);
        paint.setFilterBitmap(true);
        Bitmap result = image.copy(config != null ? config : Bitmap.Config.RGB_565, true);
        image.recycle();
        Canvas canvas = new Canvas(result);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(x, y, (x + formWidth > image.getWidth() ? (image.getWidth() - 10) : (x + formWidth)), y + formHeight, dpToPx(context, 6), dpToPx(context, 6), paint);
        } else {
            canvas.drawRect(x, y, (x + formWidth > image.getWidth() ? (image.getWidth() - 10) : (x + formWidth)), y + formHeight, paint);
        }
        return result;
    }

    /**
     * Same box as drawRoundBackground, but drawn on an existing canvas without copying; image is
     * read only for its width.
     */
    private void drawRoundBackgroundOnCanvas(Context context, Canvas canvas, Bitmap image, Paint paint, int x, int y, int formHeight, int formWidth) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(x, y, x + formWidth > image.getWidth() ? (image.getWidth() - 10) : (x + formWidth), y + formHeight, dpToPx(context, 6), dpToPx(context, 6), paint);
        } else {
            canvas.drawRect(x, y, x + formWidth > image.getWidth() ? (image.getWidth() - 10) : (x + formWidth), y + formHeight, paint);
        }
    }

    /**
     * The larger of width and height; for a square image both are the same.
     */
    private float maxSide(Bitmap image) {
        float wide = image.getWidth();
        float hight = image.getHeight();
        float side = 0.0f;
        if (wide > hight) {
            side = wide;
        } else {
            side = hight;
        }
        return side;
    }

    /**
     * Output buffer of wrapText, shared by all drawing methods. Each caller clears it before
     * wrapping and copies its contents right after, so wrapping calls must not overlap.
     */
    public List<String> wrappedLines;

    /**
     * Appends string to wrappedLines in pieces cut by estimate. The cut index is the character
     * count times describeWide over the measured width, and the rest is wrapped recursively.
     * Example: 50 characters measuring 1500 px against a limit of 1000 are cut at 33, and the
     * other 17 are measured again. The cut piece is not re-measured. If the estimate truncates to
     * 0, nothing more is added and the rest of the text is dropped.
     */
    public void wrapText(Paint paint, String string, int describeWide) {
        Rect bounds = new Rect();
        paint.getTextBounds(string, 0, string.length(), bounds);
        int width = bounds.width();
        if (width > describeWide) {
            //取百分比
            double full = width;
            double desc = describeWide;
            // 100 / (100 × full / desc) reduces to desc / full, the share of the text estimated to
            // fit.
            int index = (int) (string.length() * (100 / (100 * (full / desc))));
            if (index > 0) {
                String newStr = string.substring(0, index);
                wrappedLines.add(newStr);
                wrapText(paint, string.substring(index, string.length()), describeWide);
            }
        } else {
            wrappedLines.add(string);
        }
    }
}
