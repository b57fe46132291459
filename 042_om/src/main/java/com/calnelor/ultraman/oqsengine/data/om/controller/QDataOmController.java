/*
 * Serves an operations-management REST API under /data-om for business objects (entity classes)
 * and their records. Batch delete and modify endpoints loop over ids and call EntityController's
 * single-record methods one at a time. Each failure is only logged, and the endpoint still answers
 * 202. The read endpoints take entity-class metadata from EntityService and map it into paged
 * lists or a per-object description. That description includes API URLs built from the
 * defaultBoApis templates and a field list built by convertField. The modifyLimit setting caps how
 * many rows a condition-based modify may touch.
 */
package com.calnelor.ultraman.oqsengine.data.om.controller;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.ultraman.oqsengine.data.om.enums.QErrorCode;
import com.calnelor.ultraman.oqsengine.data.om.vo.QBoApiVo;
import com.calnelor.ultraman.oqsengine.data.om.vo.QBoFieldVo;
import com.calnelor.ultraman.oqsengine.data.om.vo.QBoInfo;
import com.calnelor.ultraman.oqsengine.data.om.vo.QBoResult;
import com.calnelor.ultraman.oqsengine.data.om.vo.QConditionModifyPayload;
import com.calnelor.ultraman.oqsengine.data.om.vo.QDataResponse;
import com.calnelor.ultraman.oqsengine.data.om.vo.QDeletePayload;
import com.calnelor.ultraman.oqsengine.data.om.vo.QModifyPayload;
import com.calnelor.ultraman.oqsengine.data.om.vo.QPageInfo;
import com.calnelor.ultraman.oqsengine.data.om.vo.QPageVo;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.sdk.controller.EntityController;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.Response;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.RowItem;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/data-om")
public class QDataOmController {
    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The batch endpoints reuse this controller's single-record handlers, so their status codes
     * decide what gets logged as a failure.
     */
    @Autowired
    private EntityController entityController;
    @Autowired
    private EntityService entityService;

    /**
     * This property has no default, so Spring cannot resolve it and the context fails to start if
     * it is not configured.
     */
    @Value("${xplat.meta.oqsengine.data.om.app-code}")
    private String appCode;

    /**
     * Defaults to 50000 when the property is absent, and batchModifyAll compares it against the
     * number of matched rows.
     */
    @Value("${xplat.meta.oqsengine.data.om.modify-limit:50000}")
    private Integer modifyLimit;

    /**
     * These are templates: buildDefaultBoApis fills %d with the object id, and {id} is left for
     * the caller to substitute; the id field stays null here.
     */
    private List<QBoApiVo> defaultBoApis = Lists.newArrayList(
            new QBoApiVo(null, "查询", "query", "/data-om/bos/%d/entities/query", "post"),
            new QBoApiVo(null, "单个查询", "queryOne", "/data-om/bos/%d/entities/{id}", "get"),
            new QBoApiVo(null, "创建", "create", "/data-om/bos/%d/entities", "post"),
            new QBoApiVo(null, "修改", "update", "/data-om/bos/%d/entities/{id}", "put"),
            new QBoApiVo(null, "删除", "delete", "/data-om/bos/%d/entities/{id}", "delete"),
            new QBoApiVo(null, "导入", "import", "/data-om/bos/%d/entities/import", "post"),
            new QBoApiVo(null, "导出", "export", "/data-om/bos/%d/entities/export", "post"),
            new QBoApiVo(null, "导入模板", "importTemplate", "/data-om/bos/%d/entities/import/template", "get")
    );

    /**
     * Deletes each id in payload.getIncludes() in order, without stopping at a failed delete; the
     * 202 reply has no body and says nothing about individual ids.
     */
    @DeleteMapping("/bos/{boId}/entities")
    public ResponseEntity<Response<String>> batchDelete(
            @PathVariable String boId,
            @RequestBody QDeletePayload payload,
            @RequestParam(required = false, value = "v") String version) {
        for (String id : payload.getIncludes()) {
            ResponseEntity<Response<String>> res = entityController.singleDelete(boId, id, version, null);
            // Any status other than 200 or 202 counts as a failure, which is logged with the
            // object id before moving on to the next id.
            if (HttpStatus.OK != res.getStatusCode() && HttpStatus.ACCEPTED != res.getStatusCode()) {
                logger.error("{} {}", boId, res.getBody().getMessage());
            }
        }
        return new ResponseEntity(HttpStatus.ACCEPTED);
    }

