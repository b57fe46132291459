/*
 * REST endpoints under /data-om that turn each request into an SDK command. Each command is
 * dispatched through EntityServiceHandlerDispatcher with a lambda naming the handler method, and
 * the vavr Either result is wrapped by respond. Query and delete first store a page code in
 * ContextService, and query also narrows its condition to the current tenant via OmTenantUtil.
 * Modify and delete carry EnableOmAuditLog.
 */
package com.calnelor.ultraman.oqsengine.data.om.controller;

import com.calnelor.ultraman.oqsengine.data.om.audit.EnableOmAuditLog;
import com.calnelor.ultraman.oqsengine.data.om.util.OmTenantUtil;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd;
import com.calnelor.ultraman.oqsengine.sdk.context.SDKContextKey;
import com.calnelor.ultraman.oqsengine.sdk.handler.EntityServiceHandlerDispatcher;
import com.calnelor.ultraman.oqsengine.sdk.vo.Summary;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.Response;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.RowItem;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import io.vavr.control.Either;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 单个实体的运维接口; 每个请求作为命令交给服务的处理器.
 * 成功为200, 失败为202并带错误信息.
 */
@RestController
@RequestMapping("/data-om")
public class QOmBoApiController {

    @Autowired
    private EntityServiceHandlerDispatcher dispatcher;

    @Autowired
    private ContextService contextService;

    @Autowired
    private OmTenantUtil omTenantUtil;

    /**
     * isRight picks the branch. The Right value becomes the body's data with the success message,
     * and the Left string becomes the error text.
     */
    private <T> ResponseEntity<Response<T>> respond(Either<String, T> result) {
        return result.isRight() ? ResponseEntity.ok(Response.ok("操作成功", result.get()))
                : new ResponseEntity<>(Response.Error(result.getLeft()), HttpStatus.ACCEPTED);
    }

    /**
     * A missing pageCode is stored as "PAGE", so a page value is in the context before the command
     * is dispatched.
     */
    private void page(String pageCode) {
        contextService.set(SDKContextKey.PAGE, Optional.ofNullable(pageCode).orElse("PAGE"));
    }

    @PostMapping("/bos/{boId}/entities/query")
    public ResponseEntity<Response<RowItem<Map<String, Object>>>> conditionQuery(@PathVariable String boId,
            @RequestParam(required = false, value = "v") String version, @RequestBody ConditionQueryRequest condition,
            @RequestParam(required = false, value = "pageCode") String pageCode) {
        // The page and the tenant filter are both set before the command is built. The filter goes
        // onto the same condition object the command receives.
        page(pageCode);
        omTenantUtil.buildTenantCondition(condition);
        ConditionSearchCmd cmd = new ConditionSearchCmd(boId, condition, version, pageCode);
        // The handler yields the total and the rows; for example, (57, 20 rows) becomes a RowItem
        // of those 20 rows with Summary total 57. A Left passes through map unchanged.
        return respond(dispatcher.<Either<String, io.vavr.Tuple2<Integer, java.util.List<Map<String, Object>>>>>dispatch(cmd, h -> h.conditionSearch(cmd))
                .map(t -> {
                    Summary summary = new Summary();
                    summary.setTotal(t._1);
                    return new RowItem<>(t._2, summary);
                }));
    }

    @EnableOmAuditLog
    @PutMapping("/bos/{boId}/entities/{id}")
    public ResponseEntity<Response<String>> singleModify(@PathVariable String boId, @PathVariable Long id,
            @RequestParam(required = false, value = "v") String version, @RequestBody Map<String, Object> body) {
        SingleUpdateCmd cmd = new SingleUpdateCmd(boId, id, body, version);
        // The handler's Integer is turned into text, so a Right 1 becomes data "1", while a Left
        // keeps its error message.
        return respond(dispatcher.<Either<String, Integer>>dispatch(cmd, h -> h.singleUpdate(cmd)).map(String::valueOf));
    }

    @EnableOmAuditLog
    @DeleteMapping("/bos/{boId}/entities/{id}")
    public ResponseEntity<Response<String>> singleDelete(@PathVariable String boId, @PathVariable String id,
            @RequestParam(required = false, value = "v") String version,
            @RequestParam(required = false, value = "pageCode") String pageCode) {
        page(pageCode);
        // The id stays a String here, whereas singleModify takes a Long id.
        SingleDeleteCmd cmd = new SingleDeleteCmd(boId, id, version);
        return respond(dispatcher.<Either<String, Integer>>dispatch(cmd, h -> h.singleDelete(cmd)).map(String::valueOf));
    }
}
