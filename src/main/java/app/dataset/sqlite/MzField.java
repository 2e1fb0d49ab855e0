package app.dataset.sqlite;

import com.lorvetec.api.spatialdatabase.mzFieldInfo;

import app.gis.layer.Field2;

/**
 * Field definition that writes every setter straight into a native field info.
 */
public class MzField extends Field2 {

    private mzFieldInfo info = new mzFieldInfo();

    public void setName(String name) {
        info.a(name);
    }

    public void setAlias(String alias) {
        info.b(alias);
    }

    public void setType(int type) {
        info.c(type);
    }

    public void setLength(int length) {
        info.a(length);
    }

    public void setPrecision(int precision) {
        info.b(precision);
    }

    public void setNullable(boolean nullable) {
        info.a(nullable);
    }

    public mzFieldInfo getInfo() {
        return info;
    }
}
