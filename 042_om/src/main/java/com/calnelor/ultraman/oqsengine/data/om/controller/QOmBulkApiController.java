/*
 * Exposes HTTP endpoints under /data-om for bulk work on one business object: condition export,
 * download of an import template, and file import. Each endpoint first stores a page code in the
 * context service, defaulting to "PAGE". It then builds an SDK command and passes it to the bulk
 * service. The service's Either result (left is an error message, right is the result) is turned
 * into a response. Before export, paging is normalized and a tenant condition is applied. The
 * request is then split into a main query plus one sub-query per to-many relation.
 */
package com.calnelor.ultraman.oqsengine.data.om.controller;

import com.calnelor.ultraman.oqsengine.data.om.audit.EnableOmAuditLog;
import com.calnelor.ultraman.oqsengine.data.om.enums.QErrorCode;
import com.calnelor.ultraman.oqsengine.data.om.util.CommonUtil;
import com.calnelor.ultraman.oqsengine.data.om.util.OmTenantUtil;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionExportCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.GetImportTemplateCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.ImportCmd;
import com.calnelor.ultraman.oqsengine.sdk.context.SDKContextKey;
import com.calnelor.ultraman.oqsengine.sdk.controller.BaseController;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpFactory;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.query.export.ExportCmdQuery;
import com.calnelor.ultraman.oqsengine.sdk.service.export.BulkService;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.MetadataRepository;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.SimpleBoItem;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.NameMapping;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.RelationQuery;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.Response;
import com.calnelor.xplat.galaxy.framework.context.ContextService;
import com.calnelor.xplat.galaxy.framework.dispatcher.messaging.GenericQueryMessage;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * 采用java-sdk构造的实体批量api实现.
 *
 */
@RestController
@RequestMapping(value = "/data-om")
public class QOmBulkApiController implements BaseController {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Upper bound on export page size. A request with a null page size, or one above this bound,
     * gets 10000. For example, 25000 becomes 10000, while 500 stays 500.
     */
    private int exportMaxSize = 10000;

    @Autowired
    private ContextService contextService;

    @Autowired
    private OmTenantUtil omTenantUtil;

    @Autowired
    private BulkService bulkService;

    @Autowired
    private MetadataRepository metadataRepository;


    /**
     * 条件导出.
     */
    @PostMapping("/bos/{boId}/entities/export")
    @ResponseBody
    public CompletableFuture<Response<String>> conditionExport(
        @PathVariable(name = "boId") String boId,
        @RequestParam(name = "exportType", value = "exportType", defaultValue = "sync") String exportType,
        @RequestParam(value = "v", required = false) String version,
        @RequestParam(name = "appId", value = "appId", required = false) String appId,
        @RequestParam(value = "skip", defaultValue = "false", required = false) boolean skip,
        @RequestParam(name = "pageCode", value = "pageCode", required = false) String pageCode,
        @RequestParam(value = "type", defaultValue = "xls", required = false) String exportFileType,
        @RequestBody ConditionQueryRequest condition) {
            // The page code is put into the context under SDKContextKey.PAGE before any command is
            // built or sent to the bulk service.
            String page = Optional.ofNullable(pageCode).orElse("PAGE");
            contextService.set(SDKContextKey.PAGE, page);
            // Paging is normalized only when a request body is present.
            if (null != condition) {
                // 校验页码参数以及分页参数.
                if (condition.getPageNo() == null){
                    // A missing page number starts the export at the first page.
                    condition.setPageNo(1);
                }
                if (condition.getPageSize() == null || condition.getPageSize() > exportMaxSize) {
                    condition.setPageSize(exportMaxSize);
                }
            }
            // Called after paging is normalized and before toExportCmdQuery, so whatever it sets
            // on the condition is part of the exported main query.
            omTenantUtil.buildTenantCondition(condition);

            SimpleBoItem simpleBo = metadataRepository.findOneById(boId);

            // The export display name is the object's cname, or its code when cname is null or
            // empty. It is null when no object is found for boId. For example, cname "" with code
            // "order" gives "order".
            final String name = null != simpleBo ? StringUtils.isEmpty(simpleBo.getCname())
                ? simpleBo.getCode() : simpleBo.getCname() : null;

            Map<String, String> exportMap = new HashMap<>();
            // This map goes to GenericQueryMessage as its third argument, alongside the command.
            exportMap.put("name", name);

            // Holds a single entry keyed by the requested boId, built from the normalized
            // condition.
            Map<String, ExportCmdQuery> map = new HashMap<>();
            map.put(boId, this.toExportCmdQuery(condition));

            GenericQueryMessage queryMessage = new GenericQueryMessage(
                new ConditionExportCmd(boId, version, exportType, exportFileType, appId, map, skip), null, exportMap);

            CompletableFuture<Either<String, String>> exportResult = bulkService.conditionExport(queryMessage);

            // The future completes with a success Response carrying the right value, the message
            // "OK" and the success code. A left value produces Response.Error with that message.
            return exportResult.thenApply(x -> {
                if (x.isRight()) {
                    Response<String> response = new Response<>();
                    response.setResult(x.get());
                    response.setMessage("OK");
                    response.setCode(QErrorCode.SUCCESS.getCode());
                    return response;
                }
                return Response.Error(x.getLeft());
            });
    }

