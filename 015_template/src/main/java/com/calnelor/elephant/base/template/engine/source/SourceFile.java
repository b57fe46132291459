/*
 * Abstract source that fetches a template file by its code and stages it under the template root
 * path, which is set through the setter and read by subclasses through the getter.
 */
package com.calnelor.elephant.base.template.engine.source;

/**
 * Description:
 * 模板文件来源
 * 按模板编号取出模板文件，暂存到模板暂存目录下
 **/
public abstract class SourceFile {

    /**
     * 模板文件暂存目录
     */
    private String templateRootPath;

    /**
     * 取出模板文件
     *
     * @param templateCode 模板编号
     * @return 模板名称、类型及暂存文件路径
     */
    public abstract SourceFileResponse pullFile(String templateCode);

    public String getTemplateRootPath() {
        return templateRootPath;
    }

    public void setTemplateRootPath(String templateRootPath) {
        this.templateRootPath = templateRootPath;
    }
}
