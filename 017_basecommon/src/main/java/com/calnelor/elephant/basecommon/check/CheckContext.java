package com.calnelor.elephant.basecommon.check;

import java.util.Map;

/**
 * @ClassName CheckContext
 * @Description 检测点注册上下文
 */
public interface CheckContext {

    /**
     * 根据检测集名称，获取检测集合
     */
    Map<String, Check> getChecks(String category);

    /**
     * 注册检测
     */
    void registry(String category, String checkCode, Check check);

}