    /**
     * 获取实体批量导入的模板.
     */
    @GetMapping("/bos/{boId}/entities/import/template")
    @ResponseBody
    public ResponseEntity<StreamingResponseBody> importTemplate(
        @PathVariable(name = "boId") String boId,
        @RequestParam(value = "v", required = false) String version,
        @RequestParam(name = "pageCode", value = "pageCode", required = false) String pageCode) {

        String page = Optional.ofNullable(pageCode).orElse("PAGE");
        contextService.set(SDKContextKey.PAGE, page);

        // Left holds an error message. Right holds the template's file name and its content
        // stream.
        Either<String, Tuple2<String, InputStream>> importTemplate =
            bulkService.importTemplate(new GetImportTemplateCmd(boId, version));

        if (importTemplate.isRight()) {
            InputStream finalInput = importTemplate.get()._2();
            // The copy runs only when Spring writes the body, after this method has returned. The
            // output stream is closed once the template has been copied.
            StreamingResponseBody responseBody = outputStream -> {
                StreamUtils.copy(finalInput, outputStream);
                outputStream.close();
            };

            // The raw name is kept as the header value if UTF-8 encoding fails.
            String encodedName = importTemplate.get()._1();

            try {
                // The name is URL-encoded as UTF-8 so that non-ASCII file names can go in the
                // Content-Disposition header.
                encodedName = URLEncoder.encode(importTemplate.get()._1(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.error("{}", e);
            }

            return ResponseEntity.ok()
                .header("Content-Disposition", "attachment; filename=" + encodedName)
                .body(responseBody);
        } else {
            // On failure the client gets status 500 with an empty body; the reason is only logged.
            logger.error("Download template failed {}", importTemplate.getLeft());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(null);
        }
    }

    /**
     * 批量导入实体通用方法.
     */
    @EnableOmAuditLog
    @PostMapping("/bos/{boId}/entities/import")
    @ResponseBody
    public ResponseEntity<Response<String>> importEntities(
        @PathVariable(name = "boId") String boId,
        MultipartFile file,
        @RequestParam(value = "v", required = false) String version,
        @RequestParam(value = "useTrans", required = false, defaultValue = "true")
            boolean useTrans,
        @RequestParam(value = "timeout", required = false, defaultValue = "300000") int timeout,
        @RequestParam(name = "pageCode", value = "pageCode", required = false) String pageCode
    ) throws IOException {

        String page = Optional.ofNullable(pageCode).orElse("PAGE");
        contextService.set(SDKContextKey.PAGE, page);

        // The extension comes from the uploaded file's original name, or from the form part name
        // when that is null. For example, "orders.xlsx" gives "xlsx".
        String extension = FilenameUtils.getExtension(Optional.ofNullable(file.getOriginalFilename()).orElse(file.getName()));

        // batchImport returns its Either directly, so this request waits for the import. The
        // timeout, 300000 by default, and useTrans are passed through unchanged.
        Either<String, String> result = bulkService.batchImport(
            new ImportCmd(boId, version, file.getInputStream(), extension, file.getOriginalFilename(),
                    useTrans, timeout, 0, false));

        // A null result is treated as a left with a fixed message. A right becomes a 200 response
        // with the success code. A left becomes a 500 response whose message is the failure prefix
        // plus the error, and whose result repeats the error.
        ResponseEntity<Response<String>> resp = Optional.ofNullable(result).orElseGet(() ->
                Either.left("没有返回值")).map(x -> {
                    final Response<String> rep = new Response<>();
                    rep.setCode(QErrorCode.SUCCESS.getCode());
                    rep.setResult(String.valueOf(x));
                    rep.setMessage("操作成功");
                    return ResponseEntity.ok(rep);
                }).getOrElseGet(error -> {
                final Response<String> rep = new Response<>();
                rep.setCode(QErrorCode.FAIL.getCode());
                rep.setMessage("操作失败:".concat(error));
                rep.setResult(error);

                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(rep);
            });

        // On success, the built response is replaced by CommonUtil.buildSuccessResp for the
        // original file name, so the right value is not returned. Failures go back as built.
        return resp.getStatusCode().is2xxSuccessful() ? CommonUtil.buildSuccessResp(file.getOriginalFilename()) : resp;
    }

    /**
     * Builds the export query. The main query and main mapping come from the whole condition. Each
     * to-many relation adds a sub-query and a name-mapping list, both keyed by the relation code.
     */
    private ExportCmdQuery toExportCmdQuery(ConditionQueryRequest condition) {
        ExportCmdQuery exportQuery = new ExportCmdQuery();
        exportQuery.setMainQuery(ExpFactory.createFrom(condition));
        exportQuery.setMainMapping(condition.getMapping());
        List<RelationQuery> toManyRelations = condition.getToManyRelations();

        final Map<String, ExpRel> subQuery = new HashMap<>();
        final Map<String, List<NameMapping>> subNameMapping = new HashMap<>();
        // A null relation list is read as empty, leaving both sub maps empty.
        Optional.ofNullable(toManyRelations).orElseGet(Collections::emptyList).stream().map(x -> {
            String code = x.getCode();
            String name = x.getName();
            // This extra mapping entry describes the relation itself, with its code and its name
            // as the text.
            NameMapping nm = new NameMapping();
            nm.setCode(code);
            nm.setText(name);

            ExpRel expQuery = ExpFactory.createFrom(x.getConditions(), x.getEntity(), x.getMapping(),
                x.getSort(), null, null);
            List<NameMapping> nameMapping = x.getMapping();
            // The relation's mapping is copied before the entry is appended, so the request's own
            // list is not changed. For example, mapping [a, b] yields [a, b, relation].
            List<NameMapping> newNameMapping = new ArrayList<>(nameMapping);
            newNameMapping.add(nm);

            return Tuple.of(code, expQuery, newNameMapping);
        }).forEach(x -> {
            // If two relations share a code, the later one overwrites the earlier in both maps.
            subQuery.put(x._1, x._2);
            subNameMapping.put(x._1, x._3);
        });

        exportQuery.setSubMapping(subNameMapping);
        exportQuery.setSubQuery(subQuery);
        return exportQuery;
    }
}
