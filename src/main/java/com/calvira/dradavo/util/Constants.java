package com.calvira.dradavo.util;

/**
 * 全局常量，配置文件读入后写入这里
 */
public class Constants {

    /**
     * 点查接口地址：primary 为点查询接口，secondary 为表结构(数据详情)接口
     */
    public static class QueryInterface {
        public static String primary = "";
        public static String secondary = "";
    }
}
