/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.controller;

import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleQueryCmd;
import com.calnelor.ultraman.oqsengine.sdk.context.SDKContextKey;
import com.calnelor.ultraman.oqsengine.sdk.handler.EntityServiceHandlerDispatcher;
import com.calnelor.ultraman.oqsengine.sdk.vo.Summary;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.Response;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.RowItem;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** The entity endpoints; each request becomes a command for the service's handlers. */
@RestController
public class EntityController implements BaseController {

    private final EntityServiceHandlerDispatcher dispatcher;
    private final ContextService contextService;

    public EntityController(EntityServiceHandlerDispatcher dispatcher, ContextService contextService) {
        this.dispatcher = dispatcher;
        this.contextService = contextService;
    }

    private static <T> ResponseEntity<Response<T>> respond(Either<String, T> result) {
        return result.isRight() ? ResponseEntity.ok(Response.ok("OK", result.get()))
                : new ResponseEntity<>(Response.Error(result.getLeft()), HttpStatus.ACCEPTED);
    }

    @PostMapping("/bos/{boId}/entities/query")
    public ResponseEntity<Response<RowItem<Map<String, Object>>>> conditionQuery(@PathVariable String boId,
            @RequestParam(required = false, value = "v") String version,
            @RequestParam(required = false, value = "pageCode") String pageCode,
            @RequestBody ConditionQueryRequest condition) {
        String page = Optional.ofNullable(pageCode).orElse("PAGE");
        contextService.set(SDKContextKey.PAGE, page);
        ConditionSearchCmd cmd = new ConditionSearchCmd(boId, condition, version, page);
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> found = dispatcher.dispatch(cmd, h -> h.conditionSearch(cmd));
        return respond(found.map(t -> {
            Summary summary = new Summary();
            summary.setTotal(t._1);
            return new RowItem<>(t._2, summary);
        }));
    }

    @GetMapping("/bos/{boId}/entities/{id}")
    public ResponseEntity<Response<Map<String, Object>>> singleQuery(@PathVariable String boId, @PathVariable String id,
            @RequestParam(required = false, value = "v") String version,
            @RequestParam(required = false, value = "pageCode") String pageCode) {
        contextService.set(SDKContextKey.PAGE, Optional.ofNullable(pageCode).orElse("PAGE"));
        SingleQueryCmd cmd = new SingleQueryCmd(boId, id, version);
        return respond(dispatcher.dispatch(cmd, h -> h.singleQuery(cmd)));
    }
}
