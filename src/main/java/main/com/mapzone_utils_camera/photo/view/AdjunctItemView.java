/*
 * Lays out a group's media records as a fixed-column grid of square thumbnails, optionally with a
 * two-line name caption under each. setData stores the records and callbacks and flags a rebuild.
 * The next onLayout then discards all children, creates a view per record through populateViews,
 * tags each view with its group and position, and positions the views with layoutWithCaptions or
 * layoutGrid depending on DialogSizer.isEnabled(). setData must come before the first layout,
 * because populateViews calls the stored image binder without a null check.
 */
package main.com.mapzone_utils_camera.photo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;

import main.com.mapzone_utils_camera.adapter.PhotoListAdapter;
import main.com.mapzone_utils_camera.model.MediaRecord;
import main.com.mapzone_utils_camera.model.PhotoRecord;
import main.com.mapzone_utils_camera.model.VideoRecord;
import main.com.mapzone_utils_camera.download.DialogSizer;
import main.com.mapzone_utils_camera.image.GridCallback;

public class  AdjunctItemView extends ViewGroup {

    /**
     * Read once per instance; every cell width is the view width divided by this value.
     */
    private final int columnCount = DialogSizer.getDialogSize();

    /**
     * Pixel gap cut from the top and the right side of each cell; cells in the last column keep
     * their full right edge.
     */
    private int itemSpacing;

    private ArrayList<MediaRecord> items;

    private int groupId;

    private ViewClickListener clickListener;

    private int baseIndex;

    private GridCallback imageBinder;

    /**
     * Set by setData and cleared at the end of onLayout, so new data is rebuilt even when the
     * bounds did not change.
     */
    private boolean needsLayout;

    public AdjunctItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemSpacing = context.getResources().getDimensionPixelOffset(R.dimen.photo_item_space);
    }

    /**
     * Each row is a square image plus a caption strip of PhotoListAdapter.textHeight. Example with
     * width 300, three columns, textHeight 40 and spacing s: rowHeight is 140, and child 5 is the
     * caption of item 2 in the last column, so it spans x 200..300 and y 100+s..140.
     */
    private void layoutWithCaptions(int width) {
        final int childCount = this.getChildCount();
        int itemWidth = width / columnCount;
        int halfMargin = itemSpacing;
        int rowHeight = itemWidth + PhotoListAdapter.textHeight;
        for (int i = 0; i < childCount; i++) {
            // children come in pairs: the image at an even index, its caption right after it
            int itemIndex = i / 2;
            if (i % 2 == 0) {
                View imageItem = getChildAt(i);
                //为最后一列的时候，设置右边的margin为0，其他正常显示
                int rightMargin = itemIndex % columnCount == columnCount - 1 ? 0 : itemSpacing;
                imageItem.layout(itemWidth * (itemIndex % columnCount), (itemIndex / columnCount) * rowHeight + halfMargin,
                    itemWidth * (itemIndex % columnCount + 1) - rightMargin, (itemIndex / columnCount) * rowHeight + itemWidth);
            } else {
                View textItem = getChildAt(i);
                //为最后一列的时候，设置右边的margin为0，其他正常显示
                int rightMargin = itemIndex % columnCount == columnCount - 1 ? 0 : itemSpacing;
                textItem.layout(itemWidth * (itemIndex % columnCount), (itemIndex / columnCount) * rowHeight + itemWidth + halfMargin,
                    itemWidth * (itemIndex % columnCount + 1) - rightMargin, (itemIndex / columnCount) * rowHeight + itemWidth + PhotoListAdapter.textHeight);
            }
        }
    }

    /**
     * Square cells only. With width 300 and three columns, child 4 sits in column 1, row 1, at x
     * 100..200-s and y 100+s..200, where s is itemSpacing; integer division leaves any leftover
     * pixels unused at the right.
     */
    private void layoutGrid(int width) {
        final int childCount = this.getChildCount();
        int colWidth = width / columnCount;
        int halfMargin = itemSpacing;

        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            //为最后一列的时候，设置右边的margin为0，其他正常显示
            int rightMargin = i % columnCount == columnCount - 1 ? 0 : itemSpacing;
            view.layout(colWidth * (i % columnCount), (i / columnCount) * colWidth + halfMargin,
                colWidth * (i % columnCount + 1) - rightMargin, (i / columnCount) * colWidth + colWidth);
        }

    }

    /**
     * Only stores the arguments and flags a rebuild; the views are created on the next layout
     * pass. The list is kept by reference.
     */
    public void setData(int groupId, int baseIndex, ArrayList<MediaRecord> items, ViewClickListener clickListener,
        GridCallback callback) {
        this.needsLayout = true;
        this.groupId = groupId;
        this.baseIndex = baseIndex;
        this.items = items;
        this.clickListener = clickListener;
        this.imageBinder = callback;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Unchanged bounds and no pending data keep the existing children as they are.
        if (!changed && !needsLayout) {
            return;
        }
        int width = r - l;
        // Children are rebuilt before positioning because the two layout methods index by child
        // count and order.
        populateViews(Math.abs(width));
        if (DialogSizer.isEnabled()) {
            layoutWithCaptions(Math.abs(width));
        } else {
            layoutGrid(Math.abs(width));
        }
        needsLayout = false;
    }

    private void populateViews(int width) {
        removeAllViews();
        // The square size is the column width, so images are requested at cell size; a null record
        // list leaves the view empty.
        imageBinder.setSquareSize(width / columnCount);
        if (items == null)
            return;
        final int count = items.size();
        View itemView = null;
        for (int i = 0; i < count; i++) {
            try {
                MediaRecord record = items.get(i);
                if (record instanceof VideoRecord) {
                    itemView = createGroupView((VideoRecord)record, imageBinder);
                } else if (record instanceof PhotoRecord) {
                    itemView = createPhotoView((PhotoRecord)record, imageBinder);
                }
                // The tag records the group, the position within the group and the position
                // counted from baseIndex, e.g. baseIndex 12 and i 3 give offset 15.
                if (itemView != null) {
                    PhotoListAdapter.SortEntry entry = new PhotoListAdapter.SortEntry();
                    entry.groupIndex = groupId;
                    entry.itemIndex = i;
                    entry.offset = baseIndex + i;
                    itemView.setTag(entry);
                    itemView.setOnClickListener(clickListener);
                    addView(itemView);
                }

                // The caption is added right after its item, which keeps the image-even,
                // caption-odd pairing that layoutWithCaptions indexes by.
                if (DialogSizer.isEnabled()) {
                    TextView textView = new TextView(this.getContext());
                    textView.setText(record.getName());
                    addView(textView);
                    textView.setGravity(Gravity.CENTER);
                    textView.setLines(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plain thumbnail: the binder gets the record's title and the view to fill.
     */
    private View createPhotoView(PhotoRecord record, GridCallback imageBinder) {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageBinder.loadImage(record.getTitle(), imageView);
        return imageView;
    }

    /**
     * Video records get a composite view with a play icon and a duration strip.
     */
    private View createGroupView(VideoRecord record, GridCallback callback) {
        MediaItemView view = new MediaItemView(getContext());
        view.bind(record, callback);
        return view;
    }
}
