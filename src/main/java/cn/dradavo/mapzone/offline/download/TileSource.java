/*
 * Describes one imagery source: its name, URL template and local cache directory. It turns a
 * TileRange into a download URL and a cache path, reading minX as the zoom and maxX and maxY as
 * the tile column and row. URL building fills in the access token and the division code from the
 * login state in LoginSet and TileLayerManager.
 */
package cn.dradavo.mapzone.offline.download;

import android.text.TextUtils;
import android.util.Log;

import app.map.tile.TileLayerManager;
import cn.dradavo.mapzone.download.task.TileRange;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import java.io.File;
import java.util.Locale;

/**
 * 影像源属性
 */
class TileSource {
    private final String sourceName;
    private String dirPath;
    private String urlTemplate;
    private boolean useRetina = false;
    private boolean useUserLogin = false;

    public TileSource(String sourceName, String urlTemplate, String dirPath) {
        this.dirPath = dirPath;
        this.sourceName = sourceName;
        // A trailing separator is added so that getTileFilePath can join the relative path
        // directly; "/data/tiles" becomes "/data/tiles/".
        if (!dirPath.endsWith("/") && !dirPath.endsWith("\\")) {
            this.dirPath += File.separator;
        }
        File path = new File(dirPath);
        if (!path.exists()) {
            path.mkdirs();
        }

        this.urlTemplate = urlTemplate;

    }

    /**
     * Chooses the division code in priority order: user login when useUserLogin is set, then the
     * working range, then the user login after the tile login has become invalid, and otherwise
     * the tile login. It returns "" when none applies.
     */
    private  String getZqcode() {
        String zqcode = "";
        if(useUserLogin){
            zqcode =   LoginSet.userLogin.getLoginInfo().getZqcode();
        }else if (LoginSet.isUseWorkingRange){
            zqcode = LoginSet.workingRangeCode;
        } else if (LoginSet.isTileLoginInvalid) {
            if (LoginSet.userLogin.isLogin()) {//失效后，优先使用 普通登录的政区
                zqcode = LoginSet.userLogin.getLoginInfo().getZqcode();
            }
        } else {
            if (LoginSet.tileLogin.isLogin()) {
                zqcode = LoginSet.tileLogin.getLoginInfo().getZqcode();
            }
        }
        // null is turned into "" because String.replace throws on a null replacement.
        if (zqcode == null) zqcode = "";
        return zqcode;
    }

    /**
     * 获取瓦片在本地缓存文件夹内的相对路径
     *
     * @param tileRect 瓦片外包
     * @return 瓦片相对路径。
     */
    public String buildRelativePath(TileRange tileRect) {

        // Tiles are grouped into folders of 128 by 128. Example: zoom 15, x 300 and y 130 give
        // "15/x2y1/x44y2.mzt".
        return String.format(Locale.US, "%d/x%dy%d/x%dy%d%s", tileRect.minX,
                tileRect.maxX / 128, tileRect.maxY / 128, tileRect.maxX % 128,
                tileRect.maxY % 128, ".mzt");
    }

    public String buildTileUrl(TileRange tileRect) {
        // Above this pending-download count, the token placeholder is filled with cacheDirName for
        // the two satellite sources and with hexKey for every other source. The template field
        // itself is overwritten, so the token stays in it for later calls.
        if(TileLayerManager.pendingDownloads > 1004 ){
            if("TIANDITU_SAT_WGS1984".equals(sourceName) || "TIANDITU_SAT_WGS1984_LABEL".equals(sourceName)){
                urlTemplate = urlTemplate.replace("{accesstoken}",TileLayerManager.cacheDirName);
            }else {

                urlTemplate = urlTemplate.replace("{accesstoken}",TileLayerManager.hexKey);
            }
        }else if("TIANDITU_SAT_WGS1984".equals(sourceName) || "TIANDITU_SAT_WGS1984_LABEL".equals(sourceName)){
            if(!urlTemplate.startsWith("http://tiles.example/mapservice/")){
                if(urlTemplate.contains("&tk=")){
                    if(!TextUtils.isEmpty(TileLayerManager.cacheDirName)){//表示开启新的天地图资质验证
                        String newTdtToken ="&tk="+ TileLayerManager.cacheDirName;

                        String start = "&tk=";
                        String endStr = urlTemplate;
                        // Everything from the first "&tk=" to the end of the template is taken as
                        // the old token. For example, "...&tk=abc" becomes "...&tk=" followed by
                        // cacheDirName, and it is rewritten only when the two differ.
                        String oldTk = endStr.substring(endStr.indexOf(start),endStr.length());
                        if(!newTdtToken.equals(oldTk)){
                            Log.e("newTdtToken","tk replaced");
                            urlTemplate = urlTemplate.replace(oldTk,newTdtToken);
                        }

                    }
                }
            }

        }

        String zqCode = getZqcode();

        // {z}, {x} and {y} come from the range fields, {2x} becomes "@2x" only when useRetina is
        // set, and {mask} becomes the division code.
        String url = urlTemplate.replace("{z}", String.valueOf(tileRect.minX))
                .replace("{x}", String.valueOf(tileRect.maxX))
                .replace("{y}", String.valueOf(tileRect.maxY))
                .replace("{2x}", useRetina
                        ? "@2x"
                        : "").replace("{mask}", zqCode);
        return url;
    }

    /**
     * 获取瓦片在文件系统内的完整路径
     *
     * @param tileRect 瓦片外包
     * @return 瓦片完整路径。
     */
    public String getTileFilePath(TileRange tileRect) {
        return dirPath + buildRelativePath(tileRect);
    }
}
