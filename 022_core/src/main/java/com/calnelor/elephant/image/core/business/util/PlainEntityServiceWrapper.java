/*
 * Wraps entity reads and writes for a given entity code, and routes each call to one of two
 * stores. For `findOne`, `findByCondition`, `findByConditionWithIds`, `create` and `count`,
 * `repositoryFacade.isUseNewRepository` picks the path. True goes straight to
 * `dataStoreFacadeWrapper` with no timing or logging. Otherwise `plainEntityService` is called
 * inside a timer, and every outcome is logged through `logger`. A failure first goes to `warning`,
 * then is rethrown as `ElephantException`. Single updates and deletes always use
 * `dataStoreFacadeWrapper`. The bulk methods fan out on the thread pools or send one batch call,
 * depending on the `updateModel` setting.
 */
package com.calnelor.elephant.image.core.business.util;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.domain.repository.RepositoryFacade;
import com.calnelor.general.ultraman.store.UltramanDataStoreFacadeWrapper;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.service.PlainEntityService;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xplatalarm.service.XplatExceptionAlarmService;

import io.prometheus.client.Counter;
import io.prometheus.client.SimpleTimer;
import io.prometheus.client.Summary;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Deprecated
@Component
public class PlainEntityServiceWrapper {

    /**
     * Shared state: tenant and user identity are read from `contextService`, and the two bulk
     * thread pools are shared by every caller of this bean.
     */
    private static final Logger log = LoggerFactory.getLogger(PlainEntityServiceWrapper.class);
    private final ContextService contextService;
    private final PlainEntityService plainEntityService;
    private final Optional<XplatExceptionAlarmService> alarmService;

    private final Counter ultramanCounter;
    private final Summary ultramanSummary;
    private final ExecutorService updateThreadPool;
    private final ExecutorService deleteThreadPool;
    private final UltramanDataStoreFacadeWrapper dataStoreFacadeWrapper;
    /**
     * Field-injected, unlike the constructor-injected fields; it decides the store for each routed
     * call.
     */
    @Autowired
    private RepositoryFacade repositoryFacade;
    /**
     * Selects the bulk strategy: "1" (the default) runs one pooled task per item, "3" does the
     * same but copies the tenant code into each task, and any other value sends a single batch
     * call.
     */
    @Value("${xplat.updateModel:1}")
    private String updateModel;