    @PutMapping("/bos/{boId}/entities")
    public ResponseEntity<Response<String>> batchModify(
            @PathVariable String boId,
            @RequestParam(required = false, value = "v") String version,
            @RequestBody QModifyPayload modifyPayload) {
        // The same body map is shared by every iteration, and only its "id" entry is overwritten
        // each time, so all records get identical field values.
        for (String id : modifyPayload.getIncludes()) {
            Map<String, Object> body = modifyPayload.getBody();
            body.put("id", id);
            // Each id must parse as a long; a non-numeric id throws and ends the loop, leaving the
            // earlier ids already modified.
            ResponseEntity<Response<String>> res = entityController.singleModify(boId, Long.parseLong(id), version, null, body);
            if (HttpStatus.OK != res.getStatusCode() && HttpStatus.ACCEPTED != res.getStatusCode()) {
                logger.error("{} {}", boId, res.getBody().getMessage());
            }
        }
        return new ResponseEntity(HttpStatus.ACCEPTED);
    }

    @PutMapping("/bos/{boId}/entities/all")
    public ResponseEntity<Response<String>> batchModifyAll(
            @PathVariable String boId,
            @RequestParam(required = false, value = "v") String version,
            @RequestBody QConditionModifyPayload modifyPayload) {

        // At least one condition field is required, so a request can never modify every record
        // unfiltered; the error reply still uses status 202.
        if (null == modifyPayload.getCondition()
                || null == modifyPayload.getCondition().getConditions()
                || null == modifyPayload.getCondition().getConditions().getFields()
                || modifyPayload.getCondition().getConditions().getFields().isEmpty()) {
            return new ResponseEntity(Response.Error("请添加筛选条件"), null, HttpStatus.ACCEPTED);
        }

        // Forcing page 1 with size 500000 makes the single query return every matching row up to
        // that count.
        modifyPayload.getCondition().setPageNo(1);
        modifyPayload.getCondition().setPageSize(500000);
        ResponseEntity<Response<RowItem<Map<String, Object>>>> result =
                entityController.conditionQuery(boId, version, null, modifyPayload.getCondition());
        List<Map<String, Object>> rows = result.getBody().getResult().getRows();
        // 受配置值的影响, 目前最多能够修改500000条
        if (rows.size() > modifyLimit) {
            return new ResponseEntity(Response.Error("筛选结果超过修改上限" + modifyLimit + "条"), null, HttpStatus.ACCEPTED);
        }
        for (Map<String, Object> row : rows) {
            Map<String, Object> body = modifyPayload.getBody();
            body.put("id", row.get("id"));
            // The row's "id" value is cast to String before parsing, so rows must carry their id
            // as a numeric string.
            ResponseEntity<Response<String>> res = entityController.singleModify(boId, Long.parseLong((String) row.get("id")),
                    version, null, body);
            if (HttpStatus.OK != res.getStatusCode() && HttpStatus.ACCEPTED != res.getStatusCode()) {
                logger.error("{} {}", boId, res.getBody().getMessage());
            }
        }
        return new ResponseEntity(HttpStatus.ACCEPTED);
    }

    /**
     * Returns one page of business objects, optionally filtered by text. Filtering, mapping and
     * paging all happen in memory over the full list from EntityService.
     */
    @GetMapping("/bos")
    public QDataResponse<QPageInfo> queryBos(QPageVo queryBoVo) {

        List<IEntityClass> entityClasss = entityService.getEntityClasss();

        // Case-sensitive substring match against either the name or the code; an empty or null
        // text keeps every class.
        if (!StringUtils.isEmpty(queryBoVo.getText())) {
            entityClasss = entityClasss
                    .stream()
                    .filter(entityClass ->
                            entityClass.name().contains(queryBoVo.getText())
                                    || entityClass.code().contains(queryBoVo.getText()))
                    .collect(Collectors.toList());
        }
        List<QBoInfo> qBoInfos = entityClasss.stream()
                .map(t -> {
                    QBoInfo qBoInfo = new QBoInfo();

                    qBoInfo.setId(t.id());
                    qBoInfo.setCode(t.code());
                    qBoInfo.setName(t.name());

                    if (t.extendEntityClass() != null) {
                        qBoInfo.setParentBoName(t.extendEntityClass().name());
                    }

                    // Despite the setter's name, this joins the related classes' codes, not names,
                    // with "/", e.g. "a/b".
                    if (t.entityClasss() != null) {
                        qBoInfo.setRelationBoNames(
                                t.entityClasss().stream().map(IEntityClass::code).collect(Collectors.joining("/"))
                        );
                    }

                    return qBoInfo;
                })
                .collect(Collectors.toList());

        // Pages are 1-based; for example, current=3 and size=10 give offset 20, so 25 items yield
        // rows 20–24, 40 items yield rows 20–29, and 20 items yield an empty page.
        int offset = (queryBoVo.getCurrent() - 1) * queryBoVo.getSize();
        if (qBoInfos.size() <= offset) {
            qBoInfos = Lists.newArrayList();
        } else if (qBoInfos.size() > offset + queryBoVo.getSize()) {
            qBoInfos = qBoInfos.subList(offset, offset + queryBoVo.getSize());
        } else {
            qBoInfos = qBoInfos.subList(offset, qBoInfos.size());
        }
        QDataResponse<QPageInfo> response = new QDataResponse<>();
        response.setCode(QErrorCode.SUCCESS.getCode());
        QPageInfo pageInfo = new QPageInfo();
        pageInfo.setRows(qBoInfos);
        // Total is the filtered count before paging, so the client can compute the page count.
        pageInfo.setTotal(entityClasss.size());
        response.setResult(pageInfo);
        return response;
    }

