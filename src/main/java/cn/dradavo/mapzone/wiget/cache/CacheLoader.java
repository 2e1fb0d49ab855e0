/*
 * Finds offline map data on local storage in three forms and wraps each item found as a LayerFile
 * with a spatial reference. The three forms are tile folders holding a TileMetaData.txt, .zti
 * database files and .edom files. loadAll and loadFromDirectory return one flat list for the
 * configured roots. loadGroups returns CacheGroups, one per data kind in each subdirectory of the
 * video root. The spatial reference comes from the metadata file's SRID line, from the tblayerinfo
 * table of a .zti database, or is fixed at code 4326 for .edom files. The shared database helper
 * is opened and closed for each .zti file in turn.
 */
package cn.dradavo.mapzone.wiget.cache;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import app.geo.projection.SpatialReference;

import cn.dradavo.mapzone.helper2.FileUtils;

import com.calvira.dradavo.database.DatabaseFile;
import com.calvira.dradavo.util.MapSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class CacheLoader {

    /**
     * Written as a side effect of the directory filter in buildGroups and read right after that
     * filter returns, so the two steps must stay in that order within one call.
     */
    private File[] tileMetaFiles;

    /**
     * One shared helper instance, reopened for each .zti file. readSridFromDb uses it for one file
     * at a time.
     */
    private DatabaseFile dbHelper = DatabaseFile.getInstance();

    /**
     * Scans only the direct children of path, matching the .zti suffix without regard to case. A
     * file whose spatial reference cannot be read from its database is left out of the result.
     */
    private ArrayList<LayerFile> loadZtiFiles(String path, SpatialReference srid) {
        ArrayList<LayerFile> files = new ArrayList<LayerFile>();
        File tempDir = new File(path);

        File[] ztiFiles = tempDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                return (file.getName().toLowerCase()
                        .endsWith(".zti".toLowerCase()));
            }

        });

        for (File file1 : ztiFiles) {
            SpatialReference cur_srid = readSridFromDb(file1);
            if (cur_srid == null)
                continue;

            LayerFile lf = new LayerFile(file1, cur_srid);
            // The name is the file name without its last extension: "area.v2.zti" gives "area.v2".
            // The suffix filter guarantees that a dot is present.
            lf.setName(file1.getName().substring(0, file1.getName().lastIndexOf(".")));

            files.add(lf);
        }

        return files;
    }

    /**
     * Results are joined in a fixed root order: video root, temp dir, root path, offline root.
     * Each root is scanned on its own, and an empty or missing root adds nothing.
     */
    public ArrayList<LayerFile> loadAll(SpatialReference srid, Context context) {
        if (srid == null) {
            throw new IllegalAccessError("coordinateSystem is error");
        }

        MapSettings mzSetting = MapSettings.getInstanceNoContext();

        ArrayList<LayerFile> files = new ArrayList<LayerFile>();

        files.addAll(loadFromDirectory(srid, context, mzSetting.getVideoRoot()));
        files.addAll(loadFromDirectory(srid, context, mzSetting.getTempDir()));
        files.addAll(loadFromDirectory(srid, context, mzSetting.getRootPath()));
        files.addAll(loadFromDirectory(srid, context, mzSetting.getOfflineRoot()));
        return files;
    }

    /**
     * An empty or nonexistent path gives an empty list. Otherwise the list holds tile layers
     * first, then .zti layers, then .edom layers.
     */
    public ArrayList<LayerFile> loadFromDirectory(
            SpatialReference srid,
            Context context,
            String path
    ) {
        if (srid == null) {
            throw new IllegalAccessError("coordinateSystem is error");
        }

        ArrayList<LayerFile> layers = new ArrayList<LayerFile>();

        if (TextUtils.isEmpty(path))
            return layers;

        if (!new File(path).exists()) {
            return layers;
        }

        // 加载Tiles
        layers.addAll(loadTileMetaFiles(path, srid));

        // 离线建图
        layers.addAll(loadZtiFiles(path, srid));

        layers.addAll(loadEdomFiles(path, srid));

        return layers;
    }

    /**
     * Reads lines until the first one that starts with "SRID" and parses the integer after the
     * first colon. For example, "SRID: 4326" splits into "SRID" and " 4326", which is trimmed and
     * parsed to 4326. The result is null when no such line exists or an IOException occurs. A
     * value that is not a number throws NumberFormatException out of this method. The LayerFile is
     * named after the folder holding the metadata file.
     */
    private LayerFile readSrid(File tileMetaFile, SpatialReference srid) {
        BufferedReader in = null;
        LayerFile lf = null;
        try {
            in = new BufferedReader(new FileReader(tileMetaFile));
            String tmpStr = in.readLine();
            while (tmpStr != null) {

                if (tmpStr.startsWith("SRID")) {
                    String[] strs = tmpStr.split(":");
                    int srid1 = Integer.parseInt(strs[1].trim());
                    SpatialReference coord = SpatialReference.fromCode(srid1);
                    lf = new LayerFile(tileMetaFile, coord);
                    break;
                }
                tmpStr = in.readLine();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {

            }
        }
        return lf;
    }

    /**
     * Looks one directory level below path and takes every file named TileMetaData.txt, with case
     * ignored. Each resulting layer is named after its subfolder. Metadata files without an SRID
     * line are skipped.
     */
    private ArrayList<LayerFile> loadTileMetaFiles(String path, SpatialReference srid) {
        ArrayList<LayerFile> files = new ArrayList<LayerFile>();

        ArrayList<File> localDirs = FileUtils.listSubDirectories(path);

        for (File dir : localDirs) {
            if (dir.isDirectory() == false) {
                continue;
            }
            for (File file1 : dir.listFiles()) {
                if (file1.getName().toLowerCase()
                        .equals("TileMetaData.txt".toLowerCase())) {
                    LayerFile lf = readSrid(file1, srid);
                    if (null == lf)
                        continue;
                    files.add(lf);
                }
            }
        }

        return files;
    }

    /**
     * Keeps the l_srid of the last row in tblayerinfo. If the table is empty or the query fails,
     * str_srid stays empty and null is returned, so the .zti file is skipped.
     */
    private SpatialReference readSridFromDb(File file) {
        String str_srid = "";

        dbHelper.open(file);
        try {
            Cursor cursor2 = this.dbHelper.query("tblayerinfo", null, "1=1", null);
            if (cursor2 != null && cursor2.getCount() > 0) {
                cursor2.moveToFirst();
                while (cursor2.isAfterLast() == false) {
                    str_srid = cursor2.getString(cursor2.getColumnIndex("l_srid"));
                    cursor2.moveToNext();
                }
            }
            cursor2.close();
            this.dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(str_srid))
            return null;
        // A stored value that is not a number throws NumberFormatException here, outside the try
        // block.
        return SpatialReference.fromCode(Integer.parseInt(str_srid));
    }

    /**
     * File contents are never read. Every .edom file gets spatial reference code 4326, and its
     * name is the file name without its last extension.
     */
    private ArrayList<LayerFile> loadEdomFiles(String path, SpatialReference srid) {
        ArrayList<LayerFile> files = new ArrayList<LayerFile>();
        File tempDir = new File(path);

        File[] edomFiles = tempDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return (file.getName().toLowerCase()
                        .endsWith(".edom".toLowerCase()));
            }
        });

        for (File file1 : edomFiles) {
            LayerFile lf = new LayerFile(file1, SpatialReference.fromCode(4326));
            lf.setName(file1.getName().substring(0, file1.getName().lastIndexOf(".")));

            files.add(lf);
        }

        return files;
    }


    /**
     * Only the immediate subdirectories of the video root become groups. Any exception raised
     * while listing or building gives an empty list instead.
     */
    public ArrayList<CacheGroup> loadGroups(SpatialReference srid, Context context) {
        if (srid == null) {
            throw new IllegalAccessError("coordinateSystem is error");
        }

        try {
            MapSettings mzSetting = MapSettings.getInstanceNoContext();
            ArrayList<File> subDirs = FileUtils.listSubDirectories(mzSetting.getVideoRoot());
            return buildGroups(srid, subDirs);
        } catch (Exception e) {
            return new ArrayList<CacheGroup>();
        }
    }

    /**
     * One directory can produce up to three groups, one each for .zti, .edom and tile data. All of
     * them share the directory and its name. For example, a folder holding a.zti and b.edom yields
     * two groups with the same name.
     */
    private ArrayList<CacheGroup> buildGroups(SpatialReference srid, ArrayList<File> dirs) {
        ArrayList<CacheGroup> groups = new ArrayList<CacheGroup>();

        for (final File dir : dirs) {
            // zti
            File[] ztiFiles = dir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File file) {
                    return (file.getName().toLowerCase().endsWith(".zti"));
                }

            });
            if (ztiFiles.length != 0) {
                CacheGroup group = new CacheGroup(dir, srid);
                // The group is added even when every .zti file in it is skipped for lacking a
                // spatial reference, which leaves its entry list empty.
                group.setEntries(loadZtiFiles(group.getDir().getPath(), srid));
                groups.add(group);
            }

            // edom
            File[] edomFiles = dir.listFiles(new FileFilter() {

                @Override
                public boolean accept(File file) {
                    return (file.getName().toLowerCase().endsWith(".edom"));
                }

            });
            if (edomFiles.length != 0) {
                CacheGroup group = new CacheGroup(dir, srid);
                group.setEntries(loadEdomFiles(group.getDir().getPath(), srid));
                groups.add(group);
            }

            // tileMeta
            File[] tileMetaDir = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        // Side effect inside the filter: tileMetaFiles keeps the match list of the
                        // last subfolder that passed the filter.
                        File[] metas = file.listFiles(new FileFilter() {

                            @Override
                            public boolean accept(File child) {
                                return (child.getName().toLowerCase()
                                        .equals("TileMetaData.txt".toLowerCase()));
                            }

                        });

                        if (metas != null && metas.length != 0) {
                            tileMetaFiles = metas;
                            return true;
                        } else
                            return false;
                    } else {
                        return false;
                    }

                }

            });
            if (tileMetaDir.length != 0) {
                LayerFile lf = null;

                // Relies on the tileMetaFiles value left behind by the filter above, taken from
                // the last subfolder that has a metadata file.
                if (tileMetaFiles.length != 0) {
                    lf = readSrid(tileMetaFiles[0], srid);
                }

                if (lf != null) {
                    CacheGroup group = new CacheGroup(dir, srid);
                    // Entries are rebuilt from every subfolder that has a metadata file, while the
                    // check above used only one such file.
                    group.setEntries(loadTileMetaFiles(group.getDir().getPath(), srid));
                    groups.add(group);
                }
            }

        }

        return groups;
    }

}
