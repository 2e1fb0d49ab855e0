/*
 * Holds a native field-info list that is either created empty and filled through addField with
 * MzField objects, or wraps a list read from a dataset. getInfos exposes that list to callers.
 */
package app.dataset.sqlite;

import com.lorvetec.api.spatialdatabase.mzFieldInfo;
import com.lorvetec.api.spatialdatabase.mzFieldInfos;

import app.gis.layer.Field;
import app.gis.layer.FieldCollection;

public class MzFieldCollection extends FieldCollection {

    private mzFieldInfos infos;

    public MzFieldCollection() {
        this.infos = new mzFieldInfos();
    }

    public void addField(Field field) {
        // Only MzField instances are accepted; any other Field throws ClassCastException.
        mzFieldInfo inf = ((MzField) field).getInfo();

        infos.addFieldInfo(inf);
    }

    /**
     * Keeps the given list itself rather than a copy.
     */
    public MzFieldCollection(mzFieldInfos infos) {
        this.infos = infos;
    }

    public mzFieldInfos getInfos() {
        return infos;
    }
}
