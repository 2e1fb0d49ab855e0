package com.lorvetec.common.form;

import com.lorvetec.common.model.CalcOption;
import com.lorvetec.common.model.FormPage;
import com.lorvetec.common.model.RecordModel;

/**
 * 规则执行器
 */
public interface RuleExecutor {

    /**
     * 执行规则
     * 
     * @param field         表单页
     * @param compute       计算配置
     * @param record        当前记录
     * @return 执行结果
     */
    boolean execute(FormPage field, CalcOption compute, RecordModel record);
}
