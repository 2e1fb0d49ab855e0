package app.gis.layer;

/**
 * 字段定义
 */
public class Field {

}
