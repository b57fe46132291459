/*
 * Serves the `/data-om` console endpoints for entity data and entity-class metadata. Batch delete
 * and modify loop over ids and hand each one to `QOmBoApiController`'s single-entity calls, then
 * collect each id's result code into one success map. The condition-based modify first runs a
 * capped query to find the matching rows. The read endpoints list entity classes with their parent
 * chains and relation summaries, paging them in memory. They also describe one class with URL
 * templates and its inherited fields, and report the app code and the audit entity's id.
 */
package com.calnelor.ultraman.oqsengine.data.om.controller;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.ultraman.oqsengine.data.om.audit.EnableOmAuditLog;
import com.calnelor.ultraman.oqsengine.data.om.enums.QErrorCode;
import com.calnelor.ultraman.oqsengine.data.om.util.CommonUtil;
import com.calnelor.ultraman.oqsengine.data.om.util.OmTenantUtil;
import com.calnelor.ultraman.oqsengine.data.om.vo.QAppInfo;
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
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.Relation;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.MetadataRepository;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldItem;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.Response;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.RowItem;

import java.util.Arrays;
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
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @ClassName QOmDataController
 */
@CrossOrigin
@RestController
@RequestMapping("/data-om")
public class QOmDataController {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Entity-class code that `getAppInfo` looks up to report the audit log entity's id.
     */
    private final String AUDIT_BO_CODE = "oqsengineSdkOmAuditLog";

    private final List<String> SYSTEM_BOS = Arrays.asList(AUDIT_BO_CODE);

    /**
     * Every per-entity delete, modify and query in this controller is delegated to this
     * controller.
     */
    @Autowired
    private QOmBoApiController qOmBoApiController;

    @Autowired
    private EntityService entityService;

    @Autowired
    private MetadataRepository metadataRepository;

    /**
     * No default is given, so the property must be set for the bean to be created.
     */
    @Value("${xplat.meta.oqsengine.data.om.app-code}")
    private String appCode;

    /**
     * Largest number of rows `batchModifyAll` may change in one request; defaults to 50000.
     */
    @Value("${xplat.meta.oqsengine.data.om.modify-limit:50000}")
    private Integer modifyLimit;

    /**
     * Templates only: each `%d` is filled with an entity-class id by `buildDefaultBoApis`, while
     * `{id}` is left for the client. For example, id 42 turns the first entry into
     * `/data-om/bos/42/entities/query`. The codes become the keys of the `api` map returned by
     * `getBo`.
     */
    private List<QBoApiVo> defaultBoApis = Lists.newArrayList(
            new QBoApiVo(null, "查询", "query", "/data-om/bos/%d/entities/query", "post")
            , new QBoApiVo(null, "单个查询", "queryOne", "/data-om/bos/%d/entities/{id}", "get")
            , new QBoApiVo(null, "创建", "create", "/data-om/bos/%d/entities", "post")
            , new QBoApiVo(null, "修改", "update", "/data-om/bos/%d/entities/{id}", "put")
            , new QBoApiVo(null, "删除", "delete", "/data-om/bos/%d/entities/{id}", "delete")
            , new QBoApiVo(null, "导入", "import", "/data-om/bos/%d/entities/import", "post")
            , new QBoApiVo(null, "导出", "export", "/data-om/bos/%d/entities/export", "post")
            , new QBoApiVo(null, "导入模板", "importTemplate", "/data-om/bos/%d/entities/import/template", "get")
    );

    /**
     * Used by `queryBos` to call `skipTenant` before all entity classes are read.
     */
    @Autowired
    OmTenantUtil omTenantUtil;

