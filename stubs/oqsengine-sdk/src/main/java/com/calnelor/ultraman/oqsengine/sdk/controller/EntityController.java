/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.controller;

import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.ImportCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleCreateCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleQueryCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd;
import com.calnelor.ultraman.oqsengine.sdk.context.SDKContextKey;
import com.calnelor.ultraman.oqsengine.sdk.handler.EntityServiceHandlerDispatcher;
import com.calnelor.ultraman.oqsengine.sdk.vo.Summary;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.Response;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.RowItem;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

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

    @PostMapping("/bos/{boId}/entities")
    public ResponseEntity<Response<String>> singleCreate(@PathVariable String boId,
            @RequestParam(required = false, value = "v") String version, @RequestBody Map<String, Object> body) {
        SingleCreateCmd cmd = new SingleCreateCmd(boId, body, version);
        return respond(dispatcher.<Either<String, Long>>dispatch(cmd, h -> h.singleCreate(cmd)).map(String::valueOf));
    }

    @PutMapping("/bos/{boId}/entities/{id}")
    public ResponseEntity<Response<String>> singleModify(@PathVariable String boId, @PathVariable Long id,
            @RequestParam(required = false, value = "v") String version, @RequestBody Map<String, Object> body) {
        SingleUpdateCmd cmd = new SingleUpdateCmd(boId, id, body, version);
        return respond(dispatcher.<Either<String, Integer>>dispatch(cmd, h -> h.singleUpdate(cmd)).map(String::valueOf));
    }

    @DeleteMapping("/bos/{boId}/entities/{id}")
    public ResponseEntity<Response<String>> singleDelete(@PathVariable String boId, @PathVariable String id,
            @RequestParam(required = false, value = "v") String version) {
        SingleDeleteCmd cmd = new SingleDeleteCmd(boId, id, version);
        return respond(dispatcher.<Either<String, Integer>>dispatch(cmd, h -> h.singleDelete(cmd)).map(String::valueOf));
    }

    /** Rows of an xls, xlsx or csv file become entities; the file's extension tells its format. */
    @PostMapping("/bos/{boId}/entities/import")
    public ResponseEntity<Response<String>> importEntities(@PathVariable String boId, MultipartFile file,
            @RequestParam(required = false, value = "v") String version,
            @RequestParam(value = "useTrans", required = false, defaultValue = "true") boolean useTrans,
            @RequestParam(required = false, value = "pageCode") String pageCode) throws IOException {
        contextService.set(SDKContextKey.PAGE, Optional.ofNullable(pageCode).orElse("PAGE"));
        String name = file.getOriginalFilename() == null ? file.getName() : file.getOriginalFilename();
        ImportCmd cmd = new ImportCmd(boId, version, file.getInputStream(), name.substring(name.lastIndexOf('.') + 1),
                name, useTrans, 0, 0, false);
        return respond(dispatcher.dispatch(cmd, h -> h.batchImport(cmd)));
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
