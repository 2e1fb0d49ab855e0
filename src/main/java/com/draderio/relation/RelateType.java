/*
 * Selects which branch RelateAction.execute takes for a rule.
 */
package com.draderio.relation;

/**
 * 定义CellTable可支持的标准关联方式 主要包括YN值、字典值关联
 *
 */
public enum RelateType {

	UniRelateInputYN,

	UniRelateDictioarySubset,

	UniRelateCalcValue,
}
