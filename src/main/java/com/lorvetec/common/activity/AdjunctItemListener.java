/*
 * Handles taps on attachment items for ShowAdjunctListActivity. A preview opens
 * ShowAdjunctActivity with the tapped list and position. A long press sends that one attachment to
 * the record's AdjunctModel for verification, and the verification callback may lead to a delete
 * confirmation.
 */
package com.lorvetec.common.activity;

import android.app.Activity;

import app.camera.config.AdjunctEntry;
import com.lorvetec.camera.activity.ShowAdjunctActivity;
import com.lorvetec.common.adapter.AdjunctGridAdapter;
import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.base.model.AdjunctModel;
import com.calvira.dradavo.base.store.RecordStore;

import java.util.ArrayList;
import java.util.List;

class AdjunctItemListener implements AdjunctGridAdapter.AdjunctActionListener {
    final ShowAdjunctListActivity owner;

    AdjunctItemListener(ShowAdjunctListActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onAddClick() {
    }

    @Override
    public void onPreview(List<AdjunctFileInfo> entities, int position) {
        Activity activity = owner;
        RecordStore record = owner.selectionModel.getModel();
        AdjunctModel adjunctModel = record.getAdjunctModel();

        // The entry carries the whole list and the tapped index, so the viewer can start at that
        // item; the activity's readonly flag and the current record go with it.
        AdjunctEntry entry = new AdjunctEntry(entities, position, adjunctModel);
        entry.setEnabled(owner.readonly);
        entry.setSelected(record);
        ShowAdjunctActivity.start(activity, entry);
    }

    @Override
    public void onItemLongClick(AdjunctFileInfo entity) {
        RecordStore record = owner.selectionModel.getModel();
        AdjunctModel adjunctModel = record.getAdjunctModel();
        // The single attachment is wrapped in a one-item list so the same verifyFiles call, and
        // later confirmDelete, can handle it.
        List<AdjunctFileInfo> items = new ArrayList<>();
        items.add(entity);
        adjunctModel.verifyFiles(owner, record, items,
                new SingleDeleteCallback(this, items));
    }
}
