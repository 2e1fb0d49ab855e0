/*
 * Holds one offline download task: tile grid, area geometry, zoom levels, labels and a numeric
 * status. It also keeps progress counts restored from a per-task cache database. Construction ends
 * with loadCache, which reads that database's total and finished counts into progress and
 * progressCounter. It resets them when the file is missing, empty or unreadable. The status
 * predicates test fixed integer codes, and getTiles derives one TileRange per level from the
 * geometry's bounding box.
 */
package cn.dradavo.mapzone.download.task;

import cn.dradavo.mapzone.offline.download.TaskDatabase;

import com.calvira.dradavo.util.MapSettings;

import app.dataset.geometry.Envelope;
import app.dataset.geometry.SpatialGeometry;
import app.map.tile.TileMatrix;
import app.map.tile.TileRange;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTask {

    private long sequence;

    long taskId;

    private boolean selected = false;

    /**
     * Ends up holding the cache's total item count, or 0 after a reset, because loadCache
     * overwrites the constructor value.
     */
    long progress = -1;

    int status;

    int[] levels;
    String title;
    String taskName;

    String dataUrl;
    String label;
    String description;

    TileMatrix tileGrid;
    SpatialGeometry geometry;
    long createTime;

    /**
     * Finished-item count read from the cache; a new AtomicInteger replaces it on every load or
     * reset.
     */
    private AtomicInteger progressCounter;

    public DownloadTask(String name, String dataUrl, String label, String description,
            int[] levels, TileMatrix tileGrid,
            SpatialGeometry geometry) {

        // A new task uses id -1, progress -1 and status 6. loadCache then looks for
        // TaskTilesInfo_-1.zdb, and if that file does not exist the status becomes 7 and progress
        // 0.
        this(-1, name, dataUrl, label, description, levels, tileGrid, geometry,
                System.currentTimeMillis(), -1, 6);


    }

    public DownloadTask(long taskId, String taskName, String dataUrl, String label,
            String description,
            int[] levels, TileMatrix tileGrid,
            SpatialGeometry geometry, long createTime, long progress,
            int status) {
        this.taskId = taskId;
        this.status = status;
        this.title = "";

        this.taskName = taskName;
        this.dataUrl = dataUrl;
        this.label = label;
        this.description = description;
        this.levels = levels;
        this.tileGrid = tileGrid;
        this.geometry = geometry;
        this.createTime = createTime;
        this.progress = progress;
        this.progressCounter = new AtomicInteger(0);
        // Runs last so it can overwrite progress, progressCounter and, on reset, the status passed
        // in.
        this.loadCache();
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    private void loadCache() {

        // getCacheDir ends with a slash, so plain concatenation gives a full file path.
        String cachePath = this.getCacheDir() + this.getCacheFileName();
        if (!hasCacheFile(cachePath)) {
            this.resetCache();
        } else {
            try {
                TaskDatabase data = new TaskDatabase(cachePath);
                //正常一个图层所有的下载项目
                this.progress = data.countAll();
                // A cache with zero items is treated like a missing one and reset.
                if (progress == 0) {
                    data.closeIfUnused();
                    this.resetCache();
                } else {
                    int val = (int) data.countFinished();//已经完成的项目
                    this.progressCounter = new AtomicInteger(val);
                    data.closeIfUnused();
                }

            } catch (Exception e) {
                // Any failure while opening or counting falls back to a reset instead of
                // propagating.
                e.printStackTrace();
                this.resetCache();
            }
        }
    }

    /**
     * Sets zero items, zero finished and status 7, a code accepted by both isPending and
     * isWaiting.
     */
    private void resetCache() {
        this.progress = 0;
        this.progressCounter = new AtomicInteger(0);
        this.status = 7;
    }

    private boolean hasCacheFile(String cachePath) {
        File file = new File(cachePath);
        return file.exists();
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isDone() {
        return status == 9;
    }

    /**
     * Codes 5, 6 and 7 collapse to 7, and every other code, including 1, 8 and 9, becomes 2.
     */
    public void refreshStatus() {
        if (this.isPending()) {
            this.status = 7;
        } else {
            this.status = 2;
        }
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * Recomputed on every call from the current geometry, levels and grid.
     */
    public List<TileRange> getTiles() {
        return DownloadTask.buildTiles(this.geometry, this.levels, this.tileGrid);
    }

    public AtomicInteger getProgressCounter() {
        return this.progressCounter;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Tasks compare equal when their taskId matches, whatever their other fields hold.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DownloadTask) {
            return this.taskId == ((DownloadTask) obj).taskId;
        }
        return false;
    }

    public SpatialGeometry getGeometry() {
        return this.geometry;
    }

    public String getTitle() {
        return title;
    }

    public long getTaskId() {
        return taskId;
    }

    //任务001
    public int parseTaskIndex() {
        // Takes the text after the first 任务 up to the next ')' and parses it. For example,
        // 下载(任务001) gives 001 and then 1. Non-numeric text there, or no 任务 at all, returns 0.
        if (taskName.contains("任务")) {
            String remain = taskName.split("任务", -1)[1];
            remain = remain.split("\\)", -1)[0];
            try {
                return Integer.parseInt(remain);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    public String getLevelsText() {
        // Joins levels with commas, so {3, 5, 7} gives 3,5,7, and an empty array gives an empty
        // string.
        StringBuilder levelsBuilder = new StringBuilder();
        boolean isFirst = true;
        for (int level : this.levels) {
            if (isFirst) {
                isFirst = false;
            } else {
                levelsBuilder.append(",");
            }
            levelsBuilder.append(Integer.toString(level));
        }
        return levelsBuilder.toString();

    }

    public int getTileCode() {
        // Offsets the id by 100023 and narrows it to int, so id 7 gives 100030 and the default id
        // -1 gives 100022.
        return (int) (this.taskId + 100023);
    }

    public TileMatrix getTileGrid() {
        return tileGrid;
    }

    public String getLabel() {
        return label;
    }

    public long getSequence() {
        return sequence;
    }

    public int getStatus() {
        return status;
    }

    public String formatCreateTime() {
        // Uses the device's default time zone and locale, to minute precision.
        SimpleDateFormat sdf =
                new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String startTimeStr = sdf.format(new Date(this.createTime));

        return startTimeStr;
    }

    public String getTaskName() {
        return taskName;
    }

    public long getProgress() {
        return progress;
    }

    public String getDataUrl() {
        return dataUrl;
    }

    public String getCacheDir() {
        return MapSettings.getInstanceNoContext().getBaseDir() + "/离线地图/";
    }

    public String getCacheFileName() {
        return "TaskTilesInfo_" + this.taskId + ".zdb";
    }

    /**
     * Code 5 counts as both pending and running, and code 7 as both pending and waiting, so these
     * predicates overlap.
     */
    public boolean isPending() {
        return this.status == 6 || this.status == 5 || this.status == 7;
    }

    public boolean isPaused() {
        return this.status == 3;
    }

    public boolean isRunning() {
        return this.status == 1 || this.status == 5;
    }

    public boolean isCancelled() {
        return this.status == 8;
    }

    public boolean isWaiting() {
        return this.status == 2 || this.status == 7;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public byte[] getGeometryBytes() {
        if (this.geometry != null) {
            return this.geometry.toBytes();
        } else {
            return null;
        }
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Only the envelope is used, so each level's range spans the whole bounding box. Ranges come
     * back in the order of levels, and a null geometry throws NullPointerException.
     */
    public static List<TileRange> buildTiles(SpatialGeometry geometry,
            int[] levels,
            TileMatrix tileGrid) {
        List<TileRange> tiles = new ArrayList<>();

        Envelope envelope = geometry.getEnvelope();
        double minx = envelope.getXMin();
        double maxx = envelope.getXMax();
        double miny = envelope.getYMin();
        double maxy = envelope.getYMax();

        for (int level : levels) {
            TileRange tileRange = tileGrid.getTileRange(level, minx, maxx, miny, maxy);
            tiles.add(tileRange);
        }
        return tiles;
    }
}
