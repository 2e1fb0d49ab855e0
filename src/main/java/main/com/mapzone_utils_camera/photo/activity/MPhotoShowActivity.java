/*
 * Shows a full-screen browser for the photo attachments handed in through the launching intent,
 * one photo at a time, with previous and next buttons, a details dialog and deletion.
 * `onCreate_try` builds the views and reads the attachment list and start offset. The first layout
 * pass then measures the image area, and `loadImage` scales each photo to fit it. Deleting removes
 * the file and its adjunct rows at once, but leaves the list untouched: the deleted offset goes
 * into `featurePhotoList`, navigation skips it, and both deletion lists are broadcast when the
 * screen closes. The static builders fill the same detail layout from a `MediaRecord` or from an
 * `AdjunctRecord` plus the photo file's metadata block.
 */
package main.com.mapzone_utils_camera.photo.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.error.SafeTask;
import com.calvira.dradavo.listener.ViewClickListener;
import com.calvira.dradavo.view.DialogUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import main.com.mapzone_utils_camera.adapter.PhotoListAdapter.SortEntry;
import main.com.mapzone_utils_camera.model.MediaRecord;
import main.com.mapzone_utils_camera.model.PhotoRecord;
import main.com.mapzone_utils_camera.download.CameraParams;
import main.com.mapzone_utils_camera.download.PhotoMetadata;
import main.com.mapzone_utils_camera.download.PhotoUtil;
import main.com.mapzone_utils_camera.image.GridCallback;
import main.com.mapzone_utils_camera.image.BitmapMemoryCache.GridConfig;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctQuery.AdjunctQueryBuilder;
import main.java.com.mz_map_adjunct.AdjunctRecord;
import main.java.com.mz_map_adjunct.watermark.WatermarkPainter;

public class MPhotoShowActivity extends CameraBaseActivity {
	
	private Context context;
	private ImageView imageView;
	private View upButton;
	private View downButton;
	private TextView titleView;
	
	private AdjunctManager adjunctManager;
	private GridCallback photoGridView;
	/**
	 * Holds offsets into `attachments` deleted during this session; `showNextPhoto` and
	 * `showPreviousPhoto` skip them, and `sendResultAndFinish` broadcasts them.
	 */
	private ArrayList<Integer> featurePhotoList; // 每次进入照片预览界面，都重新生成
	/**
	 * Values come from `currentAttachment.getRecordId()` at deletion time and are broadcast under
	 * `delete_adjunct_list`.
	 */
	private ArrayList<Integer> deleteAdjunctList; // 要删除的外检记录偏移
	/**
	 * Never shrinks after loading, so offsets stay valid even after deletions; deleted entries are
	 * tracked only through `featurePhotoList`.
	 */
	private ArrayList<MediaRecord> attachments = new ArrayList<MediaRecord>();
	private MediaRecord currentAttachment;
	/**
	 * Comes from the intent under `CameraParams.positionKey`; its `offset` is moved in place as
	 * the user navigates, so it always indexes `currentAttachment` in `attachments`.
	 */
	private SortEntry photoPosition;
	/**
	 * Measured size of the image area in pixels, zero until the first layout pass; `loadImage`
	 * divides by both, so no photo is drawn before they are set.
	 */
	public int imageWidth;
	public int imageHeight;
	private boolean firstLayout = true; // 仅在首次布局时读取控件尺寸

	// 照片切换按钮重新可点击的延时(毫秒)
	public static long clickDelay = 600l;

