/*
 * Keeps one DatabaseImporter per layer name; put ignores a name already present, so the first
 * importer wins. stopAll runs importAllDatasets and then syncReplica on each entry, and clear
 * closes each before emptying the map.
 */
package com.tornelor;

import java.util.HashMap;
import java.util.Map;

public class LayerRegistry {

    private Map<String, DatabaseImporter> entries = new HashMap<>();

    public boolean contains(String layerName){
        return entries.containsKey(layerName);
    }

    public DatabaseImporter get(String layerName){
        if (contains(layerName)){
            return entries.get(layerName);
        }
        return null;
    }

    public void put(String layerName, DatabaseImporter databaseImporter){
        if (!contains(layerName)){
            entries.put(layerName, databaseImporter);
        }
    }

    public void stopAll() {
        for (String key : entries.keySet()) {
            entries.get(key).importAllDatasets();
            entries.get(key).syncReplica();
        }
    }

    public void clear() {
        for (String key : entries.keySet()) {
            entries.get(key).close();
        }
        entries.clear();
    }
}
