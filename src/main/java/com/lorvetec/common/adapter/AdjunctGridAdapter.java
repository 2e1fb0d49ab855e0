/*
 * Shows attachment thumbnails in a RecyclerView grid, with an optional trailing "+" cell for
 * adding more. setItems keeps the caller's list as sourceItems and builds displayItems from it,
 * capping the count and appending the placeholder; all view callbacks read displayItems.
 * getItemViewType returns -1 for the placeholder and the media code otherwise, and that value
 * decides the layout, the listeners and whether binding loads an image. Clicks and long clicks
 * reach AdjunctActionListener through the position stored in each view's tag at bind time.
 * Thumbnails load with Glide, and a downloaded thumbnail is written to the item's title path so
 * later binds can load it from disk.
 */
package com.lorvetec.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.lorvetec.common.R;
import com.lorvetec.common.model.EmptyFileItem;
import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.base.model.MediaType;
import com.calvira.dradavo.util.MzLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 附件 RecyclerView Adapter
 */
@SuppressWarnings("unused")
public class AdjunctGridAdapter extends RecyclerView.Adapter<AdjunctGridAdapter.GridViewHolder> {

  private Context context;
  // 使用记录 数据源（默认显示 “+” 在最后面）
  private List<AdjunctFileInfo> sourceItems;
  // 显示的数据源
  protected List<AdjunctFileInfo> displayItems;

  /**
   * Receives add, preview and long-click events; it must be set before the first click, because
   * the handlers call it without a null check.
   */
  private AdjunctActionListener actionListener;

  // 包含 + 的附件个数
  private int maxCount;

  /**
   * Together with manageMode, decides whether buildDisplayList appends the placeholder; see
   * shouldShowAddItem.
   */
  private boolean showAddItem = true;

  // 管理模式
  private boolean manageMode = false;

  /**
   * Guards the displayItems reference and the reads of it; sourceItems is not guarded.
   */
  private Object dataLock = new Object();


  public AdjunctGridAdapter(Context context, int maxCount, boolean hasAdd, boolean manageMode) {
    this.context = context;
    this.maxCount = maxCount;
    this.sourceItems = new ArrayList<>();
    this.displayItems = new ArrayList<>();
    this.manageMode = manageMode;
    this.showAddItem = hasAdd;
    // Runs buildDisplayList once, so displayItems already holds the placeholder when hasAdd is
    // true and manageMode is false.
    setItems(new ArrayList<>());
  }

  private List<AdjunctFileInfo> buildDisplayList() {
    // sourceItems 是目标数据，displayItems 是显示在UI的，UI的个数得包含 “+” 占位
    List<AdjunctFileInfo> adapterItems = new ArrayList<>();

    // 如果个数已经最大了，那么只使用记录中前 maxCount-1 个元素，其余的舍弃
    if (maxCount > 0 && sourceItems.size() >= maxCount) {
      // Example: maxCount 9 with 12 records keeps the first 8, and the placeholder makes 9 cells.
      // The cap of maxCount-1 applies whether or not the placeholder is shown, and a maxCount of 0
      // or less disables it.
      int maxAdapterItemCount = Math.min(sourceItems.size(), maxCount - 1);
      for (int i = 0; i < maxAdapterItemCount; i++) {
        adapterItems.add(sourceItems.get(i));
      }
    } else {
      // 如果没到使用上限，直接使用全部记录
      adapterItems.addAll(sourceItems);
    }

    // Appended after the kept records, so the placeholder is always the final cell.
    if(shouldShowAddItem()) {
      adapterItems.add(new EmptyFileItem());
    }

    return adapterItems;
  }

  private boolean shouldShowAddItem() {
    return showAddItem && !manageMode;
  }

  /**
   * Item 点击
   */
  private View.OnClickListener itemClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // 获取点击的item在区域的位置
      int position = (Integer) v.getTag(R.id.item_position);

