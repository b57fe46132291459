package com.calnelor.elephant.base.template.engine.source;

/**
 * Description:
 * 模板文件来源的返回
 **/
@lombok.Data
@lombok.Builder(toBuilder = true)
@lombok.AllArgsConstructor
@lombok.NoArgsConstructor
public class SourceFileResponse {

    /**
     * 模板名称
     */
    private String name;

    /**
     * 模板类型，即文件后缀
     */
    private String fileType;

    /**
     * 暂存文件的绝对路径
     */
    private String filePath;
}