	/**
	 * Must run before `loadAttachments`, which writes to `titleView`. Image loading is deferred to
	 * the layout listener, because measured sizes are zero until the view has been laid out.
	 */
	private void initView() {
		
		context = this;
		
		imageView = (ImageView) findViewById(R.id.img);
		upButton = findViewById(R.id.up);
		upButton.setOnClickListener(clickListener);

		downButton = findViewById(R.id.down);
		downButton.setOnClickListener(clickListener);

		findViewById(R.id.yhswphoto_activity_backs).setOnClickListener(clickListener);

		titleView = (TextView) this.findViewById(R.id.yhswheadtitle);
		titleView.setText("附件浏览");
		findViewById(R.id.yhswheaddetails).setOnClickListener(clickListener);

		findViewById(R.id.yhswheaddelete).setOnClickListener(clickListener);

		// 测量并显示相关的图片
		imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Layout listeners fire on every layout pass; the flag plus the removal below make
				// the first photo load exactly once, with the sizes of that first pass.
				if (firstLayout) {
					imageWidth = imageView.getMeasuredWidth();
					imageHeight = imageView.getMeasuredHeight();
					reloadImage();
					firstLayout = false;
					
					// `removeOnGlobalLayoutListener` exists only from API 16, so older devices use
					// the deprecated name for the same removal.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
						imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}else{
						imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			}
		});
	}
	
	/**
	 * Routes each header and navigation button by view id. The `_try` form suggests the base
	 * listener wraps the call; only the branches below are shown.
	 */
	ViewClickListener clickListener = new ViewClickListener() {
		
		@Override
		public void onClick_try(View v) throws Exception {
			int id = v.getId();
			if (id == R.id.up) {
				// Both arrows are locked for `clickDelay` ms before navigating, so quick repeated
				// taps cannot queue several loads.
				disableClicksTemporarily();
				if (!showPreviousPhoto()) {
					Toast.makeText(context, "当前为第一张附件", Toast.LENGTH_SHORT).show();
				}
			} else if (id == R.id.down) {
				disableClicksTemporarily();
				if (!showNextPhoto()) {
					Toast.makeText(context, "当前为最后一张附件", Toast.LENGTH_SHORT).show();
				}
			} else if (id == R.id.yhswphoto_activity_backs) {
				sendResultAndFinish();
			} else if (id ==R.id.yhswheaddetails) {
				showDetails();
			} else if (id == R.id.yhswheaddelete) {
				confirmDelete();
			}
		}
	};

	/** 删除当前照片 */
	private void deleteCurrentPhoto() {
		// The attachment is marked as deleted before anything else, so the navigation calls below
		// already skip this offset when looking for a neighbour.
		if (attachments.isEmpty()) {
			return;
		}
		// 先记录要删除的附件和外检记录，在返回时随广播发出
		featurePhotoList.add(photoPosition.offset); // 表明要删除的附件
		// The file object is built from the path so that its name can also serve as the key for
		// the adjunct delete below.
		deleteAdjunctList.add(currentAttachment.getRecordId()); // 记录外检偏移

		// 删除照片文件
		File f = new File(currentAttachment.getPath());
		if (f.exists()) {
			f.delete();
		}
		
		// 删除附件表中的记录
		AdjunctQueryBuilder builder = new AdjunctQueryBuilder();
		// Deletes every adjunct row of type 1 whose name equals the photo's file name, not only
		// the row for this record id.
		builder.withType(1);
		builder.withName(f.getName()); // 记录名称
		adjunctManager.deleteAdjuncts(builder.build()); // 条件删除

		// Previous is tried first and next only if that fails. Each call already reloads the image
		// and sets the title on success. Example: three photos, deleting offset 1 marks {1} and
		// moves to offset 0. If no photo is left on either side, the screen closes and the
		// broadcast is sent.
		if (attachments.size() == 0 || (!showPreviousPhoto() && !showNextPhoto()) ) {
			Toast.makeText(context, "无图片预览", Toast.LENGTH_SHORT).show();
			sendResultAndFinish();
		} else {
			reloadImage();
		}
	}

	/**
	 * 显示后一个照片.<br>
	 * 跳过已删除或不是照片的附件，直到找到照片为止
	 * 
	 * @return 是否找到并显示了后一个照片
	 */
	private boolean showNextPhoto() {
		// With an empty list `maxPosition` is -1; reaching the last index returns false without
		// touching the offset, which the caller turns into the "last attachment" toast.
		int maxPosition = attachments.size() - 1; // 最大偏移量
		int currPosition = photoPosition.offset; // 当前位置
		if (currPosition == maxPosition) {
			return false;
		}
		boolean isFound = false;
		MediaRecord mr = null;
		// 没找到就继续找，直到找到或溢出
		while (currPosition != maxPosition) {
			currPosition++; // 偏移增加
			// Offsets in `featurePhotoList` are not read. Example: size 4, offset 1, deleted {2}:
			// index 2 is skipped, index 3 is read, and if it is a `PhotoRecord` the offset becomes
			// 3.
			if (!featurePhotoList.contains(currPosition)) {
				mr = attachments.get(currPosition);
			}
			if (mr instanceof PhotoRecord) {
				isFound = true;
				break;
			}
		}
		// State is changed only on success, so a failed scan leaves `currentAttachment`, the
		// offset and the title as they were.
		if (isFound) {
			currentAttachment = mr;
			photoPosition.offset = currPosition;
			reloadImage();
			// 设定标题的内容
			if(currentAttachment != null){
				titleView.setText("附件浏览(" + currentAttachment.getName() + ")");
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * 显示前一个照片.<br>
	 * 跳过已删除或不是照片的附件，直到找到照片为止
	 * 
	 * @return 是否找到并显示了前一个照片
	 */
	private boolean showPreviousPhoto() {
		// Mirrors `showNextPhoto`, scanning downward to index 0 with the same skip rules; offset 0
		// returns false at once.
		int currPosition = photoPosition.offset; // 当前位置
		if (currPosition == 0) {
			return false;
		}
		boolean isFound = false;
		MediaRecord mr = null;
		// 没找到就继续找
		while (currPosition != 0) {
			currPosition--; // 偏移减少
			if (!featurePhotoList.contains(currPosition)) {
				mr = attachments.get(currPosition);
			}
			if (mr instanceof PhotoRecord) {
				isFound = true;
				break;
			}
		}
		if (isFound) {
			currentAttachment = mr;
			photoPosition.offset = currPosition;
			reloadImage();
			// 设定标题的内容
			if(currentAttachment != null){
				titleView.setText("照片浏览(" + currentAttachment.getName() + ")");
			}
		} else {
			return false;
		}

		return true;
	}

	/** 发送广播，带回要删除的照片和外检记录，并关闭界面 */
	private void sendResultAndFinish() {
		// Receivers must listen for the `groupListen` action. Both lists are sent as serializable
		// `ArrayList<Integer>`, even when empty, together with the photo request code so receivers
		// can tell the reply apart.
		Intent intent = new Intent("groupListen");
		Bundle bundle = new Bundle();
		bundle.putSerializable("feature_photo_list", featurePhotoList);
		bundle.putSerializable("delete_adjunct_list", deleteAdjunctList);
		bundle.putInt(CameraParams.actionCodeKey, CameraParams.photoRequestCode);
		intent.putExtras(bundle);
		sendBroadcast(intent);
		finish();
	}

	/** 读取图片的方法 */
	private void loadImage() {

		// A first decode reads only the bounds, to pick a sample size; the second decodes the
		// pixels, which keeps large photos from being loaded at full size.
		String path = currentAttachment.getPath();
		BitmapFactory.Options ops = new BitmapFactory.Options();
		ops.inJustDecodeBounds = true;
		// 读取原始图片的宽高
		BitmapFactory.decodeFile(path, ops);
		int imageWidth1 = ops.outWidth;
		int imageHeight1 = ops.outHeight;
		// 计算缩放比
		float f_1 = imageWidth1 * 1.0f / imageWidth;
		float f_2 = imageHeight1 * 1.0f / imageHeight;
		// The truncated larger ratio becomes `inSampleSize`. Example: a 4000x3000 photo in a
		// 1000x1000 area gives ratios 4.0 and 3.0, so sample 4 and a decoded size of about
		// 1000x750. A photo smaller than the area gives 0, which BitmapFactory treats as 1.
		int biggerF = (int) Math.max(f_1, f_2);
		ops.inSampleSize = biggerF;
		ops.inJustDecodeBounds = false;
		Bitmap realImage = BitmapFactory.decodeFile(path, ops);
		int newWidth = 0;
		int newHeight = 0;
		// After the second decode, `outWidth`/`outHeight` hold the sampled size. The dimension
		// with the larger ratio is set to the area's size and the other keeps the aspect ratio.
		// Example: 500x400 in 1000x1000 gives ratios 0.5 and 0.4, so 1000 wide and
		// 400/(500/1000)=800 high.
		if (f_1 > f_2) { // 设置宽度为显示区域宽
			newWidth = imageWidth;
			newHeight = (int) (ops.outHeight / (ops.outWidth * 1.0f / imageWidth));
		} else {
			newWidth = (int) (ops.outWidth / (ops.outHeight * 1.0f / imageHeight));
			newHeight = imageHeight;
		}
		// 显示图片
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
		// Resizing the view's layout params makes it match the scaled bitmap; the cast requires
		// the image's parent to be a RelativeLayout.
		params.width = newWidth;
		params.height = newHeight;
		imageView.setLayoutParams(params);
		imageView.setImageBitmap(realImage);

	}

	/** 读取图片，失败时提示用户 */
	private void reloadImage() {
		// Only runtime exceptions are caught, and they become a toast, so a failed decode leaves
		// the previous image on screen.
		try {
			loadImage();
		} catch (RuntimeException err) {
			Toast.makeText(this, "抱歉，加载照片失败，请重试！", Toast.LENGTH_LONG).show();
		}
	}

	/** 显示详情 */
	private void showDetails() {
		if(attachments.isEmpty()){
			return;
		}
		// Details are built for `currentAttachment` through the same static builder that other
		// screens can call.
		DialogUtils.showViewDialogWithTitle(this, "详情", MPhotoShowActivity.createDetailView(context, currentAttachment));
	}

	/** 确认删除 */
	private void confirmDelete() {
		// The photo is deleted only when the confirm button is pressed; every button dismisses the
		// dialog.
		DialogUtils.showMessageDialogOptional(this, "删除", "是否删除照片？", false, new DialogUtils.ClickHandler() {
			
			@Override
			public void onClickListener_try(View view, Dialog dialog) {
				if (view.getId() == R.id.dialog_sure) {
					deleteCurrentPhoto();
				}
				dialog.dismiss();
			}
		});
	}

	// 上一张下一张的交互
	/**
	 * 暂时取消前后张的点击事件
	 */
	private void disableClicksTemporarily() {
		// 暂时去除前后张的点击，防止多次点击
		upButton.setClickable(false);
		downButton.setClickable(false);
		// The unlock is posted on `upButton`'s handler and runs after `clickDelay` ms. Each press
		// posts its own unlock, so a later press may be unlocked early by an earlier task.
		upButton.postDelayed(new SafeTask(this) {
			
			@Override
			public void runTask() {
				// 延时后重新设置
				upButton.setClickable(true);
				downButton.setClickable(true);
			}
		}, clickDelay);
	}
	
	/**
	 * The incoming bundle uses `feature_photo_list` for the `MediaRecord` list, the same key
	 * `sendResultAndFinish` uses for deleted offsets. Without extras an empty list is returned and
	 * `photoPosition` stays null.
	 */
	protected ArrayList<MediaRecord> loadAttachments() {
		// 获得图片路径,显示第几张图片等逻辑
		Intent intent = getIntent();
		ArrayList<MediaRecord> images = null;
		if (intent != null) {
			Bundle bData = intent.getExtras();
			if (bData != null) {
				images = (ArrayList<MediaRecord>) bData.getSerializable("feature_photo_list");
				photoPosition = (SortEntry) bData.getSerializable(CameraParams.positionKey);
			}
		}
		if (images == null) {
			images = new ArrayList<MediaRecord>();
		} else {
			// When a list is present, the position entry must be too, and its offset must index
			// into the list, or this line throws.
			currentAttachment = images.get(photoPosition.offset);
			if(currentAttachment != null){
				titleView.setText("照片浏览(" + currentAttachment.getName() + ")");
			}
		}
		return images;
	}

	/**
	 * 处理返回键.
	 */
	@Override
	public void onBackPressed() {
		// The broadcast is sent on back as well, so deletions made before pressing back still
		// reach the receivers.
		sendResultAndFinish();
		super.onBackPressed();
	}

	@Override
	protected void onCreate_try(Bundle savedInstanceState) {
		super.onCreate_try(savedInstanceState);
		setContentView(R.layout.activity_picshow);

		// 初始化各个控件
		initView();
		// The lists are created after `initView`. This works because the layout listener, the only
		// early reader, fires only after `onCreate_try` returns.
		featurePhotoList = new ArrayList<Integer>();
		deleteAdjunctList = new ArrayList<Integer>();

		adjunctManager = AdjunctManager.getInstance();
		
		// Must follow `initView`, since `loadAttachments` writes the title, and it sets
		// `currentAttachment` before the first layout pass loads the image.
		attachments = loadAttachments(); // 加载要显示的附件列表

		// 图片缓存配置
		GridConfig config = new GridConfig();
		config.setMemCacheSizePercent(0.25f);

		// Image cache setup: the memory cache may use a quarter of the app's memory, and the
		// empty-grid drawable is shown while loading; it is released in `onDestroy_try`.
		photoGridView = new GridCallback(this, 100);
		photoGridView.setLoadingImage(R.drawable.image_grid_empty);
		photoGridView.addImageCache(getSupportFragmentManager(), config);
	}

	@Override
	protected void onDestroy_try() {
		// Releases the image cache created in `onCreate_try`; without this the cache outlives the
		// activity.
		photoGridView.destroy();
	}

	// --------------------------------静态方法-----------------------------------------
    // -0、获取分辨率
    public static String getResolution(String path){
        // Returns "widthxheight", or null for a null path. Paths ending in ".mp4", in any letter
        // case, are read as video; every other path is read as an image file.
        if(path == null){
            return null;
        }
        String resolution = null;
        // 根据后缀名进行判断
        if(path.toLowerCase().endsWith(".mp4")){ // 视频
            File f = new File(path);
            // A missing video gives "0x0" without opening the retriever; for images, whatever the
            // bounds-only decode reports is used.
            if(!f.exists()){ // 不存在则返回0x0
                return "0x0";
            }

            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(path);

            StringBuffer resBuffer = new StringBuffer();
            // 高度
            String h = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // 宽度
            String w = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            // Width comes first to match the photo branch. The values are the metadata strings as
            // returned, so a missing key shows as "null".
            resolution = resBuffer.append(w + "x" + h).append("").toString(); // 视频的分辨率应为宽X高
        }else{ // 照片
            // Only the header is decoded, so this reads the pixel size of even very large photos
            // cheaply.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // 读取原始图片的宽高
            BitmapFactory.decodeFile(path, options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            // 书写格式：宽度x高度
            resolution = new StringBuffer().append(imageWidth + "x" + imageHeight).toString();
        }
        return resolution;
    }

    /**
     * Parses `dateTime` with the given pattern and returns epoch milliseconds, using the default
     * locale and time zone.
     */
    public static long parseDateMillis(String dateTime, String format){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        // Pre-set to now: on a `ParseException` the caller gets the current time instead of an
        // error.
        Date date = new Date();
        try {
            date = simpleDateFormat.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime();
    }
    
    /** 生成详情的View界面 */
    public static View createDetailView(Context context, MediaRecord mediaRecord){
		
		// Fills a fresh detail layout from an in-memory record. The name and path rows are always
		// filled; what follows depends on whether the record's extras carry a "Version" key.
		View detailView = LayoutInflater.from(context).inflate(R.layout.takephoto_detail_layout, null);
		
		setDetailRow(detailView, R.id.takephoto_detail_name, "文件名", mediaRecord.getName());
		
		setDetailRow(detailView, R.id.takephoto_detail_path, "路径", mediaRecord.getPath());
		
		HashMap<String, String> map = mediaRecord.getExtras();
		
		if(map == null || !map.containsKey("Version")){ // 不存在附加信息标签
			
			// 生成附加信息

			// X坐标
			DecimalFormat format = new DecimalFormat("0.0000000");
			
			double longitude = mediaRecord.getLongitude();
			
			// A coordinate of exactly 0 is shown as "未知", so a real value of 0 cannot be told
			// apart from a missing one; other values show seven decimals.
			setDetailRow(detailView, R.id.takephoto_detail_coorx, "X坐标", longitude == 0 ? "未知" : format.format(longitude));
			
			// Y坐标
			double latitude = mediaRecord.getLatitude();
			
			setDetailRow(detailView, R.id.takephoto_detail_coory, "Y坐标", latitude == 0 ? "未知" : format.format(latitude));
			
			String datetime = formatTime(mediaRecord.getTimestamp());
			
			setDetailRow(detailView, R.id.takephoto_detail_datetime, "文件修改时间", datetime);
			
			// The resolution is read from the record's title, which is passed as the file path.
			String resolution = getResolution(mediaRecord.getTitle());
			
			setDetailRow(detailView, R.id.takephoto_detail_resolution, "分辨率", resolution);
			
			// 如果还有其他详细信息，则进行补充. (在界面最下部添加一些附加信息)
			LinearLayout ll_extra = (LinearLayout) detailView.findViewById(R.id.extra_direction);
			ll_extra.setVisibility(View.VISIBLE);
			// Without a version tag, every extra is listed raw under its own key, in the map's
			// iteration order.
			if (map != null) {
				Set<String> keys = map.keySet();
				for (String key : keys) {
					ViewGroup item = (ViewGroup) View.inflate(context, R.layout.takephoto_detail_item, null);
					((TextView) item.getChildAt(0)).setText(key + ":");
					((TextView) item.getChildAt(1)).setText(map.get(key));
					item.setPadding(0, 30, 0, 30);
					ll_extra.addView(item);
				}
			}
		}else{ // 存在附加信息，采用附加信息
			String version = map.get("Version");
			// Only version "1" is rendered: the fixed rows are hidden and each tag is listed
			// through the watermark translator. Any other version shows just the name and path
			// rows.
			if(version.equalsIgnoreCase("1")){ // 取信息
				
				// 隐藏默认的详情行
				detailView.findViewById(R.id.takephoto_detail_coorx).setVisibility(View.GONE);
				detailView.findViewById(R.id.takephoto_detail_coory).setVisibility(View.GONE);
				detailView.findViewById(R.id.takephoto_detail_datetime).setVisibility(View.GONE);
				detailView.findViewById(R.id.takephoto_detail_resolution).setVisibility(View.GONE);

				LinearLayout ll_extra = (LinearLayout) detailView.findViewById(R.id.extra_direction);
				ll_extra.setVisibility(View.VISIBLE);
				map = new LinkedHashMap<String, String>(map); // 使用副本，保留记录自身的附加信息
				Set<String> keys = map.keySet();
				// keys is a live view of the copied map, so removing "Version" here also drops it from
				// the loop but not from the record's own map.
				map.remove("Version"); // 展示时去除外检版本
				for (String key : keys) {
					ViewGroup item = (ViewGroup) View.inflate(context, R.layout.takephoto_detail_item, null);
					((TextView) item.getChildAt(0)).setText(WatermarkPainter.getInstance().translateTagName(key, version) + ":");
					
					if(key.equalsIgnoreCase("Time")){ // 时间需要特殊处理
						// Under version "1", the "Time" value must be an epoch-millisecond string;
						// a non-numeric value throws `NumberFormatException` out of this method.
						String datetime = formatTime(Long.parseLong(map.get(key)));
						((TextView) item.getChildAt(1)).setText(datetime);
					}else{
						((TextView) item.getChildAt(1)).setText(map.get(key));
					}
					item.setPadding(0, 30, 0, 30);
					ll_extra.addView(item);
				}
			}
		}
    	
		return detailView;
	}

	// 生成并填充信息展示界面
	public static View createFileDetailView(Context context, AdjunctRecord adjunctRecord, String imgDirectory) {

		// Same layout as `createDetailView`, but the fields come from the metadata block read out
		// of the photo file at `imgDirectory/name`.
		View detailView = LayoutInflater.from(context).inflate(R.layout.takephoto_detail_layout, null);

		setDetailRow(detailView, R.id.takephoto_detail_name, "文件名", adjunctRecord.getName());

		setDetailRow(detailView, R.id.takephoto_detail_path, "路径", adjunctRecord.getPath());

		// 填充相关信息
		try {
			byte[] metaDataBytes = PhotoUtil.readMetadataBlock(imgDirectory + "/" + adjunctRecord.getName());
			// A block missing or shorter than 54 bytes is treated as malformed; the throw lands in
			// the catch below, which leaves only the name and path rows filled.
			if (metaDataBytes == null || metaDataBytes.length < 54) {
				throw new Exception("照片附加信息结构不正确");
			}

			PhotoMetadata metaData = PhotoMetadata.fromBytes(metaDataBytes);

			HashMap<String, String> pictureInfo = WatermarkPainter.parseJsonToMap(metaData.getPictureInfo());

			// The `pictureInfo` map is parsed fresh here, so removing "Version" later changes only
			// this local map.
			if (!pictureInfo.containsKey("Version")) { // 原始记录，显示位置信息故有的信息

				// 读取点位信息
				DecimalFormat format = new DecimalFormat("0.0000000");

				// The longitude and latitude strings must be numeric; a parse failure ends the
				// whole fill in the catch, with the rows filled so far kept.
				double longitude = Double.parseDouble(adjunctRecord.getLon());

				setDetailRow(detailView, R.id.takephoto_detail_coorx, "X坐标", longitude == 0 ? "未知" : format.format(longitude));

				// Y坐标
				double latitude = Double.parseDouble(adjunctRecord.getLat());

				setDetailRow(detailView, R.id.takephoto_detail_coory, "Y坐标", latitude == 0 ? "未知" : format.format(latitude));
					
				// 时间
				long timestamp = parseDateMillis(adjunctRecord.getTime(), "yyyyMMddHHmmss");
				// The record time is expected in "yyyyMMddHHmmss" form and is shown as "yyyy-MM-dd
				// HH:mm:ss"; an unparsable value shows the current time.
				String datetime = formatTime(timestamp);

				setDetailRow(detailView, R.id.takephoto_detail_datetime, "文件修改时间", datetime);

				// 分辨率
				String resolution = getResolution(imgDirectory + "/" + adjunctRecord.getName());
				setDetailRow(detailView, R.id.takephoto_detail_resolution, "分辨率", resolution);

				// 补齐其他信息
				LinearLayout ll_extra = (LinearLayout) detailView.findViewById(R.id.extra_direction);
				ll_extra.setVisibility(View.VISIBLE);

				// In this branch every metadata tag is listed raw after the fixed rows.
				Set<String> keys = pictureInfo.keySet();
				for (String key : keys) {
					ViewGroup item = (ViewGroup) View.inflate(context, R.layout.takephoto_detail_item, null);
					((TextView) item.getChildAt(0)).setText(key + ":");
					((TextView) item.getChildAt(1)).setText(pictureInfo.get(key));
					item.setPadding(0, 30, 0, 30);
					ll_extra.addView(item);
				}

			} else { // 包含外检版本信息

				String version = pictureInfo.get("Version");

				// Version "1" hides the fixed rows and lists translated tags; other versions fall
				// through and show only name and path.
				if (version.equalsIgnoreCase("1")) { // 取信息

					// 隐藏默认的详情行
					detailView.findViewById(R.id.takephoto_detail_coorx).setVisibility(View.GONE);
					detailView.findViewById(R.id.takephoto_detail_coory).setVisibility(View.GONE);
					detailView.findViewById(R.id.takephoto_detail_datetime).setVisibility(View.GONE);
					detailView.findViewById(R.id.takephoto_detail_resolution).setVisibility(View.GONE);

					LinearLayout ll_extra = (LinearLayout) detailView.findViewById(R.id.extra_direction);
					ll_extra.setVisibility(View.VISIBLE);
					Set<String> keys = pictureInfo.keySet();

					// The removal goes through the live `keySet`, so "Version" drops out of the
					// loop below as well.
					pictureInfo.remove("Version"); // 展示时去除外检版本
					for (String key : keys) {
						ViewGroup item = (ViewGroup) View.inflate(context, R.layout.takephoto_detail_item, null);
						((TextView) item.getChildAt(0)).setText(WatermarkPainter.getInstance().translateTagName(key, version) + ":");

						if (key.equalsIgnoreCase("Time")) { // 时间需要特殊处理
							// 获取毫秒数
							long timestamp = parseDateMillis(pictureInfo.get(key), "yyyy年MM月dd日");

							// A "Time" value such as "yyyy年MM月dd日" is turned into milliseconds and
							// back into "yyyy-MM-dd"; if it does not match, `parseDateMillis`
							// falls back to the current date.
							Date date = new Date(timestamp);
							SimpleDateFormat format = null;
							String formatTime;
							try {
								format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
								formatTime = format.format(date);
								((TextView) item.getChildAt(1)).setText(formatTime);
							} catch (Exception e) {
								e.printStackTrace();
								((TextView) item.getChildAt(1)).setText("未知时间"); // 异常时使用
							}
						} else if (key.equalsIgnoreCase("Longitude") || key.equalsIgnoreCase("Latitude")) {
							// 1、取出要转换的内容
							String coordinate = pictureInfo.get(key);

							// An empty coordinate leaves the value text as inflated. A non-numeric
							// one throws and ends the loop early, so later tags are not added.
							if (!TextUtils.isEmpty(coordinate)) {
								// 此项有内容
								DecimalFormat format = new DecimalFormat("0.0000000");

								double dcoordinate = Double.parseDouble(coordinate);
								coordinate = format.format(dcoordinate);

								// 格式化后再显示
								((TextView) item.getChildAt(1)).setText(coordinate);
							}
						} else {
							((TextView) item.getChildAt(1)).setText(pictureInfo.get(key));
						}
						item.setPadding(0, 30, 0, 30);
						ll_extra.addView(item);
					}
				}
			}
		} catch (Exception err) {
			// Each failure in the fill is only logged, so callers always get the view back, filled
			// as far as it got.
			err.printStackTrace();
		}

		return detailView;
	}

	// 生成并填充信息展示界面
	public static View fillFileDetailView(Context context, AdjunctRecord adjunctRecord, String imgDirectory, View detailView) {

		// Fills a view the caller already inflated, instead of creating one, so it must contain
		// the same row ids as `takephoto_detail_layout`.
		setDetailRow(detailView, R.id.takephoto_detail_name, "文件名", adjunctRecord.getName());

		// The external-storage root prefix is cut from the displayed path; `replace` removes that
		// text wherever it appears, not only at the start.
		String path = adjunctRecord.getPath().replace("/storage/emulated/0", "");
		setDetailRow(detailView, R.id.takephoto_detail_path, "路   径", path);

		// 填充相关信息
		try {
			byte[] metaDataBytes = PhotoUtil.readMetadataBlock(imgDirectory + "/" + adjunctRecord.getName());
			if (metaDataBytes == null || metaDataBytes.length < 54) {
				throw new Exception("照片附加信息结构不正确");
			}

			PhotoMetadata metaData = PhotoMetadata.fromBytes(metaDataBytes);

			HashMap<String, String> pictureInfo = WatermarkPainter.parseJsonToMap(metaData.getPictureInfo());

			if (!pictureInfo.containsKey("Version")) { // 原始记录，显示位置信息故有的信息

				// 读取点位信息
				DecimalFormat format = new DecimalFormat("0.0000000");

				double longitude = Double.parseDouble(adjunctRecord.getLon());

				setDetailRow(detailView, R.id.takephoto_detail_coorx, "X 坐标", longitude == 0 ? "未知" : format.format(longitude));

				// Y坐标
				double latitude = Double.parseDouble(adjunctRecord.getLat());

				setDetailRow(detailView, R.id.takephoto_detail_coory, "Y 坐标", latitude == 0 ? "未知" : format.format(latitude));
					
				// 时间
				long timestamp = parseDateMillis(adjunctRecord.getTime(), "yyyyMMddHHmmss");
				String datetime = formatTime(timestamp);

				setDetailRow(detailView, R.id.takephoto_detail_datetime, "时   间", datetime);

				// 分辨率
				String resolution = getResolution(imgDirectory + "/" + adjunctRecord.getName());
				setDetailRow(detailView, R.id.takephoto_detail_resolution, "分辨率", resolution);

				// 补齐其他信息
				LinearLayout ll_extra = (LinearLayout) detailView.findViewById(R.id.extra_direction);
				ll_extra.setVisibility(View.VISIBLE);

				Set<String> keys = pictureInfo.keySet();
				for (String key : keys) {
					// This variant uses the `takephoto_detail_itemth` row layout, trims each value
					// and uses tighter padding than `createFileDetailView`; the fields and
					// branches are otherwise the same.
					ViewGroup item = (ViewGroup) View.inflate(context, R.layout.takephoto_detail_itemth, null);
					((TextView) item.getChildAt(0)).setText(key + ":");
					((TextView) item.getChildAt(1)).setText(pictureInfo.get(key).trim()); // 去除可能存在的空格
					item.setPadding(0, 10, 0, 0);
					ll_extra.addView(item);
				}

			} else { // 包含外检版本信息

				String version = pictureInfo.get("Version");

				// Only version "1" is rendered here too; the loop below removes "Version" through
				// the live key set before iterating.
				if (version.equalsIgnoreCase("1")) { // 取信息

					// 隐藏默认的详情行
					detailView.findViewById(R.id.takephoto_detail_coorx).setVisibility(View.GONE);
					detailView.findViewById(R.id.takephoto_detail_coory).setVisibility(View.GONE);
					detailView.findViewById(R.id.takephoto_detail_datetime).setVisibility(View.GONE);
					detailView.findViewById(R.id.takephoto_detail_resolution).setVisibility(View.GONE);

					LinearLayout ll_extra = (LinearLayout) detailView.findViewById(R.id.extra_direction);
					ll_extra.setVisibility(View.VISIBLE);
					Set<String> keys = pictureInfo.keySet();

					pictureInfo.remove("Version"); // 展示时去除外检版本
					for (String key : keys) {
						ViewGroup item = (ViewGroup) View.inflate(context, R.layout.takephoto_detail_itemth, null);
						((TextView) item.getChildAt(0)).setText(WatermarkPainter.getInstance().translateTagName(key, version) + ":");

						if (key.equalsIgnoreCase("Time")) { // 时间需要特殊处理
							// 获取毫秒数
							long timestamp = parseDateMillis(pictureInfo.get(key), "yyyy年MM月dd日");

							// Same time handling as in `createFileDetailView`: parse with the
							// Chinese date pattern, then format as "yyyy-MM-dd".
							Date date = new Date(timestamp);
							SimpleDateFormat format = null;
							String formatTime;
							try {
								format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
								formatTime = format.format(date);
								((TextView) item.getChildAt(1)).setText(formatTime);
							} catch (Exception e) {
								e.printStackTrace();
								((TextView) item.getChildAt(1)).setText("未知时间"); // 异常时使用
							}
						} else if (key.equalsIgnoreCase("Longitude") || key.equalsIgnoreCase("Latitude")) {
							// 1、取出要转换的内容
							String coordinate = pictureInfo.get(key);

							if (!TextUtils.isEmpty(coordinate)) {
								// 此项有内容
								DecimalFormat format = new DecimalFormat("0.0000000");

								double dcoordinate = Double.parseDouble(coordinate);
								coordinate = format.format(dcoordinate);

								// 格式化后再显示
								((TextView) item.getChildAt(1)).setText(coordinate);
							}
						} else {
							((TextView) item.getChildAt(1)).setText(pictureInfo.get(key).trim());
						}
						item.setPadding(0, 10, 0, 10);
						ll_extra.addView(item);
					}
				}
			}
		} catch (Exception err) {
			// Errors are logged and the partly filled view is still returned.
			err.printStackTrace();
		}

		return detailView;
	}
	
	/**
	 * The row with id `row` must be a ViewGroup whose first two children are TextViews: the label,
	 * which gets a trailing colon, and the value.
	 */
	private static void setDetailRow(View v, int row, String title, String content){
		ViewGroup group = (ViewGroup) v.findViewById(row);
		((TextView) group.getChildAt(0)).setText(title + ":");
		((TextView) group.getChildAt(1)).setText(content);
	}
	
	/**
	 * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the default locale; "未知日期" is the
	 * fallback if formatting throws.
	 */
	private static String formatTime(long timestamp){
		String formatTime;
		try {
			Date date = new Date(timestamp);
			
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			
			formatTime = format.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			formatTime = "未知日期"; // 异常时使用
		}
		return formatTime;
	}

}