    /**
     * 批量删除
     *
     * @param boId     对象id
     * @param payload  批量删除参数集
     * @param version
     * @return 批量删除处理结果
     */
    @EnableOmAuditLog
    @DeleteMapping("/bos/{boId}/entities")
    public ResponseEntity<Response<Object>> batchDelete(@PathVariable String boId
            , @RequestBody QDeletePayload payload, @RequestParam(required = false, value = "v") String version) {

        logger.info("batch delete payload: " + JSON.toJSONString(payload));

        Map<String, String> respMap = Maps.newHashMap();
        // `includes` must be non-null, since the for-each would throw on null. Each id is deleted
        // by its own call, and a failure does not stop the remaining ids.
        for (String id : payload.getIncludes()) {
            ResponseEntity<Response<String>> res = qOmBoApiController.singleDelete(boId, id, version, null);
            // Keyed by id, so a duplicated id keeps only the code of its last call.
            respMap.put(id, res.getBody().getCode());
            // Any status other than 200 or 202 is only logged; the id's code in the map is how the
            // caller learns of the failure.
            if (200 != res.getStatusCode().value() && 202 != res.getStatusCode().value()) {
                logger.error("boId:{}, id:{}, msg:{}", boId, id, res.getBody().getMessage());
            }
        }

        // Returned as success even when some deletes failed, so callers must check the per-id
        // codes.
        return CommonUtil.buildSuccessResp(respMap);
    }

    /**
     * 批量修改
     *
     * @param boId          对象id
     * @param version
     * @param modifyPayload 批量修改参数集
     * @return
     */
    @EnableOmAuditLog
    @PutMapping("/bos/{boId}/entities")
    public ResponseEntity<Response<Object>> batchModify(@PathVariable String boId, @RequestParam(required = false, value = "v") String version
            , @RequestBody QModifyPayload modifyPayload) {

        logger.info("batch modify payload: " + JSON.toJSONString(modifyPayload));

        Map<String, String> respMap = Maps.newHashMap();

        for (String id : modifyPayload.getIncludes()) {
            // One body map is shared by all iterations, and its `id` entry is overwritten before
            // each call, so each `singleModify` sees the current id.
            Map<String, Object> body = modifyPayload.getBody();
            body.put("id", id);

            // A non-numeric id makes `Long.parseLong` throw, which ends the loop with the earlier
            // ids already modified.
            ResponseEntity<Response<String>> res = qOmBoApiController.singleModify(boId, Long.parseLong(id), version, body);
            respMap.put(id, res.getBody().getCode());
            if (200 != res.getStatusCode().value() && 202 != res.getStatusCode().value()) {
                logger.error("boId:{}, id:{}, msg:{}", boId, id, res.getBody().getMessage());
            }
        }
        return CommonUtil.buildSuccessResp(respMap);
    }

    /**
     * 批量修改
     *
     * @param boId         对象id
     * @param version
     * @param modifyPayload 批量修改参数集
     * @return
     */
    @EnableOmAuditLog
    @PutMapping("/bos/{boId}/entities/all")
    public ResponseEntity<Response<Object>> batchModifyAll(@PathVariable String boId, @RequestParam(required = false, value = "v") String version
            , @RequestBody QConditionModifyPayload modifyPayload) {
        // Refuses a request without at least one filter field, so a modify never runs over the
        // whole entity. The refusal is returned with status 202, not an error status.
        if (null == modifyPayload.getCondition() || null == modifyPayload.getCondition().getConditions()
            || null == modifyPayload.getCondition().getConditions().getFields() || modifyPayload.getCondition().getConditions().getFields().isEmpty()){
            return new ResponseEntity(Response.Error("请添加筛选条件"), HttpStatus.ACCEPTED);
        }
        // Only page 1 is read, sized one row past modifyLimit, so the modifyLimit check below
        // refuses the request when more rows match than the limit allows.
        modifyPayload.getCondition().setPageNo(1);
        modifyPayload.getCondition().setPageSize(modifyLimit + 1);
        ResponseEntity<Response<RowItem<Map<String, Object>>>> result;
        //查询所有id
        result = qOmBoApiController.conditionQuery(boId, version, modifyPayload.getCondition(), null);
        List<Map<String, Object>> rows = result.getBody().getResult().getRows();
        // With the default limit, the page holds up to 50001 rows. Exactly 50001 rows means at
        // least one more than 50000 matched, so nothing is modified.
        if (rows.size() > modifyLimit) {
            return new ResponseEntity(Response.Error("筛选结果超过修改上限" + modifyLimit + "条"), HttpStatus.ACCEPTED);
        }
        logger.info("batch modify all datas: " + JSON.toJSONString(rows));
        Map<Object, String> respMap = Maps.newHashMap();
        for (Map<String, Object> row : rows) {
            Map<String, Object> body = modifyPayload.getBody();
            // The raw row id is stored in the body, while the path id below is parsed from it.
            body.put("id", row.get("id"));
            // Row ids must come back as Strings, or the cast throws partway through the loop.
            ResponseEntity<Response<String>> res = qOmBoApiController.singleModify(boId, Long.parseLong((String)row.get("id")), version, body);
            respMap.put(row.get("id"), res.getBody().getCode());
            if (200 != res.getStatusCode().value() && 202 != res.getStatusCode().value()) {
                logger.error("boId:{}, id:{}, msg:{}", boId, row.get("id"), res.getBody().getMessage());
            }
        }
        return CommonUtil.buildSuccessResp(respMap);
    }

