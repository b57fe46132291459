package com.calnelor.elephant.base.template.engine.common.bean;

/**
 * Description:
 * 全局配置
 *
 **/
@lombok.Data
@lombok.Builder(toBuilder = true)
@lombok.AllArgsConstructor
@lombok.NoArgsConstructor
public class GlobalConfig {

    /**
     * 临时文件存储路径
     */
    private String rootPath;
    /**
     * 模板文件暂存目录
     */
    private String templateRootPath;
    /**
     * 查询结果暂存目录
     */
    private String queryResultRootPath;
    /**
     * 资源文件暂存目录
     */
    private String resourceRootPath;

}
