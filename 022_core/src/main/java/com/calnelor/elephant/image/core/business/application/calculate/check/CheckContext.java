package com.calnelor.elephant.image.core.business.application.calculate.check;

import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.CheckPath;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.Check;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 上下文对象
 **/
@Data
public class CheckContext implements Serializable {

    /**
     * 用户自定义检查配置
     */
    private LinkedHashMap<String, CheckConfigDTO> userConfigMap = new LinkedHashMap<>();

    /**
     * 系统自定义检查配置
     */
    private LinkedHashMap<String, CheckConfigDTO> systemConfigMap = new LinkedHashMap<>();

    /**
     * 检查解析路径
     */
    private CheckPath checkPath;

    /**
     * 检查日志
     */
    private List<PathLog> pathLogs;

    /**
     * 检查参数
     */
    private CheckParams checkParams;

    /**
     * 检查配置项Map
     */
    private Map<String, Check> checkMap;
    /**
     * 检查结果Map
     */
    private Map<String, Map<String, String>> checkResult = new LinkedHashMap<>();


}
