package com.draderio.mapzone.mzlistview_new.jianchi2;

import com.draderio.layer.config.DataRow;
import com.draderio.mapzone.mzlistview_new.CellSpan;

/**
 * 检尺数据监听
 */
public interface JianChiListener {

    /**
     * 新记录生成事件
     * 
     * @param record 新生成的记录
     */
    void onRecordCreated(DataRow record);

    /**
     * 值发生变化事件
     * 
     * @param fieldCode 字段编码
     * @param newValue 新值
     * @param cell 数据
     */
    void onValueChanged(String fieldCode, String newValue, CellSpan cell);
}
