/*
 * Exposes style template management as REST endpoints that each hand the request to
 * TemplateManageService and wrap the result in a CommonResponse. Two endpoints, update and
 * updateFile, both go through the same service update method: one sends the form fields with no
 * file, the other sends only the id and a file. The last two endpoints instead pass the query to
 * TemplateEngine, which writes its output straight to the servlet response.
 */
package com.calnelor.elephant.base.template.manage.view.controller;

import com.calnelor.elephant.base.template.engine.TemplateEngine;
import com.calnelor.elephant.base.template.engine.common.bean.QueryParam;
import com.calnelor.elephant.base.template.manage.bean.PageInfoList;
import com.calnelor.elephant.base.template.manage.repository.service.TemplateManageService;
import com.calnelor.elephant.base.template.manage.view.params.StyleTemplateParam;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 模板管理
 */
@RestController
@RequestMapping("/api/style/template/v1")
@Api(value = "模板管理controller", tags = "模板管理接口")
public class TemplateManageController {

    /**
     * Handles every create, update, delete and listing call.
     */
    @Autowired
    private TemplateManageService templateManageService;

    /**
     * Used only by the generate and download endpoints.
     */
    @Autowired
    private TemplateEngine templateEngine;

    @ApiOperation("新增模板")
    @PostMapping("/add")
    public Object createReport(StyleTemplateParam styleTemplateParam,
                               @RequestParam("file") final MultipartFile multipartFile) {
        // Form fields bind to StyleTemplateParam. Duplicate codes or a missing code or name fail
        // inside the service before anything is stored.
        templateManageService.addTemplate(styleTemplateParam, multipartFile);
        return CommonResponse.ok("成功", true);
    }

    @ApiOperation("删除模板")
    @PostMapping("/delete/{id}")
    public Object deleteTemplate(@ApiParam(value = "模板id", required = true)
                                 @PathVariable("id") final Long id) {
        // The path id is used for both the version row and the template row.
        templateManageService.deleteTemplate(id);
        return CommonResponse.ok("成功", true);
    }

    @ApiOperation("修改模板配置")
    @PostMapping("/update")
    public Object updateTemplate(StyleTemplateParam styleTemplateParam) {
        // Passing null as the file keeps the stored template bytes and changes only code and name.
        templateManageService.updateTemplate(styleTemplateParam, null);
        return CommonResponse.ok("成功", true);
    }

    @ApiOperation("升级模板文件")
    @PostMapping("/updateFile")
    public Object updateFile(@ApiParam(value = "模板id", required = true) @RequestParam(required = true, value = "id") Long id,
                             @RequestParam("file") final MultipartFile multipartFile) {
        // Only the id is set, so code and name stay null. The service then skips the code check
        // and keeps the version row's code from being set.
        StyleTemplateParam styleTemplateParam = new StyleTemplateParam();
        styleTemplateParam.setId(id);
        templateManageService.updateTemplate(styleTemplateParam, multipartFile);
        return CommonResponse.ok("成功", true);
    }

    @ApiOperation("模板分页列表")
    @GetMapping("/listPage")
    public Object queryManagerReports(
            @ApiParam(value = "模板编码", required = false) @RequestParam(required = false, value = "code") String code,
            @ApiParam(value = "模板名称", required = false) @RequestParam(required = false, value = "name") String name,
            @ApiParam(value = "页码", required = false, defaultValue = "1") @RequestParam(required = false, value = "page", defaultValue = "1") Integer page,
            @ApiParam(value = "页大小", required = false, defaultValue = "10") @RequestParam(required = false, value = "pageSize", defaultValue = "10") Integer pageSize) {

        // Missing page and pageSize default to 1 and 10 before being unboxed to int for the
        // service.
        PageInfoList pageInfoList = templateManageService.pageTemplate(code, name, page, pageSize);
        return CommonResponse.ok("成功", pageInfoList);
    }

    @ApiOperation("用户界面提交查询请求")
    @PostMapping(value = "/applyRequest")
    public void execute(@RequestBody final QueryParam queryParam, HttpServletResponse response) throws Exception {
        // The content type comes from the requested output type and is set before the engine
        // writes anything, since headers cannot change once the body starts.
        response.setContentType(queryParam.getOutPutType().getContentType());
        // The generated output is streamed into the response body, so this method returns nothing.
        templateEngine.generator(queryParam, response.getOutputStream());
    }

    @ApiOperation("下载模板")
    @GetMapping(value = "/downloadTemplate")
    public void download(QueryParam queryParam, HttpServletResponse response) throws Exception {
        // Only the template code from the query is used. The engine writes the download to the
        // response itself.
        templateEngine.generatorTemplate(queryParam.getTemplateCode(), response);
    }
}
