/*
 * Exposes generic REST endpoints over the entity classes held by the entity service. They list
 * entity classes and a class's field names, and they create, update, delete, query, import and
 * export records of a class chosen by its code in the path. Every record endpoint resolves the
 * class through load and then calls the entity service, whose Either results carry an error
 * message on the left and data on the right. Updates and deletes first read the current records
 * and pass them to the operation log service before changing data. Query and export parse a JSON
 * array of Param filters and run either an id lookup or a condition search.
 */
package com.calnelor.elephant.wilmar.image.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.dataoperatelog.DataOperateLogService;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StopWatch;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DataController extends BaseController {


    /**
     * Entity service used for every metadata and record call; most methods reach it through
     * getEntityService.
     */
    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * Receives the update and delete log entries written by save and delete.
     */
    @Autowired
    private DataOperateLogService dataOperateLogService;


    public EntityServiceWrapper getEntityService() {
        return entityService;
    }

    public DataOperateLogService getDataOperateLogService() {
        return dataOperateLogService;
    }

    /**
     * Returns one map per entity class known to the service, holding only its code and name.
     */
    @AuthorizedDefinition(authorization = false)
    @RequestMapping(value = "/data", method = RequestMethod.GET)
    public List<Map<String, String>> allEntity(HttpServletRequest request) {
        List<IEntityClass> entityClasses = entityService.getEntityClasss();
        return entityClasses.stream().map(entityClass -> {
            Map<String, String> entity = new HashMap<>();
            entity.put("code", entityClass.code());
            entity.put("name", entityClass.name());
            return entity;
        }).collect(Collectors.toList());
    }

    /**
     * Resolves an entity code to its class by unwrapping the loader's result with get; every
     * record endpoint goes through here, some of them more than once per request.
     */
    private IEntityClass load(String entityCode) {
        return getEntityService().loadByCode(entityCode).get();
    }

    /**
     * Lists the field names of the class, then those of its extended class if there is one, with
     * id and tenant_id moved to the front and the audit columns appended.
     */
    @AuthorizedDefinition(authorization = false)
    @RequestMapping(value = "/data/load/{entityCode}", method = RequestMethod.GET)
    public List<String> loadByCode(@PathVariable("entityCode") String entityCode) {
        IEntityClass entityClass = load(entityCode);
        List<String> fieldNames = entityClass.fields()
                .stream().map(field -> field.name())
                .collect(Collectors.toList());
        if (null != entityClass.extendEntityClass()) {
            fieldNames.addAll(entityClass.extendEntityClass()
                    .fields()
                    .stream()
                    .map(field -> field.name())
                    .collect(Collectors.toList()));
        }
        // removeAll drops every occurrence, so the insert at index 0 leaves one id and one
        // tenant_id, in that order, ahead of the rest; for example [name, id, code] becomes [id,
        // tenant_id, name, code].
        fieldNames.removeAll(Arrays.asList("id", "tenant_id"));
        fieldNames.addAll(0, Arrays.asList("id", "tenant_id"));
        List<String> defaults = Arrays.asList("create_time", "create_user_id", "create_user_name"
                , "update_time", "update_user_id", "update_user_name");
        // The six audit names are appended as a block whenever at least one of them is missing
        // from the list; if all six are already present, nothing is added.
        if (!fieldNames.containsAll(defaults)) {
            fieldNames.addAll(defaults);
        }
        return fieldNames;
    }

    /**
     * 插入或更新
     */
    @RequestMapping(value = "/data/save/{entityCode}", method = RequestMethod.POST)
    public Long save(@PathVariable("entityCode") String entityCode, @RequestBody JSONObject data) {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // A missing id selects create; any id selects an update of that record.
        Long id = data.getLong("id");
        // 创建
        if (id == null) {
            Either<String, Long> either = getEntityService().create(load(entityCode), data);
            if (either.isRight()) {
                id = either.get();
            } else {
                // A Left from create carries the error message, which is raised as
                // ElephantException.
                throw new ElephantException(either.getLeft());
            }

        } else {// 修改
            String content = null;
            // The old record is read and logged inside a try, so a failure in the lookup or the
            // logging is only logged and the update below still runs.
            try {
                // A Left from findOne is turned into null before serialising, so in that case the
                // log gets a value serialised from null instead of the old fields.
                content = JSON.toJSONString(getEntityService().findOne(load(entityCode), id).map(map->map).getOrElseGet(left ->null));
                getDataOperateLogService().updateOperate(authorizedUser.getTenantId(), "更新操作", entityCode, content, data.toJSONString(), authorizedUser.getUsername());
            }catch (Exception e){
                logger.error("插入操作日志异常",e);
            }

            logger.info("update:code:【{}】,userName:【{}】,oldValue:【{}】",entityCode,authorizedUser.getUsername(),content);

            // The update result is not checked; the request's id is returned either way.
            getEntityService().updateById(load(entityCode), id, data);


        }
        return id;
    }

    @RequestMapping(value = "/data/delete/{entityCode}", method = RequestMethod.DELETE)
    public Boolean delete(@PathVariable("entityCode") String entityCode, @RequestParam("ids[]") List<Long> ids) {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();


        String content = null;
        try {
            // Reads a snapshot of all rows to be deleted in one call before any deletion, so the
            // log holds their old values; failures here are only logged.
            content =  JSON.toJSONString(getEntityService().findByConditionWithIds(load(entityCode), ids,
                    new RequestBuilder().build()).map(map->map).getOrElseGet(left ->null));

            getDataOperateLogService().deleteOperate(authorizedUser.getTenantId(), "删除操作", entityCode, content, authorizedUser.getUsername());

        }catch (Exception e){
            logger.error("插入操作日志异常",e);
        }
        // Each id is deleted in its own call, and the class is resolved again each time; the
        // method returns true without inspecting the deleteOne results.
        ids.forEach(id -> {

            getEntityService().deleteOne(load(entityCode), id);
        });
        logger.info("delete:code:【{}】,userName:【{}】,oldValue:【{}】",entityCode,authorizedUser.getUsername(),content);
        return true;
    }


    @AuthorizedDefinition(authorization = false)
    @RequestMapping(value = "/data/{entityCode}/{id}", method = RequestMethod.GET)
    public Map<String, Object> get(@PathVariable("entityCode") String entityCode, @PathVariable("id") Long id) {
        Either<String, Map<String, Object>> either = getEntityService().findOne(load(entityCode), id);
        return either.getOrNull();
    }

    /**
     * Paged query where paramStr is a JSON array of Param objects. If one of them targets field
     * id, the search becomes an id lookup that ignores every other filter but keeps the paging.
     */
    @AuthorizedDefinition(authorization = false)
    @RequestMapping(value = "/data/{entityCode}", method = RequestMethod.GET)
    public ListResult<Map<String, Object>> get(@PathVariable("entityCode") String entityCode,
                                               Integer pageNo, Integer pageSize, @RequestParam("params") String paramStr) {
        StopWatch watch = new StopWatch("查询耗时统计");
        watch.start("查询组装");

        RequestBuilder builder = new RequestBuilder().pageNo(pageNo).pageSize(pageSize);
        List<Param> params = JSON.parseArray(paramStr, Param.class);

        // Only the first id parameter counts; for example values "3,7" give ids [3, 7], and a
        // non-numeric part makes parseLong throw.
        List<Long> ids = params.stream().filter(param -> "id".equals(param.field))
                .map(param -> Arrays.stream(param.values.split(",")).map(Long::parseLong).collect(Collectors.toList()))
                .findFirst().orElse(null);
        if (ValidatorUtil.isNotEmpty(ids)) {
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = getEntityService().findByConditionWithIds(load(entityCode), ids, builder.build());
            if (either.isLeft()) {
                throw new ElephantException(either.getLeft());
            }

            // The tuple's first element is the total count, widened to long for ListResult, and
            // the second is the page of rows.
            return new ListResult<>((long) either.get()._1, either.get()._2);
        }

        // Each filter becomes one condition whose operator gets the comma-split values, so "a,b"
        // passes two values.
        params.forEach(param -> builder.field(param.field, param.op, param.values.split(",")));
        // The stopwatch times request building and the service call separately; only this
        // condition path reaches the log line that prints the summary.
        watch.stop();
        watch.start("OQS耗时");
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = getEntityService().findByCondition(load(entityCode), builder.build());
        if (either.isLeft()) {
            throw new ElephantException(either.getLeft());
        }
        watch.stop();
        logger.info("总耗时：{}",watch.prettyPrint());
        return new ListResult<>((long) either.get()._1, either.get()._2);
    }


    /**
     * Creates one record per JSON object in order and returns the ids of those created. Objects
     * whose create returns Left are skipped without error, so the result can be shorter than the
     * input.
     */
    @RequestMapping(value = "/data/import/{entityCode}", method = RequestMethod.POST)
    public List<Long> importData(@PathVariable("entityCode") String entityCode, @RequestBody List<JSONObject> array) {
        List<Long> ids = new ArrayList<>();
        Either<String, Long> either = null;
        for (int i = 0; i < array.size(); i++) {
            JSONObject obj = array.get(i);
            either = getEntityService().create(load(entityCode), obj);
            if(either.isRight()){
                ids.add(either.get());
            }
        }
        return ids;
    }

    /**
     * Handles filters the same way as the paged query, but the builder has no page settings and
     * only the rows are returned, without the count.
     */
    @AuthorizedDefinition(authorization = false)
    @RequestMapping(value = "/data/export/{entityCode}", method = RequestMethod.GET)
    public List<Map<String, Object>> exportData(@PathVariable("entityCode") String entityCode, @RequestParam("params") String paramStr) {
        RequestBuilder builder = new RequestBuilder();
        List<Param> params = JSON.parseArray(paramStr, Param.class);
        List<Long> ids = params.stream().filter(param -> "id".equals(param.field))
                .map(param -> Arrays.stream(param.values.split(",")).map(Long::parseLong).collect(Collectors.toList()))
                .findFirst().orElse(null);
        if (ValidatorUtil.isNotEmpty(ids)) {
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = getEntityService().findByConditionWithIds(load(entityCode), ids, builder.build());
            if (either.isLeft()) {
                throw new ElephantException(either.getLeft());
            }

            return either.get()._2;
        }
        params.forEach(param -> builder.field(param.field, param.op, param.values.split(",")));

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = getEntityService().findByCondition(load(entityCode), builder.build());
        if (either.isLeft()) {
            throw new ElephantException(either.getLeft());
        }
        return either.get()._2;
    }

    /**
     * One filter from the params JSON, made of a field name, a condition operator and its values
     * as one comma-separated string.
     */
    public class Param {
        String field;
        ConditionOp op;
        String values;

        public Param(String field, ConditionOp op, String values) {
            this.field = field;
            this.op = op;
            this.values = values;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public ConditionOp getOp() {
            return op;
        }

        public void setOp(ConditionOp op) {
            this.op = op;
        }

        public String getValues() {
            return values;
        }

        public void setValues(String values) {
            this.values = values;
        }
    }
}