    /**
     * QueryForm 查询对象列表数据
     *
     * @param queryBoVo
     * @return
     */
    @GetMapping("/bos")
    public QDataResponse<QPageInfo> queryBos(QPageVo queryBoVo) {
        // Tenant filtering is skipped before the full list of entity classes is read.
        omTenantUtil.skipTenant();
        List<IEntityClass> entityClasss = entityService.getEntityClasss();

        // Case-sensitive substring match on either name or code; an empty or null text keeps every
        // class.
        if (!StringUtils.isEmpty(queryBoVo.getText())) {
            entityClasss = entityClasss.stream()
                    .filter(entityClass -> (entityClass.name().contains(queryBoVo.getText()) || entityClass.code().contains(queryBoVo.getText())))
                    .collect(Collectors.toList());
        }

        List<QBoInfo> qBoInfos;
        qBoInfos = entityClasss.stream().map(entityClass -> {
            QBoInfo qBoInfo = new QBoInfo();
            qBoInfo.setId(entityClass.id());
            qBoInfo.setCode(entityClass.code());
            qBoInfo.setName(entityClass.name());

            // Builds the ancestor chain by reloading each parent by code. For C extends B extends
            // A, the chain is "B/A". The walk stops when there is no parent or when a load by code
            // finds nothing.
            String parentBoNames = "";
            IEntityClass extendEntityClass = null;
            if (entityClass.extendEntityClass() != null) {
                parentBoNames = entityClass.extendEntityClass().code();
                extendEntityClass = entityService.loadByCode(entityClass.extendEntityClass().code()).orElse(null);
            }
            while (extendEntityClass != null && extendEntityClass.extendEntityClass() != null) {
                parentBoNames += "/" + extendEntityClass.extendEntityClass().code();
                extendEntityClass = entityService.loadByCode(extendEntityClass.extendEntityClass().code()).orElse(null);
            }
            qBoInfo.setParentBoName(parentBoNames);

            String relationBoNames = "";
            // Codes of the associated entity classes, de-duplicated, sorted and joined with "/".
            if (entityClass.entityClasss() != null) {
                relationBoNames = entityClass.entityClasss().stream().map(IEntityClass::code).distinct().sorted().collect(Collectors.joining("/"));
            }
            String pRelationBoNames = "";
            // Only the direct parent's associations are included here, not those of further
            // ancestors.
            if (entityClass.extendEntityClass() != null && entityClass.extendEntityClass().entityClasss() != null) {
                pRelationBoNames = entityClass.extendEntityClass().entityClasss().stream().map(IEntityClass::code).distinct().sorted().collect(Collectors.joining("/"));
            }
            qBoInfo.setRelationBoNames(getRelationBoNames(relationBoNames, pRelationBoNames));

            // `ManyToMany` is listed in both the to-many set and the other set, so such relations
            // appear in both strings.
            qBoInfo.setToOneRelBoNames(getRelationBoNamesByType(entityClass, Arrays.asList("ManyToOne", "OneToOne")));
            qBoInfo.setToManyRelBoNames(getRelationBoNamesByType(entityClass, Arrays.asList("OneToMany", "ManyToMany")));
            qBoInfo.setOtherRelBoNames(getRelationBoNamesByType(entityClass, Arrays.asList("MultiValues", "ManyToMany")));


            return qBoInfo;
        }).collect(Collectors.toList());

        //手工分页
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
        // The total counts the classes left after the text filter and before paging.
        pageInfo.setTotal(entityClasss.size());

        response.setResult(pageInfo);

        return response;
    }