    /**
     * Records the call duration in milliseconds in the summary, labelled by method name, then
     * writes one info line with the tenant and user from the current context and the JSON of the
     * params and result. For example, a duration of 0.25 s is observed as 250 and logged as 250ms.
     * It runs in `finally` blocks, so it also logs failed calls, with a null result.
     */
    private void logger(String methodName, String entityCode, Object result, double duration, Object... params){
        ultramanSummary.labels(methodName).observe(duration * 1000);

        String tenantId = contextService.get(ContextKeys.StringKeys.TENANTID_KEY);
        String tenantCode = contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY);
        Long userId = contextService.get(ContextKeys.LongKeys.ID);
        String userName = contextService.get(ContextKeys.StringKeys.USER_DISPLAYNAME);
        log.info("method:{},entity:{},userName:{},userId:{},tenantId:{},tenantCode:{},duration:{}ms,params:【{}】,result:【{}】",methodName,entityCode,userName,userId,tenantId,tenantCode,(long) (duration * 1000),JSONObject.toJSONString(params),JSONObject.toJSONString(result));
    }

    /**
     * Counts the failure under the method label, then raises an alarm if an alarm service is
     * present. The alarm carries the trace id, the given args plus the "env" system property, and
     * the local IP and host name.
     */
    private void warning(String methodName, Exception error, Object... args){
        ultramanCounter.labels(methodName).inc();

        String traceId = MDC.get("traceId");
        // The trace id is removed from the MDC even when no alarm service is configured, so later
        // log lines on this thread carry no trace id.
        MDC.remove("traceId");
        alarmService.ifPresent(service -> {
            List<Object> objs = new ArrayList<>(Arrays.asList(args));
            objs.add(System.getProperty("env"));
            try {
                InetAddress addr = InetAddress.getLocalHost();
                String ip=addr.getHostAddress();
                String hostName=addr.getHostName();
                objs.add(ip);
                objs.add(hostName);
            } catch (UnknownHostException ignored) {
            }
            service.createNotice(traceId, error, methodName, objs.toArray());
        });
    }

    /**
     * Writes creator id and name into the map only when the context holds non-empty values. The
     * creation time in epoch milliseconds is always set. This mutates the caller's map, and only
     * the legacy `create` path calls it.
     */
    private void createWrapper(Map<String, Object> entity){
        Long userId = contextService.get(ContextKeys.LongKeys.ID);
        String userName = contextService.get(ContextKeys.StringKeys.USER_DISPLAYNAME);
        if (ValidatorUtil.isNotEmpty(userId)) {
            entity.put(EntityMeta.Image.CREATE_USER_ID.code(),userId);
        }
        if (ValidatorUtil.isNotEmpty(userName)) {
            entity.put(EntityMeta.Image.CREATE_USER_NAME.code(),userName);
        }
        entity.put(EntityMeta.Image.CREATE_TIME.code(),System.currentTimeMillis());
    }

    /**
     * Same as `createWrapper` but for the update fields. `updateById` calls it on both store
     * paths, so every update map passed in gains these keys.
     */
    private void updateWrapper(Map<String, Object> entity){
        Long userId = contextService.get(ContextKeys.LongKeys.ID);
        String userName = contextService.get(ContextKeys.StringKeys.USER_DISPLAYNAME);
        if (ValidatorUtil.isNotEmpty(userId)) {
            entity.put(EntityMeta.Image.UPDATE_USER_ID.code(),userId);
        }
        if (ValidatorUtil.isNotEmpty(userName)) {
            entity.put(EntityMeta.Image.UPDATE_USER_NAME.code(),userName);
        }
        entity.put(EntityMeta.Image.UPDATE_TIME.code(),System.currentTimeMillis());
    }

    public IEntityClass loadByCode(String boCode) {
        // 代理通过
        return dataStoreFacadeWrapper.load(boCode);
    }

    /**
     * Returns null when the legacy service fails with a message that is empty or contains the
     * no-record text. Any other failure is alarmed and rethrown.
     */
    public Map<String, Object> findOne(String entityCode, long id) {
        IEntityClass entityClass = loadByCode(entityCode);
        Map<String, Object> result = null;

        // The new-repository path returns directly, without timing, logging or alarm handling.
        if (Boolean.TRUE.equals(repositoryFacade.isUseNewRepository(entityClass))) {
            result = dataStoreFacadeWrapper.findOneMapById(entityClass, id);
            return result;
        }
        SimpleTimer requestTimer = new SimpleTimer();
        try {
            result = plainEntityService.findOne(loadByCode(entityCode), id);
            return result;
        } catch (Exception e) {
            if (e.getMessage() != null && (e.getMessage().contains("未查询到记录") || e.getMessage().equals(""))) {
                return null;
            }
            warning("findOne", e, id);
            throw new ElephantException("findOne异常", e);
        } finally {
            logger("findOne", entityCode, result, requestTimer.elapsedSeconds(), id);
        }
    }

    public Integer deleteOne(String entityCode, Long id) {
        return dataStoreFacadeWrapper.deleteById(loadByCode(entityCode), id);
    }

    public Integer updateById(String entityCode, Long id, Map<String, Object> map) {
        updateWrapper(map);
        return dataStoreFacadeWrapper.updateById(loadByCode(entityCode), map, id);
    }

    /**
     * On the legacy path, any exception is alarmed with the request and wrapped; the new path
     * propagates its exceptions unchanged.
     */
    public DataCollection<Map<String, Object>> findByCondition(String entityCode, ConditionQueryRequest request) {
        IEntityClass entityClass = loadByCode(entityCode);

        // 判断是否走代理方式
        if (Boolean.TRUE.equals(repositoryFacade.isUseNewRepository(entityClass))) {
            return dataStoreFacadeWrapper.findCollectionMapByCondition(entityClass, request);
        }

        SimpleTimer requestTimer = new SimpleTimer();
        DataCollection<Map<String, Object>> result = null;
        try {
            result = plainEntityService.findByCondition(entityClass, request);
            return result;
        } catch (Exception e) {
            warning("findByCondition", e, request);
            throw new ElephantException("findByCondition异常", e);
        } finally {
            logger("findByCondition", entityCode, result, requestTimer.elapsedSeconds(), request);
        }
    }

    public DataCollection<Map<String, Object>> findByConditionWithIds(String entityCode, List<Long> ids, ConditionQueryRequest request) {
        IEntityClass entityClass = loadByCode(entityCode);
        // The new path looks records up by `ids` alone; the condition request is not passed on.
        if (Boolean.TRUE.equals(repositoryFacade.isUseNewRepository(entityClass))) {

            // 通过ids
            return dataStoreFacadeWrapper.findCollectionMapByIds(entityClass, ids);
        }

        SimpleTimer requestTimer = new SimpleTimer();
        DataCollection<Map<String, Object>> result = null;
        try {
            result = plainEntityService.findByConditionWithIds(entityClass, ids, request);
            return result;
        } catch (Exception e) {
            warning("findByConditionWithIds", e, ids, request);
            throw new ElephantException("findByConditionWithIds异常", e);
        } finally {
            logger("findByConditionWithIds", entityCode, result, requestTimer.elapsedSeconds(), ids, request);
        }
    }

    /**
     * Audit fields are added only on the legacy path, since the new-repository insert returns
     * before `createWrapper`.
     */
    public Long create(String entityCode, Map<String, Object> map) {
        IEntityClass entityClass = loadByCode(entityCode);
        if (Boolean.TRUE.equals(repositoryFacade.isUseNewRepository(entityClass))) {
            return dataStoreFacadeWrapper.insert(entityClass, map);
        }

        SimpleTimer requestTimer = new SimpleTimer();
        createWrapper(map);
        Long result = null;
        try {
            result = plainEntityService.create(entityClass, map);
        } catch (Exception e) {
            warning("create", e, map);
            throw new ElephantException("create异常", e);
        } finally {
            logger("create", entityCode, result, requestTimer.elapsedSeconds(), map);
        }
        // Reached only when `create` succeeded, because the catch block always throws.
        return result;
    }

    public Integer count(String entityCode, ConditionQueryRequest request) {
        IEntityClass entityClass = loadByCode(entityCode);
        if (Boolean.TRUE.equals(repositoryFacade.isUseNewRepository(entityClass))) {
            // The new store returns a `Long` count, which is narrowed here to an `Integer`.
            return dataStoreFacadeWrapper.count(entityClass, request).intValue();
        }
        SimpleTimer requestTimer = new SimpleTimer();
        Integer result = null;
        try {
            // Sets the caller's request to page 1, size 1 before counting; the caller's object
            // keeps these values afterwards.
            request.setPageNo(1);
            request.setPageSize(1);
            result = plainEntityService.count(entityClass,request);
        } catch (Exception e) {
            warning("count", e, request);
            throw new ElephantException("count异常", e);
        } finally {
            logger("count",entityCode,result,requestTimer.elapsedSeconds(),request);
        }
        return result;
    }

    public List<IEntityClass> getEntityClasss(){
        return plainEntityService.getEntityClasss();
    }

    /**
     * Returns the number of updated rows, which can be lower than `ids.size()`. In the pooled
     * modes a failing item counts as 0. For example, ids [7, 8] where 8 throws gives 1.
     */
    public Integer updateMulti(String entityCode, List<Long> ids, Map<String, Object> entity) {
        SimpleTimer requestTimer = new SimpleTimer();
        int requestSize = ids.size();
        int finishSize = 0;

        LogContext.setLogPoint("updateModel", updateModel);
        if("1".equals(updateModel)){
            // 并发调用
            List<Future<Integer>> futures = ids
                    .stream()
                    .map(id -> updateThreadPool.submit(() -> updateById(entityCode, id, new HashMap<>(entity))))
                    .collect(Collectors.toList());
            // Waits for the futures in submission order and sums their counts; an exception from
            // `get` turns that item's count into 0 rather than failing the whole call.
            finishSize = futures.stream().mapToInt(future -> {
                try {
                    return future.get();
                } catch (Exception e) {
                    e.printStackTrace();
                    return 0;
                }
            }).sum();
        }else if("3".equals(updateModel)) {
            // The tenant code is read on the calling thread so that each pooled task can set it on
            // its own worker thread before updating.
            String tenantCode = contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY);
            List<Future<Integer>> futures = ids
                    .stream()
                    .map(id -> updateThreadPool.submit(() -> {
                                try {
                                    String subTenantCode = contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY);
                                    if (StringUtils.isNotBlank(subTenantCode)) {
                                        log.error("plain updateMulti上下文异常，tenantCode:{}, subTenantCode:{}", tenantCode, subTenantCode);
                                    }
                                    // Overwrites any tenant code left on the worker thread. A
                                    // leftover non-blank value is only logged as an error, not
                                    // rejected.
                                    contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, tenantCode);
                                    return updateById(entityCode, id, new HashMap<>(entity));
                                } catch (Exception e) {
                                    log.error("plain updateMulti by ids更新异常", e);
                                } finally {
                                    // Clears the whole context of the thread that ran the task, so
                                    // the next task on a pooled worker does not inherit this
                                    // tenant.
                                    contextService.clear();
                                }
                                return 0;
                            }
                    ))
                    .collect(Collectors.toList());
            // Puts the captured tenant code back on the calling thread after submission. If a task
            // ran on this thread, its `finally` block would have cleared the context.
            contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, tenantCode);
            finishSize = futures.stream().mapToInt(future -> {
                try {
                    return future.get();
                } catch (Exception e) {
                    log.error("异步更新超时", e);
                    return 0;
                }
            }).sum();
        }else{
            // Batch mode: builds one copy of `entity` per id with the ticket ID key set to that
            // id, then sends all of them in a single `updateBatchMap` call.
            List<Map<String, Object>> entities = ids
                    .stream()
                    .map(id -> {
                        Map<String, Object> obj = new HashMap<>(entity);
                        obj.put(EntityMeta.Ticket.ID.code(), id);
                        return obj;
                    })
                    .collect(Collectors.toList());
            finishSize = dataStoreFacadeWrapper.updateBatchMap(loadByCode(entityCode), entities);
        }

        // The result logged is a summary text holding the requested and succeeded counts, not the
        // individual row results.
        logger("updateMulti",entityCode, String.format("请求%s条，成功%s条", requestSize, finishSize),requestTimer.elapsedSeconds(),ids, entity);
        return finishSize;
    }

    /**
     * Each map must carry its id under the image ID key. It is read through `String.valueOf` and
     * `safeStringToLong`, and items whose id is not positive are skipped and count 0.
     */
    public Integer updateMulti(String entityCode, List<Map<String, Object>> entities) {
        SimpleTimer requestTimer = new SimpleTimer();
        int requestSize = entities.size();
        int finishSize = 0;

        LogContext.setLogPoint("updateModel", updateModel);
        if("1".equals(updateModel)){
            // 并发调用
            List<Future<Integer>> futures = entities
                    .stream()
                    .map(entity -> updateThreadPool.submit(() -> {
                        long id = StringHelp.safeStringToLong(String.valueOf(entity.get(EntityMeta.Image.ID.code())));
                        if(id >0){
                            // The caller's map is passed without a copy, so `updateWrapper` adds
                            // the update audit fields to the caller's entities.
                            return updateById(entityCode, id, entity);
                        }
                        return 0;
                    }))
                    .collect(Collectors.toList());

            finishSize = futures.stream().mapToInt(future -> {
                try {
                    return future.get();
                } catch (Exception e) {
                    log.error("异步更新超时", e);
                    return 0;
                }
            }).sum();
        }else if("3".equals(updateModel)) {
            String tenantCode = contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY);
            List<Future<Integer>> futures = entities
                    .stream()
                    .map(entity -> updateThreadPool.submit(() -> {
                                try {
                                    String subTenantCode = contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY);
                                    if (StringUtils.isNotBlank(subTenantCode)) {
                                        log.error("plain deleteMulti上下文异常，tenantCode:{}, subTenantCode:{}", tenantCode, subTenantCode);
                                    }
                                    contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, tenantCode);
                                    // The id is parsed only after the tenant code is set, and
                                    // inside the try block, so a failure while reading it is
                                    // logged and counts as 0.
                                    long id = StringHelp.safeStringToLong(String.valueOf(entity.get(EntityMeta.Image.ID.code())));
                                    if (id > 0) {
                                        return updateById(entityCode, id, entity);
                                    }
                                } catch (Exception e) {
                                    log.error("plain updateMulti by entities更新异常", e);
                                } finally {
                                    contextService.clear();
                                }
                                return 0;
                            }
                    ))
                    .collect(Collectors.toList());
            contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, tenantCode);
            finishSize = futures.stream().mapToInt(future -> {
                try {
                    return future.get();
                } catch (Exception e) {
                    log.error("异步更新超时", e);
                    return 0;
                }
            }).sum();
        }else {
            // This branch resolves the entity class through `plainEntityService.loadByCode`,
            // whereas the other methods use `dataStoreFacadeWrapper.load`.
            finishSize = dataStoreFacadeWrapper.updateBatchMap(plainEntityService.loadByCode(entityCode), entities);
        }
        logger("updateMulti",entityCode, String.format("请求%s条，成功%s条", requestSize, finishSize),requestTimer.elapsedSeconds(),entities);
        return finishSize;
    }

    /**
     * Follows the same three modes as `updateMulti`, using `deleteThreadPool` and `deleteOne`. The
     * result is the summed count of deleted rows, and failed items count 0.
     */
    public Integer deleteMulti(String entityCode, List<Long> ids) {
        SimpleTimer requestTimer = new SimpleTimer();
        int requestSize = ids.size();
        int finishSize = 0;

        LogContext.setLogPoint("updateModel", updateModel);
        if("1".equals(updateModel)){
            // 并发调用
            List<Future<Integer>> futures = ids.stream().map(id -> deleteThreadPool.submit(() -> deleteOne(entityCode, id))).collect(Collectors.toList());
            finishSize = futures.stream().mapToInt(future -> {
                try {
                    return future.get();
                } catch (Exception e) {
                    log.error("异步删除超时", e);
                    return 0;
                }
            }).sum();
        }else if("3".equals(updateModel)) {
            String tenantCode = contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY);
            List<Future<Integer>> futures = ids
                    .stream()
                    .map(id -> deleteThreadPool.submit(() -> {
                                try {
                                    String subTenantCode = contextService.get(ContextKeys.StringKeys.TENANTCODE_KEY);
                                    if (StringUtils.isNotBlank(subTenantCode)) {
                                        log.error("plain deleteMulti上下文异常，tenantCode:{}, subTenantCode:{}", tenantCode, subTenantCode);
                                    }
                                    contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, tenantCode);
                                    return deleteOne(entityCode, id);
                                } catch (Exception e) {
                                    log.error("plain 删除异常", e);
                                } finally {
                                    contextService.clear();
                                }
                                return 0;
                            }
                    ))
                    .collect(Collectors.toList());
            contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, tenantCode);
            finishSize = futures.stream().mapToInt(future -> {
                try {
                    return future.get();
                } catch (Exception e) {
                    log.error("异步删除超时", e);
                    return 0;
                }
            }).sum();
        }else {
            // Any other mode deletes all ids with a single `deleteBatch` call.
            finishSize = dataStoreFacadeWrapper.deleteBatch(loadByCode(entityCode), ids);
        }
        logger("deleteMulti",entityCode, String.format("请求%s条，成功%s条",requestSize, finishSize),requestTimer.elapsedSeconds(),ids);
        return finishSize;
    }

    /**
     * `repositoryFacade` and `updateModel` are not set here; they are injected after construction
     * by field injection.
     */
    public PlainEntityServiceWrapper(ContextService contextService,
                                     PlainEntityService plainEntityService,
                                     Optional<XplatExceptionAlarmService> alarmService,
                                     Counter ultramanCounter,
                                     Summary ultramanSummary,
                                     ExecutorService updateThreadPool,
                                     ExecutorService deleteThreadPool,
                                     UltramanDataStoreFacadeWrapper dataStoreFacadeWrapper) {
        this.contextService = contextService;
        this.plainEntityService = plainEntityService;
        this.alarmService = alarmService;
        this.ultramanCounter = ultramanCounter;
        this.ultramanSummary = ultramanSummary;
        this.updateThreadPool = updateThreadPool;
        this.deleteThreadPool = deleteThreadPool;
        this.dataStoreFacadeWrapper = dataStoreFacadeWrapper;
    }
}
