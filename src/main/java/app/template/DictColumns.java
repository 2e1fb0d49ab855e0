/*
 * Eight dictionary column names; importer SQL picks them by array index, so reordering changes the
 * generated statements.
 */
package app.template;

public interface DictColumns {
    String[] COLUMN_NAMES = new String[]{
            "OBJECTID",
            "L_PARENTID",
            "L_LEVEL",
            "L_ORDERID",
            "C_DOMAINNAME",
            "C_DOMAINDESC",
            "C_VALCODE",
            "C_VALNAME"
    };
}
