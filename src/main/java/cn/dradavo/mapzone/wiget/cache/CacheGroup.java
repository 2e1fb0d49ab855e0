/*
 * Holds one directory of cached map layers: the folder, a name taken from the folder's own name,
 * and its LayerFile entries. The entries start as an empty list and setEntries replaces the whole
 * list.
 */
package cn.dradavo.mapzone.wiget.cache;

import app.geo.projection.SpatialReference;

import java.io.File;
import java.util.ArrayList;

public class CacheGroup {

    private File dir;

    private String name;

    private ArrayList<LayerFile> entries;

    public CacheGroup(File dir, SpatialReference srid) {
        this.dir = dir;
        this.name = this.dir.getName();

        this.entries = new ArrayList<LayerFile>();
    }

    public void setEntries(ArrayList<LayerFile> entries) {
        this.entries = entries;
    }

    public String getName() {
        return name;
    }

    public ArrayList<LayerFile> getEntries() {
        return entries;
    }

    public File getDir() {
        return dir;
    }

}
