package com.lorvetec.common.excel.listener;

import com.lorvetec.common.cache.CodeTree;

/**
 * 字典提供者
 */
public interface DictionaryProvider {

	/***
	 * 获取字典表字段相应的字典
	 * @param dictKey 字典表字段
	 * @param parentValue 父级联值
	 * @return 字典
	 */
	CodeTree findDictionary(String dictKey, String parentValue);


}
