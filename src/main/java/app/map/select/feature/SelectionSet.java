/*
 * Keeps an ordered list of FeatureSelection objects together with an anchor viewport. Features are
 * appended without any duplicate check, looked up by position or by case-insensitive id, and
 * removed by id.
 */
package app.map.select.feature;

import java.util.ArrayList;
import java.util.List;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapViewport;

public class SelectionSet {
    private MapViewport anchor;
    private List<FeatureSelection> features = new ArrayList<>();

    public void addFeature(FeatureSelection featureSelection) {
        features.add(featureSelection);
    }

    public MapViewport getAnchor() {
        return anchor;
    }

    public int getCount() {
        return features.size();
    }

    public void setAnchor(MapViewport anchor) {
        this.anchor = anchor;
    }

    /**
     * @param i
     * @return
     */
    public FeatureSelection getFeature(int i) {
        // Positions at or beyond the count return null instead of throwing.
        if (i < features.size()) {
            return features.get(i);
        }
        return null;
    }

    /**
     * @param oid
     * @return
     */
    public FeatureSelection findFeature(String oid) {
        for (FeatureSelection f : features) {
            // Matching ignores case and the first match wins, so ids that differ only in case
            // count as the same.
            if (f.getId().equalsIgnoreCase(oid)) {
                return f;
            }
        }
        return null;
    }

    public void clear() {
        features.clear();
    }

    /**
     * 移除指定id的要素
     */
    public boolean remove(String oid) {
        FeatureSelection f = findFeature(oid);
        // Removes only the first match found by findFeature, and returns false when no id matches.
        return f != null && features.remove(f);
    }

}
