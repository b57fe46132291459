/*
 * Resolves a template code to a stored file and either runs it through the report engine into a
 * caller's stream or sends the raw file as an HTTP download. Callers must call setSourceFile,
 * optionally setGlobalConfig, and then init before any generation call. init fills blank directory
 * settings with defaults, creates those folders, hands the template folder to the source file and
 * starts a PrptEngine bound to the resource folder. Both generation methods then pull the file
 * through the shared sourceFile.
 */
package com.calnelor.elephant.base.template.engine;

import com.calnelor.elephant.base.template.engine.common.bean.GlobalConfig;
import com.calnelor.elephant.base.template.engine.common.bean.QueryParam;
import com.calnelor.elephant.base.template.engine.common.enums.TemplateType;
import com.calnelor.elephant.base.template.engine.prpt.PrptEngine;
import com.calnelor.elephant.base.template.engine.prpt.PrptQueryParam;
import com.calnelor.elephant.base.template.engine.prpt.PrptQueryParamBuilder;
import com.calnelor.elephant.base.template.engine.source.SourceFile;
import com.calnelor.elephant.base.template.engine.source.SourceFileResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.xmlbeans.impl.common.IOUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Description:
 * 模板引擎
 *
 **/
public class TemplateEngine {


    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 模板文件来源
     */
    private SourceFile sourceFile;

    /**
     * 全局配置
     */
    private GlobalConfig globalConfig;

    /**
     * 引擎实例，对应不同的模板类型
     */
    private PrptEngine prptEngine;

    /**
     * 初始化
     * 1、全局配置
     * 2、模板引擎
     */
    public void init() {
        // The global config is settled first because the template root path given to the source
        // file and the resource folder given to the engine both come from it.
        logger.debug("global config init");
        initGlobalConfig();
        // sourceFile must be set before init, since init writes the template root path into it.
        Assert.notNull(sourceFile, "\u8bf7\u521d\u59cb\u5316\u6a21\u677f\u6587\u4ef6\u670d\u52a1");
        sourceFile.setTemplateRootPath(globalConfig.getTemplateRootPath());
        logger.debug("template engine init start");
        // The engine is started before its resource folder is set, and it is stored in the field
        // only after both steps finish.
        PrptEngine prptEngine = new PrptEngine();
        prptEngine.start();
        prptEngine.setResourceFolder(new File(globalConfig.getResourceRootPath()));
        this.prptEngine = prptEngine;
        logger.debug("template engine init end");
    }

    /**
     * 构建默认全局配置
     * 当配置中无对应的配置项时进行默认配置
     */
    private void initGlobalConfig() {
        // A missing config is replaced by an empty one, so every path below falls back to its
        // default.
        if (globalConfig == null) {
            globalConfig = new GlobalConfig();
        }
        // 初始化临时文件目录
        if (StringUtils.isEmpty(globalConfig.getRootPath())) {
            // 没有配置临时文件存储路径，使用系统的临时文件存放目录
            globalConfig.setRootPath(System.getProperty("java.io.tmpdir") + File.separator + "styleTemplate");
        }
        // Each folder is created only if absent, so repeated init calls leave existing folders
        // untouched.
        mkdirsFolder(globalConfig.getRootPath());
        // 初始化结果数据的临时文件夹
        if (StringUtils.isEmpty(globalConfig.getQueryResultRootPath())) {
            // With the default root path of java.io.tmpdir plus styleTemplate, this gives
            // styleTemplate/result under the system temp folder.
            globalConfig.setQueryResultRootPath(globalConfig.getRootPath() + File.separator + "result");
        }
        mkdirsFolder(globalConfig.getQueryResultRootPath());
        // 初始化模板的暂存目录
        if (StringUtils.isEmpty(globalConfig.getTemplateRootPath())) {
            globalConfig.setTemplateRootPath(globalConfig.getRootPath() + File.separator + "template");
        }
        mkdirsFolder(globalConfig.getTemplateRootPath());
        // 初始化资源文件的暂存目录
        if (StringUtils.isEmpty(globalConfig.getResourceRootPath())) {
            globalConfig.setResourceRootPath(globalConfig.getRootPath() + File.separator + "resource");
        }
        mkdirsFolder(globalConfig.getResourceRootPath());
    }

    /**
     * 如果文件夹不存在则创建文件夹
     *
     * @param folderPath 文件夹路径
     */
    private void mkdirsFolder(String folderPath) {
        File file = new File(folderPath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * 生成数据输出
     *
     * @param queryParam   查询参数
     * @param outputStream 输出流
     */
    public void generator(QueryParam queryParam, OutputStream outputStream) {
        Assert.notNull(sourceFile, "\u8bf7\u521d\u59cb\u5316\u6a21\u677f\u6587\u4ef6\u670d\u52a1");
        // pullFile maps the template code to a local file path, a file type and a name.
        SourceFileResponse sourceFileResponse = sourceFile.pullFile(queryParam.getTemplateCode());
        // Only the PRPT file type is handled, so a template of any other type writes nothing to
        // outputStream.
        if (TemplateType.PRPT.getType().equals(sourceFileResponse.getFileType())) {
            // 查询
            PrptQueryParam prptQueryParam = PrptQueryParamBuilder.aPrdQueryParam()
                    .withParams(queryParam.getParams())
                    .withPrptPath(sourceFileResponse.getFilePath())
                    .withPrptType(queryParam.getOutPutType())
                    .build();
            // prptEngine exists only after init has run.
            prptEngine.queryPrpt(prptQueryParam, outputStream, null);
        }
    }

    /**
     * 模板下载
     *
     * @param templateCode 模板编号
     * @param response     Http响应
     * @throws IOException
     */
    public void generatorTemplate(String templateCode, HttpServletResponse response) throws IOException {
        Assert.notNull(sourceFile, "\u8bf7\u521d\u59cb\u5316\u6a21\u677f\u6587\u4ef6\u670d\u52a1");
        SourceFileResponse sourceFileResponse = sourceFile.pullFile(templateCode);
        // The name is URL-encoded as UTF-8 and the file type is appended as the extension. For
        // example, a name of my report with type prpt gives filename=my+report.prpt.
        response.addHeader("Content-Disposition", "attachment;filename=" +
                URLEncoder.encode(sourceFileResponse.getName(), "UTF-8") + "." + sourceFileResponse.getFileType());
        // try-with-resources closes the file stream, while the response stream is left open for
        // the servlet container.
        try (FileInputStream fis = new FileInputStream(new File(sourceFileResponse.getFilePath()))) {
            IOUtil.copyCompletely(fis, response.getOutputStream());
        }
    }

    public GlobalConfig getGlobalConfig() {
        return globalConfig;
    }

    /**
     * Calling this before init lets supplied paths override the defaults. init then fills any
     * blank paths in this same object.
     */
    public void setGlobalConfig(GlobalConfig globalConfig) {
        this.globalConfig = globalConfig;
    }

    public SourceFile getSourceFile() {
        return sourceFile;
    }

    public void setSourceFile(SourceFile sourceFile) {
        this.sourceFile = sourceFile;
    }
}