    /**
     * QueryForm 查询单个BO详细
     *
     * @param boCode
     * @return
     */
    @GetMapping("/bos/{boCode}")
    public QDataResponse getBo(@PathVariable String boCode) {
        // Looked up by code, although the generated URLs below carry the numeric id.
        Optional<IEntityClass> optional = entityService.loadByCode(boCode);
        if (optional.isPresent()) {
            IEntityClass entityClass = optional.get();
            QBoResult boResult = new QBoResult();

            // Turned into a map from API code to its url and method, for example `"query" -> {url,
            // method}`.
            List<QBoApiVo> boApis = buildDefaultBoApis(entityClass.id());
            Map<String, Map> apis = Maps.newHashMap();
            boApis.stream().forEach(bApi -> {
                Map<String, String> mApi = Maps.newHashMap();
                mApi.put("url", bApi.getUrl());
                mApi.put("method", bApi.getMethod());
                apis.put(bApi.getCode(), mApi);
            });

            boResult.setApi(apis);

            List<QBoFieldVo> boFieldVos = entityClass.fields().stream()
                    .filter(field -> filterFields(field))
                    .map(this::convertField)
                    .collect(Collectors.toList());

            // Own fields come first, then each ancestor's fields, nearest first. Duplicate field
            // names are kept. The walk stops at a class with no parent or with null parent fields,
            // or when reloading the parent by code finds nothing.
            while (null != entityClass && null != entityClass.extendEntityClass()
                    && null != entityClass.extendEntityClass().fields()) {
                boFieldVos.addAll(entityClass.extendEntityClass().fields().stream()
                        .filter(field -> filterFields(field))
                        .map(this::convertField)
                        .collect(Collectors.toList()));

                entityClass = entityService.loadByCode(entityClass.extendEntityClass().code()).orElse(null);
            }

            boResult.setFields(boFieldVos);

            return QDataResponse.ok(boResult);

        } else {
            // An unknown code gives a failure with an empty message.
            return QDataResponse.fail("");
        }

    }

    /**
     * QueryForm 获取appcode
     *
     * @return
     */
    @GetMapping("/appcode")
    public QDataResponse<String> getAppCode() {
        return QDataResponse.ok(appCode);
    }

    /**
     * QueryForm 获取应用信息
     *
     * @return
     */
    @GetMapping("/appinfo")
    public QDataResponse<QAppInfo> getAppInfo() {
        QAppInfo qAppInfo = new QAppInfo();
        // The app code is null when the repository has no current app.
        qAppInfo.setAppCode(metadataRepository.getCurrentApp() == null ? null : metadataRepository.getCurrentApp().getAppCode());
        Optional<IEntityClass> auditBoEntityClassOptl = entityService.loadByCode(AUDIT_BO_CODE);
        // The audit id is null when the audit entity class cannot be loaded.
        qAppInfo.setAuditBoId(auditBoEntityClassOptl.isPresent() ? Long.valueOf(auditBoEntityClassOptl.get().id()) : null);
        return QDataResponse.ok(qAppInfo);
    }

    /**
     * Each entry is a new object, so the shared templates keep their `%d` for later calls.
     */
    List<QBoApiVo> buildDefaultBoApis(Long boId) {
        return null == defaultBoApis ? Lists.newArrayList() : defaultBoApis.stream().map(api -> new QBoApiVo(boId, api.getName(), api.getCode()
                , String.format(api.getUrl(), boId), api.getMethod())).collect(Collectors.toList());
    }

    /**
     * Lower-cases the type, and `StringUtils` keeps null as null. It then renames two values:
     * "DateTime" becomes "timestamp" and "Long" becomes "serialNo". Any other value, such as
     * "String", is returned lower-cased as "string".
     */
    String convertType(String type) {
        type = StringUtils.lowerCase(type);
        if ("datetime".equals(type)) {
            type = "timestamp";
        } else if ("long".equals(type)) {
            type = "serialNo";
        }
        return type;
    }

