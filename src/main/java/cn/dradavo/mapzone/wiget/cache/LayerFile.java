/*
 * Pairs a layer file with a display name. The two-argument constructor sets the name to the last
 * '/'-separated segment of the parent folder path, and setName can replace it later.
 */
package cn.dradavo.mapzone.wiget.cache;

import app.geo.projection.SpatialReference;

import java.io.File;

public class LayerFile {

    private String name;

    private File file;

    public LayerFile() {
    }

    private void parseDirName(File file) {
        String path = this.file.getParent();
        this.name = path.substring(path.lastIndexOf("/") + 1);
    }

    public String getName() {
        return name;
    }

    public LayerFile(File file, SpatialReference srid) {
        this.file = file;
        parseDirName(file);
    }

    public void setName(String name) {
        this.name = name;
    }

    public File getFile() {
        return file;
    }


}
