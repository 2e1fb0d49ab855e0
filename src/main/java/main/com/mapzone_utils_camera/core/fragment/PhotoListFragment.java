/*
 * Shows the loaded media as a grouped vertical list and opens the player when a row is tapped. On
 * each resume, loadPhotos asks the hosting MPhotoGridActivity to load records, renumbers their
 * ids, and hands the groups built by PhotoLoader to the adapter. A click finds the record by the
 * row's offset into items and stores that index in selectedIndex. If the file is on disk the
 * player opens right away; otherwise it is downloaded first and the player opens from
 * refreshListener.
 */
package main.com.mapzone_utils_camera.core.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.listener.ViewClickListener;

import java.util.ArrayList;
import java.util.List;

import main.com.mapzone_utils_camera.adapter.PhotoListAdapter;
import main.com.mapzone_utils_camera.model.MediaRecord;
import main.com.mapzone_utils_camera.download.AttachmentDownloader;
import main.com.mapzone_utils_camera.image.GridCallback;
import main.com.mapzone_utils_camera.photo.activity.MPhotoGridActivity;
import main.com.mapzone_utils_camera.photo.activity.PhotoLoader;

public class PhotoListFragment extends BasePhotoFragment {
    private PhotoListAdapter adapter;
    private GridCallback callback;
    private RecyclerView recyclerView;
    /**
     * Replaced wholesale on every load and null until the first load finishes, so clicks depend on
     * it being set.
     */
    public ArrayList<MediaRecord> items;
    /**
     * Opens the player at the index of the clicked row once its download completes.
     */
    private AttachmentDownloader.CameraAttachmentCallback refreshListener = new AttachmentDownloader.CameraAttachmentCallback() {
        @Override
        public void onSuccess(MediaRecord media) {
            openVideoPlayer(items, selectedIndex);
        }
    };
    /**
     * Written by each click before any download starts and read when a download completes, so a
     * second tap before completion changes which index the player opens at.
     */
    private int selectedIndex;
    private ViewClickListener itemClickListener = new ViewClickListener() {
        @Override
        public void onClick_try(View view) {
            Context context = view.getContext();
            // Row tags hold a SortEntry whose offset is the record's index in items.
            PhotoListAdapter.SortEntry item = (PhotoListAdapter.SortEntry) view.getTag();
            selectedIndex = item.offset;
            // The offset must be a valid index into the current items; a row left over from an
            // earlier load could point past its end.
            MediaRecord adjunct = items.get(selectedIndex);
            if (fileExists(adjunct.getTitle())) {
                openVideoPlayer(items, selectedIndex);
            } else {
                AttachmentDownloader.downloadCameraAttachment(context, adjunct, refreshListener);
            }
        }
    };


    private boolean showAll = false;

    private void initView(View root) {
        // The host activity must be MPhotoGridActivity, or this cast throws.
        callback = ((MPhotoGridActivity) getActivity()).getPhotoLoader();
        recyclerView = root.findViewById(R.id.photo_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts empty; groups arrive when loadPhotos finishes.
        adapter = new PhotoListAdapter(getContext(), null, callback);
        adapter.setAdjunctSource(itemClickListener);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDestroyTry() {
        // Relies on initView having set callback, so this assumes the view was created.
        callback.destroy();
        System.gc();
    }

    @Override
    public void onResumeTry() throws Exception {
        super.onResumeTry();
        loadPhotos();
    }

    public void loadPhotos() {
        // This local callback shadows the GridCallback field and only receives the loaded records.
        PhotoLoader.LoadCallback callback = new PhotoLoader.LoadCallback() {
            @Override
            public void onLoaded(ArrayList<MediaRecord> photos) {
                items = photos;
                int count = 0;
                // Ids are renumbered in load order on each load.
                for (MediaRecord record : photos) {
                    record.setRecordId(count++);
                }
                // showAll is read at load time, so setShowAll takes effect on the next load.
                adapter.setGroups(PhotoLoader.groupPhotos(photos, showAll));
            }
        };
        ((MPhotoGridActivity) getActivity()).handlePhotoClick(callback);
    }

    @Override
    public void onPhotosLoaded(List<PhotoListAdapter.SortEntry> parcels) {
        adapter.groupByPosition(parcels);
    }


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_layout_group_show_photo, container, false);
        initView(root);
        return root;
    }

    @Override
    public void removeById(int id) {
        // Removal changes only the adapter's groups; items here stays as loaded.
        adapter.removeById(id);
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    @Override
    public void removeByIds(ArrayList<Integer> ids) {

    }
}
