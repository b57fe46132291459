/*
 * HTTP endpoints for BI reports: generating a report, and creating, updating and deleting report
 * styles. Each handler passes its request to a dedicated process bean. Each returns that bean's
 * response unchanged, except generation, whose handler returns void. Dependencies come in through
 * an explicit constructor.
 */
package com.calnelor.elephant.archives.controller.report;

import com.calnelor.elephant.archives.client.annotation.ApiV1Archives;
import com.calnelor.elephant.archives.client.dto.report.ReportRequest;
import com.calnelor.elephant.archives.client.dto.report.ReportStyleRequest;
import com.calnelor.elephant.archives.controller.report.process.ReportGeneratorProcess;
import com.calnelor.elephant.archives.controller.report.process.ReportStyleDeleteProcess;
import com.calnelor.elephant.archives.controller.report.process.ReportStyleInsertProcess;
import com.calnelor.elephant.archives.controller.report.process.ReportStyleUpdateProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * <p>
 * 报表控制器
 * </p>
 *
 */
@Api(tags = "BI报表")
@ApiV1Archives
public class ReportController {

    private final ReportGeneratorProcess reportGeneratorProcess;

    private final ReportStyleInsertProcess reportStyleInsertProcess;

    private final ReportStyleUpdateProcess reportStyleUpdateProcess;

    private final ReportStyleDeleteProcess reportStyleDeleteProcess;

    /**
     * Every handler depends on one of these four process beans, so all four are required at
     * construction.
     */
    public ReportController(ReportGeneratorProcess reportGeneratorProcess, ReportStyleInsertProcess reportStyleInsertProcess, ReportStyleUpdateProcess reportStyleUpdateProcess, ReportStyleDeleteProcess reportStyleDeleteProcess) {
        this.reportGeneratorProcess = reportGeneratorProcess;
        this.reportStyleInsertProcess = reportStyleInsertProcess;
        this.reportStyleUpdateProcess = reportStyleUpdateProcess;
        this.reportStyleDeleteProcess = reportStyleDeleteProcess;
    }

    /**
     * 报表生成。
     *
     * @param request 报表请求
     */
    @PostMapping("/report/generator")
    @ApiOperation(value = "报表生成", notes = "报表生成")
    public void generatorReport(@RequestBody ReportRequest request) {
        // The value returned by execute is discarded and the handler returns void, so the client
        // gets no CommonResponse body from this endpoint.
        reportGeneratorProcess.execute(request);
    }

    @PostMapping("/report/style")
    @ApiOperation(value = "新增样式", notes = "新增样式")
    public CommonResponse<Boolean> insertStyle(@RequestBody ReportStyleRequest request) {
        // Insert and update accept the same ReportStyleRequest type. Which operation runs is
        // decided only by the process bean chosen for the HTTP method.
        return reportStyleInsertProcess.execute(request);
    }

    @PutMapping("/report/style")
    @ApiOperation(value = "修改样式", notes = "修改样式")
    public CommonResponse<Boolean> updateStyle(@RequestBody ReportStyleRequest request) {
        // PUT on the same path as insert routes the identical request type to the update process.
        return reportStyleUpdateProcess.execute(request);
    }

    @DeleteMapping("/report/style")
    @ApiOperation(value = "删除样式", notes = "删除样式")
    public CommonResponse<Boolean> deleteStyle(ReportStyleRequest request) {
        // This parameter has no @RequestBody, so Spring MVC binds ReportStyleRequest from query or
        // form parameters rather than from a JSON body as the other style endpoints do.
        return reportStyleDeleteProcess.execute(request);
    }
}