    QBoFieldVo convertField(IEntityField field) {
        QBoFieldVo boFieldVo = new QBoFieldVo();
        boFieldVo.setCode(field.name());
        // The display name falls back to the field's own name when there is no Chinese name.
        if (StringUtils.isEmpty(field.cnName())) {
            boFieldVo.setName(field.name());
        } else {
            boFieldVo.setName(field.cnName());
        }
        boFieldVo.setType(convertType(field.type().getType()));
        boFieldVo.setDefaultValue(field.defaultValue());
        // The dictionary id fills both the enum id and the enum code.
        boFieldVo.setEnumId(field.dictId());
        boFieldVo.setEnumCode(field.dictId());
        boFieldVo.setEditable(true);
        boFieldVo.setSearchable(field.config().isSearchable());
        boFieldVo.setRequired(field.config().isRequired());
        // Uniqueness comes from the field config's `isIdentifie` flag.
        boFieldVo.setUnique(field.config().isIdentifie());
        boFieldVo.setValidateRule(field.config().getValidateRegexString());
        boFieldVo.setDecimalPoint(field.config().getPrecision());
        boFieldVo.setMaxLength(field.config().getMax());
        return boFieldVo;
    }

    /**
     * Builds the same view from a `FieldItem`. Only the value "1" counts as required. An empty
     * precision or max length becomes 0, and a non-numeric one makes `valueOf` throw.
     */
    QBoFieldVo convertField2(FieldItem field) {
        QBoFieldVo boFieldVo = new QBoFieldVo();
        boFieldVo.setCode(field.getCode());
        boFieldVo.setName(field.getName());
        boFieldVo.setType(field.getType());
        boFieldVo.setDefaultValue(field.getDefaultValue());
        boFieldVo.setEnumId(field.getDictId());
        boFieldVo.setEnumCode(field.getEnumCode());
        boFieldVo.setEditable(true);
        boFieldVo.setSearchable(true);
        boFieldVo.setRequired("1".equals(field.getRequired()));
        boFieldVo.setUnique(false);
        boFieldVo.setValidateRule(null);
        boFieldVo.setDecimalPoint(StringUtils.isEmpty(field.getPrecision()) ? 0 : Integer.valueOf(field.getPrecision()));
        boFieldVo.setMaxLength(StringUtils.isEmpty(field.getMaxLength()) ? 0 : Long.valueOf(field.getMaxLength()));
        return boFieldVo;
    }

    /**
     * Combines a class's own names with its parent's. ("X/Y", "Z") gives "X/Y, 父：Z", ("", "Z")
     * gives "父：Z", and both empty gives "".
     */
    String getRelationBoNames(String child, String parent) {
        if (!StringUtils.isEmpty(child) && !StringUtils.isEmpty(parent)) {
            return String.format("%s, 父：%s", child, parent);
        } else if (!StringUtils.isEmpty(child)) {
            return child;
        } else if (!StringUtils.isEmpty(parent)) {
            return String.format("父：%s", parent);
        } else {
            return "";
        }
    }

    /**
     * Keeps relations whose type is in `relTypes` and takes their target class names,
     * de-duplicated, sorted and joined with "/". The class itself and its direct parent are each
     * handled this way before being merged by `getRelationBoNames`.
     */
    String getRelationBoNamesByType(IEntityClass entityClass, List<String> relTypes) {
        String relationBoNames = "";
        if (entityClass.relations() != null) {
            relationBoNames = entityClass.relations().stream().filter(rel -> relTypes.contains(rel.getRelationType())).map(Relation::getEntityClassName).distinct().sorted().collect(Collectors.joining("/"));
        }
        String pRelationBoNames = "";
        if (entityClass.extendEntityClass() != null && entityClass.extendEntityClass().relations() != null) {
            pRelationBoNames = entityClass.extendEntityClass().relations().stream().filter(rel -> relTypes.contains(rel.getRelationType())).map(Relation::getEntityClassName).distinct().sorted().collect(Collectors.joining("/"));
        }
        return getRelationBoNames(relationBoNames, pRelationBoNames);
    }

    /**
     * Drops fields whose name is null or empty, so both `getBo` and the field conversion see only
     * named fields.
     */
    boolean filterFields(IEntityField field) {
        return !StringUtils.isEmpty(field.name());
    }
}
