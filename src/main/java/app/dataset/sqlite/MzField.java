/*
 * Collects a field's properties into one native field-info object. Each setter writes straight
 * into that object, and getInfo hands the same object to MzFieldCollection.addField.
 */
package app.dataset.sqlite;

import com.lorvetec.api.spatialdatabase.mzFieldInfo;

import app.gis.layer.Field;

public class MzField extends Field {

    /**
     * Created together with the MzField, so every instance owns its own info from the start.
     */
    private mzFieldInfo info = new mzFieldInfo();

    public void setName(String name) {
        info.setFieldName(name);
    }

    public void setAlias(String alias) {
        info.setFieldAliasName(alias);
    }

    public void setType(int type) {
        info.setFieldType(type);
    }

    public void setLength(int length) {
        info.setFieldSize(length);
    }

    public void setPrecision(int precision) {
        info.setPrecision(precision);
    }

    /**
     * The nullable flag is stored through the native info's editable setting.
     */
    public void setNullable(boolean nullable) {
        info.setEditable(nullable);
    }

    public mzFieldInfo getInfo() {
        return info;
    }
}
