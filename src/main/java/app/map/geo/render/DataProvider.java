/*
 * Abstract supplier of a FeatureSelection, returned by each subclass's getSource.
 */
package app.map.geo.render;

import app.map.select.feature.FeatureSelection;

public abstract class DataProvider {

    /**
     * @return 获取外部给我的数据源
     */
    public abstract FeatureSelection getSource();
}
