package com.draderio.mapzone.widget.query;

/**
 * 查询控件的标记接口，无成员。
 */
public interface QueryMarker {
}
