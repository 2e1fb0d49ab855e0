package com.draderio.datacheck;

import java.util.ArrayList;

/**
 * 质量检查项 列表
 */
public class CheckRuleList extends ArrayList<CheckRule> {
}
