/*
 * Base for photo list fragments: opens the video player activity on a list of media records at a
 * start index, and checks whether a media file exists on disk. Subclasses supply removal by record
 * id and a hook for loaded entries.
 */
package main.com.mapzone_utils_camera.core.fragment;

import android.content.Intent;
import android.text.TextUtils;

import com.calvira.dradavo.base.BaseFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import main.com.mapzone_utils_camera.adapter.PhotoListAdapter;
import main.com.mapzone_utils_camera.model.MediaRecord;
import main.com.mapzone_utils_camera.video.activity.VideoPlayActivity;

/**
 * 相册列表抽象类
 */
public abstract class BasePhotoFragment extends BaseFragment {

    public void openVideoPlayer(ArrayList<MediaRecord> items, int selectedPosition) {
        Intent it = new Intent(getActivity(), VideoPlayActivity.class);

        it.putExtra("adjunct_list", items);
        it.putExtra("show_index", selectedPosition);

        startActivity(it);
    }

    public boolean fileExists(String path) {
        // Returns false for null or empty paths without touching the file system.
        return !TextUtils.isEmpty(path) && (new File(path)).exists();
    }

    public abstract void removeByIds(ArrayList<Integer> arrayList);

    public abstract void removeById(int id);

    public abstract void onPhotosLoaded(List<PhotoListAdapter.SortEntry> list);
}