      onItemClick(position);
    }
  };

  public void onItemClick(int position) {
    // 判断点击的 item 是不是 “+” 占位，如果是则触发 “添加” 事件
    int viewType = getItemViewType(position);
    if (viewType == -1) {

      actionListener.onAddClick();
    } else {
      // 其他的item，则触发 “预览” 事件
      List<AdjunctFileInfo> previews = new ArrayList<>();
      // Drops the placeholder; because it sits at the end, position still points at the same item
      // in previews.
      synchronized (dataLock) {
        for (AdjunctFileInfo ad : displayItems) {
          if (!(ad instanceof EmptyFileItem)) {
            previews.add(ad);
          }
        }
      }

      actionListener.onPreview(previews, position);
    }
  }

  /**
   * Item 长按点击
   */
  private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View v) {
      // 获取点击 item 的索引位置
      int position = (Integer) v.getTag(R.id.item_position);

      onItemLongClick(position);
      // 长按事件处理完毕
      return true;
    }
  };

  public void onItemLongClick(int position) {
    // 如果长按的 item 不是 “+” 号，那么操作该附件
    int viewType = getItemViewType(position);
    if (viewType != -1) {
      // 获取点击的 item
      AdjunctFileInfo info;
      synchronized (dataLock) {
        // position comes from the tag set in onBindViewHolder, so it refers to displayItems as
        // they were at the last bind.
        info = displayItems.get(position);
      }
      actionListener.onItemLongClick(info);
    }
  }

  /**
   * 当前是否已经达到最大个数
   */
  public boolean isFull() {
    // Counts the raw records, not the displayed cells; with maxCount 0 or less this is always
    // true.
    return sourceItems.size() >= maxCount;
  }

  /**
   * 保存图片到本地
   *
   * @param bitmap 图片资源
   * @param path 保存路径
   */
  public void saveBitmap(Bitmap bitmap, String path) {

    File file = new File(path);

    try {
      // Writes the bitmap as JPEG at quality 100, replacing any file at path; an IOException is
      // only printed.
      FileOutputStream stream = new FileOutputStream(file);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public int getItemViewType(int position) {

    AdjunctFileInfo item;

    synchronized (dataLock) {
      item = displayItems.get(position);
    }

    MediaType mediaType2 = item.getType();

    //如果类型为null，则代表为加号
    if (mediaType2 != null) {
      // -1 is kept for items with no MediaType; onCreateViewHolder, onBindViewHolder and both
      // click handlers treat it as the "+" cell.
      return mediaType2.getCode();
    } else {
      return -1;
    }
  }

  public void setActionListener(AdjunctActionListener actionListener) {
    this.actionListener = actionListener;
  }

  /**
   * 显示的item布局id
   */
  protected int getLayoutId() {
    return R.layout.item_show_adjunct_grid_layout;
  }

  /**
   * 设置显示item列表，不含占位；这里会主动计算长度，过滤容量
   */
  public void setItems(List<AdjunctFileInfo> items) {
    // Keeps the caller's list itself and does not notify the RecyclerView; the caller must call
    // notifyDataSetChanged, as setManageMode does.
    sourceItems = items;
    List<AdjunctFileInfo> adapterItems = buildDisplayList();
    synchronized (dataLock) {
      this.displayItems = adapterItems;
    }
  }

  @Override
  public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // 如果是锚点，加载”+“号布局；否则加载图片展示布局
    int layoutId = viewType == -1 ? R.layout.item_add_adjunct_grid_layout : getLayoutId();
    View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
    // 分别给每个 item 设置 点击 和 长按监听
    view.setOnClickListener(itemClickListener);
    // Only real attachments get a long-click listener; the placeholder answers to clicks alone.
    if (viewType >= 0) {
      view.setOnLongClickListener(itemLongClickListener);
    }
    // Goes through createViewHolder so that subclasses can supply their own holder type.
    return createViewHolder(view);
  }

  protected GridViewHolder createViewHolder(View view) {
    return new GridViewHolder(view);
  }

  @Override
  public void onBindViewHolder(GridViewHolder holder, int position) {


    // 记录位置，供点击和长按监听使用
    holder.itemView.setTag(R.id.item_position, position);

    // The position tag set just above is what itemClickListener and itemLongClickListener read.
    int type = getItemViewType(position);
    //如果是加号则不绘制
    if (type == -1) {
      return;
    }
    AdjunctFileInfo ad;
    synchronized (dataLock) {
      ad = displayItems.get(position);
    }
    loadThumbnail(holder, ad);
  }

  /**
   * 切换管理模式
   * @param manageMode 是否为管理模式
   */
  public void setManageMode(boolean manageMode) {
    if (this.manageMode == manageMode) return;

    this.manageMode = manageMode;
    // Rebuilding from sourceItems adds or drops the placeholder, since shouldShowAddItem depends
    // on manageMode.
    setItems(sourceItems);
    notifyDataSetChanged();
  }

  /**
   * 显示缩略图
   */
  public void loadThumbnail(GridViewHolder holder, AdjunctFileInfo ad) {

    if (holder.playIcon != null) {
      //根据不同类型，操作播放按钮显现，图片的话不显示
      if (ad.getType() == MediaType.PICTURE) {
        holder.playIcon.setVisibility(View.GONE);
      } else {
        holder.playIcon.setVisibility(View.VISIBLE);
      }
    }

    // Resets the image first, so a recycled view does not keep the previous attachment's picture
    // while the new one loads.
    holder.thumbnail.setImageResource(R.drawable.img_zaijiashibai02);

    try {
      //标题为空时使用附件路径，并加载原图
      String title = ad.getTitle();
      boolean loadOriginImg = false;
      // With no title, the attachment path itself is loaded at full size; otherwise the title is
      // tried as a local file path.
      if (TextUtils.isEmpty(title)) {
        title = ad.getPath();
        loadOriginImg = true;
      }

      // Spinning placeholder that each Glide request below shows until the image or the error
      // drawable replaces it.
      CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(context);
      circularProgressDrawable.setStartEndTrim(0.0F, 300.0F);
      circularProgressDrawable.setBackgroundColor(android.graphics.Color.TRANSPARENT);
      circularProgressDrawable.setStrokeWidth(10.0F);
      circularProgressDrawable.setStrokeCap(Paint.Cap.ROUND);
      circularProgressDrawable.setCenterRadius(50.0F);
      circularProgressDrawable.setArrowEnabled(true);
      circularProgressDrawable.setArrowDimensions(20.0F, 20.0F);
      circularProgressDrawable.setArrowScale(2.0F);
      //开始旋转
      circularProgressDrawable.isRunning();
      circularProgressDrawable.start();

      if (!TextUtils.isEmpty(title)) {
        File file = new File(title);

        // Loads from the title only when a file exists there; if it is missing, loading falls
        // through to the remark or thumbnail path below.
        if (file.exists()) {

          if (loadOriginImg) {
            //显示原图
            RequestBuilder<Drawable> originDrawable = Glide.with(context).load(title).error(R.drawable.img_zaijiashibai01).placeholder(circularProgressDrawable);
            originDrawable.thumbnail(0.2F);
            originDrawable.into(holder.thumbnail);
          } else {
            RequestBuilder<Drawable> request = Glide.with(context)
                    .load(title)
                    .error(R.drawable.img_zaijiashibai01)
                    .placeholder(circularProgressDrawable);
            request.into(holder.thumbnail);
          }
          return;
        }
      }

      String remark = ad.getRemark();
      // An empty remark makes the thumbnail path the source; otherwise the remark is loaded as the
      // image source.
      if (TextUtils.isEmpty(remark)) {

        String thumbnailPath = ad.getThumbnailPath();
        RequestBuilder<Drawable> request = Glide.with(context).load(thumbnailPath);
        // Passing the title means a successful load is saved to the title path, so the file check
        // above finds it on the next bind; an empty title skips saving.
        ThumbnailLoadListener listener = new ThumbnailLoadListener(ad.getTitle());

        request.listener(listener);

        request = request.placeholder(circularProgressDrawable)
                .error(R.drawable.img_zaijiashibai01); //如果缩略图显示不出来则指向容错图片
        request.thumbnail(0.2f);
        request.into(holder.thumbnail);
      } else {
        RequestBuilder<Drawable> request = Glide.with(context).load(remark);
        ThumbnailLoadListener listener = new ThumbnailLoadListener(ad.getTitle());
        request.listener(listener);
        request = request.placeholder(circularProgressDrawable).error(R.drawable.img_zaijiashibai01); //如果缩略图显示不出来则指向容错图片
        request.into(holder.thumbnail);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public int getItemCount() {
    synchronized (dataLock) {
      return displayItems.size();
    }
  }

  private void logLoadError(String msg) {
    MzLog.logInfo("加载图片失败：" + msg);
  }

  private class ThumbnailLoadListener implements RequestListener<Drawable> {
    private String url;

    public ThumbnailLoadListener(String url) {
      this.url = url;
    }

    @Override
    public boolean onLoadFailed(GlideException glideException, Object o, Target<Drawable> target,
            boolean b) {

      logLoadError(glideException.getMessage());
      // Returning false lets Glide go on to show the error drawable set on the request.
      return false;
    }

    @Override
    public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target,
            DataSource dataSource, boolean b) {
      if (TextUtils.isEmpty(url))
        return false;
      // Only a BitmapDrawable can be saved; any other type skips caching.
      if (!(drawable instanceof BitmapDrawable))
        return false;
      saveBitmap(((BitmapDrawable) drawable).getBitmap(), url);
      // The file written above is what loadThumbnail later finds by the title path; false lets
      // Glide still set the drawable on the view.
      return false;
    }
  }

 static class GridViewHolder extends RecyclerView.ViewHolder {
    private final ImageView thumbnail;
    private final View playIcon;

    public GridViewHolder(View itemView) {
      super(itemView);
      thumbnail = (ImageView) itemView.findViewById(R.id.im_thumbnail_picture_photo_grid_layout);
      // playIcon is null when the inflated layout has no R.id.im_btn_play, and loadThumbnail
      // checks for that.
      playIcon = itemView.findViewById(R.id.im_btn_play);
    }
  }

  /**
   * 照片操作监听
   */
 public interface AdjunctActionListener {
    //点击“＋”
    void onAddClick();

    //长按图片
    void onItemLongClick(AdjunctFileInfo entity);

    //点击图片预览
    void onPreview(List<AdjunctFileInfo> items, int position);
  }

}
