/*
 * Contract for a spatial data store that holds layers. It is opened and closed by path, and it
 * lists or looks up its layers, imports or creates one, and reports its size and its data
 * provider.
 */
package app.gis.layer;

import android.content.Context;

import com.draderio.mapzone.data.provider.DataProvider;

public interface DataSource {

    /**
     * 取得数据源路径
     */
    public String getPath();

    public boolean open(String path);

    public boolean close();

    /**
     * 取得图层数量
     */
    public int getLayerCount();

    public Layer getLayerAt(int index);

    public Layer getLayerByName(String name);

    public boolean importLayer(Context context, String layerName);

    //获取数据大小
    public long getSize();

    public Layer createLayer(FieldCollection fields, String name,
                             String baseFilter,
                             int geometryType, int srid,
                             int dimension, int options);

    public DataProvider getProvider();
}
