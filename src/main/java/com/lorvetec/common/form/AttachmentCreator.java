/*
 * Builds attachment records for a form and passes finished ones to the record store's adjunct
 * model. createFile sets up the metadata: a random file name with a media-type extension, its
 * absolute path under baseDir, the current time, a location, a title and extras, all linked to the
 * parent item. processBytes then hands the record and its parent item to the store's model through
 * checkItem. Subclasses change the location, extras, title, name or path by overriding the
 * protected hooks. Launching, map-store binding, processing and reset are passed to HandlerUtils
 * with this handler as the argument.
 */
package com.lorvetec.common.form;

import android.app.Activity;
import android.content.Context;

import com.calvira.dradavo.base.model.AdjunctFile;
import com.calvira.dradavo.base.model.AdjunctFileInfo;
import com.calvira.dradavo.base.model.AdjunctGroup;
import com.calvira.dradavo.base.model.AdjunctHandler;
import com.calvira.dradavo.base.model.AdjunctModel;
import com.calvira.dradavo.base.model.GeoPoint;
import com.calvira.dradavo.base.model.HandlerUtils;
import com.calvira.dradavo.base.model.MediaType;
import com.calvira.dradavo.base.store.MapRecordStore;
import com.calvira.dradavo.base.store.RecordStore;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

public class AttachmentCreator implements AdjunctHandler {

    /**
     * Directory under which resolvePath places every generated file name; it is set only by the
     * constructor.
     */
    protected String baseDir;

    private AdjunctGroup handler;

    private RecordStore session;

    public AttachmentCreator(String baseDir) {

        this.baseDir = baseDir;
    }

    @Override
    public void setStore(RecordStore store) {
        this.session = store;
    }

    @Override
    public RecordStore getStore() {
        return session;
    }


    protected HashMap<String, String> createExtraParams() {
        return new HashMap<>();
    }

    protected GeoPoint createParams() {
        return new GeoPoint();
    }

    @Override
    public AdjunctFileInfo createFile(RecordStore session, AdjunctGroup.AdjunctItem parent, MediaType type) {
        // Example: an AUDIO type gives a random UUID followed by .wav, which is then resolved to
        // an absolute path inside baseDir.
        String path = createFileName(type);
        String realPath = resolvePath(path);


        GeoPoint point = createParams();


        String title = getDefaultTitle();
        // The creation time comes from the system clock at the moment createFile runs.
        AdjunctFileInfo adjunctFile = new AdjunctFile(type, path, realPath, System.currentTimeMillis(), point, title);
        adjunctFile.setExtras(createExtraParams());
        adjunctFile.setClassifyItem(parent);

        return adjunctFile;
    }

    protected String createFileName(MediaType type) {
        return UUID.randomUUID().toString() + extensionOf(type);
    }

    protected String resolvePath(String path) {
        // File(parent, child) joins the two parts, and getAbsolutePath resolves a relative baseDir
        // against the process working directory.
        File target = new File(baseDir, path);
        return target.getAbsolutePath();
    }

    public String extensionOf(MediaType type) {
        // Types not listed here fall through to .jpg. OTHER gets no extension, so its file name is
        // the bare UUID.
        switch (type) {

            case VIDEO:
                return ".mp4";

            case AUDIO:
                return ".wav";

            case OTHER:
                return "";

        }

        return ".jpg";
    }

    @Override
    public AdjunctGroup getGroup() {
        return handler;
    }

    @Override
    public void setGroup(AdjunctGroup group) {
        this.handler = group;
    }

    @Override
    public boolean processBytes(Context s, byte[] data, AdjunctGroup attach, AdjunctFileInfo info, RecordStore store) {
        // Without a store, nothing is recorded. With a store, the file is given to the model under
        // its parent item. The result is false in both cases.
        if (store != null) {
            AdjunctModel model = store.getAdjunctModel();
            AdjunctGroup.AdjunctItem parent = info.getClassifyItem();
            model.checkItem(store, parent, info);

        }
        return false;
    }

    @Override
    public void launch(Activity activity,boolean lite) {
        HandlerUtils.launch(this, activity,lite);
    }

    @Override
    public void setMapStore(MapRecordStore mapStore) {
        HandlerUtils.bindStore(this, mapStore);
    }

    @Override
    public boolean process(Context context, RecordStore store, AdjunctGroup parent, AdjunctFileInfo info) {
        return HandlerUtils.validate(this, context, store, parent, info);
    }

    /**
     * Returns false. process does not call this method directly but hands this handler to
     * HandlerUtils.validate.
     */
    @Override
    public boolean validate(RecordStore store, AdjunctGroup parent, AdjunctFileInfo info) {
        return false;
    }

    @Override
    public void reset() {
        HandlerUtils.reset(this);
    }

    protected String getDefaultTitle() {
        return "";
    }
}
