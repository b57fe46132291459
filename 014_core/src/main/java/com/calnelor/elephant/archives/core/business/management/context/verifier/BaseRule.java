package com.calnelor.elephant.archives.core.business.management.context.verifier;

import com.calnelor.elephantarchives.entity.ArchiveExceptionInfo;
import com.calnelor.elephantarchives.entity.ValudationRuleConfig;

import java.util.List;

/**
 * 规则模板
 * 对接口的核心信息进行校验
 */
public interface BaseRule<T, R extends BaseRuleData<T>> {

    /**
     * 规则类的名称,唯一标识
     */
    String getClassName();

    /**
     * 规则执行顺序
     */
    Integer getOrder();

    /**
     * 获取失败时提示
     * @param config
     */
    String getPosition(ValudationRuleConfig config);

    /**
     * 具体规则制行
     * @param data
     * @param config
     * @param exceptionInfoList
     */
    void execute(R data, ValudationRuleConfig config, List<ArchiveExceptionInfo> exceptionInfoList);
}