    @GetMapping("/bos/{boCode}")
    public QDataResponse getBo(@PathVariable String boCode) {
        // An unknown code falls through to a failure response with an empty message.
        Optional<IEntityClass> optional = entityService.loadByCode(boCode);
        if (optional.isPresent()) {
            IEntityClass entityClass = optional.get();
            QBoResult boResult = new QBoResult();
            // API
            List<QBoApiVo> boApis = buildDefaultBoApis(entityClass.id());
            // Keys each entry by the API code (e.g. "query"), mapping to its url and HTTP method.
            Map<String, Map> apis = Maps.newHashMap();
            boApis.stream().forEach(bApi -> {
                Map<String, String> mApi = Maps.newHashMap();
                mApi.put("url", bApi.getUrl());
                mApi.put("method", bApi.getMethod());
                apis.put(bApi.getCode(), mApi);
            });
            boResult.setApi(apis);

            // field
            List<QBoFieldVo> boFieldVos =
                    (List) entityClass.fields().stream().filter(field -> !StringUtils.isEmpty(field.cnName())).
                            map(this::convertField).collect(Collectors.toList());

            // Inherited fields from the parent class are appended after the class's own fields.
            if (null != entityClass.extendEntityClass() && null != entityClass.extendEntityClass().fields()) {
                boFieldVos.addAll(
                        entityClass.extendEntityClass().fields().stream().filter(field -> !StringUtils.isEmpty(field.cnName())).
                                map(this::convertField).collect(Collectors.toList()));
            }
            boResult.setFields(boFieldVos);
            return QDataResponse.ok(boResult);
        } else {
            return QDataResponse.fail("");
        }
    }

    @GetMapping("/appcode")
    public QDataResponse<String> getAppCode() {
        return QDataResponse.ok(appCode);
    }

    /**
     * Copies every template with the object id set and %d filled in; for example, id 42 turns
     * "/data-om/bos/%d/entities/query" into "/data-om/bos/42/entities/query". The templates
     * themselves stay unchanged.
     */
    List<QBoApiVo> buildDefaultBoApis(Long boId) {
        return null == defaultBoApis ? Lists.newArrayList() : defaultBoApis.stream().map(api -> new QBoApiVo(boId, api.getName(),
                api.getCode(), String.format(api.getUrl(), boId), api.getMethod())).collect(Collectors.toList());
    }

    String convertType(String type) {
        // StringUtils.lowerCase passes null through, so a null type returns null; otherwise
        // "DATETIME" becomes "datetime" and is then mapped below.
        type = StringUtils.lowerCase(type);

        if ("datetime".equals(type)) {
            type = "timestamp";
        }

        return type;
    }

    /**
     * Flattens an entity field and its config into the view object. The field's name becomes the
     * code and its Chinese name the display name.
     */
    QBoFieldVo convertField(IEntityField field) {
        QBoFieldVo boFieldVo = new QBoFieldVo();

        boFieldVo.setCode(field.name());
        boFieldVo.setName(field.cnName());
        boFieldVo.setType(convertType(field.type().getType()));
        boFieldVo.setDefaultValue(field.defaultValue());
        // Both the enum id and the enum code come from the same dictionary id.
        boFieldVo.setEnumId(field.dictId());
        boFieldVo.setEnumCode(field.dictId());
        // Every field is reported as editable, whatever its config says.
        boFieldVo.setEditable(true);
        boFieldVo.setSearchable(field.config().isSearchable());
        boFieldVo.setRequired(field.config().isRequired());
        // Uniqueness is taken from the config's identifier flag.
        boFieldVo.setUnique(field.config().isIdentifie());
        boFieldVo.setValidateRule(field.config().getValidateRegexString());
        boFieldVo.setDecimalPoint(field.config().getPrecision());
        boFieldVo.setMaxLength(field.config().getMax());

        return boFieldVo;
    }
}
