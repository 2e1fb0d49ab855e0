package com.lorvetec.common.view.contacts;

/**
 * 标志接口：联系人数据项
 */
public interface ContactItem {
}
