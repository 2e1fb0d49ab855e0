package cn.dradavo.mapzone.query;

/**
 * 数据查询监听类
 */
public interface QueryListener {

}
