/*
 * Wraps the engine's entity service, which is the same interface this class implements, adding
 * alarms, lookup of entity classes by enum, paging defaults and row mapping. Most methods delegate
 * to the injected entityService. When that service returns a Left or throws, warning sends an
 * alarm through AlarmService and then throws UltramanException, so callers of those methods get an
 * exception rather than the Left. Methods that take an EntityEnum first resolve the entity class
 * by code through getEntityClass and then call the IEntityClass overloads. Several query helpers
 * write page number and size into the caller's ConditionQueryRequest, so a request object that is
 * reused keeps those values. The WhenCompletable methods go through EntityFacade instead: they
 * block on the future, pass the current context map and raise no alarm.
 */
package com.calnelor.elephant.archives.core.business.util;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.entity.BaseEntity;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.infrastructure.port.AlarmService;
import com.calnelor.elephant.basecommon.exception.UltramanException;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.OperationResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.CreateOneResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.DeleteOneResult;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.UpdateOneResult;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

@Component
public class EntityServiceWrapper implements EntityService {

    /**
     * Logger named "ULTRAMAN" rather than after this class; findByCondition writes each query to
     * it at info level.
     */
    private static final Logger log  = LoggerFactory.getLogger("ULTRAMAN");

    @Resource
    private EntityFacade entityFacade;

    @Autowired
    private ContextService contextService;

    /**
     * Delegate that receives nearly every call; it has the same interface this wrapper implements.
     */
    @Autowired
    private com.calnelor.ultraman.oqsengine.sdk.service.EntityService entityService;

    @Autowired
    private AlarmService alarmService;

    /**
     * Reports the method name, error and arguments to AlarmService, then throws UltramanException
     * with the error as cause, so the calling method does not continue past this call.
     */
    private void warning(String methodName, Exception error, Object... args) {
        alarmService.warning(methodName, error, args);
        throw new UltramanException("奥特曼调用异常:methodName:" + methodName, error);
    }

    /**
     * Looks up the entity class by code; an unknown code raises BusinessException instead of
     * returning an empty Optional, so callers never receive null.
     */
    public IEntityClass getEntityClass(String entityCode) {
        Optional<IEntityClass> optionalEntityClass = entityService.loadByCode(entityCode);
        return optionalEntityClass.orElseThrow(()-> new BusinessException("未找到奥特曼配置的" + entityCode +"对象"));
    }

    public IEntityClass getEntityClass(EntityEnum entityEnum) {
        Optional<IEntityClass> optionalEntityClass = entityService.loadByCode(entityEnum.getValue());
        return optionalEntityClass.orElseThrow(()-> new BusinessException("未找到奥特曼配置的" + entityEnum.getValue() +"对象"));
    }

    @Override
    public CompletionStage<OperationResult> prepare(IEntityClass entityClass) {
        return entityService.prepare(entityClass);
    }

    @Override
    public Optional<IEntityClass> load(String boId) {
        return entityService.load(boId);
    }

    @Override
    public Optional<IEntityClass> load(String boId, String version) {
        return entityService.load(boId, version);
    }

    @Override
    public Optional<IEntityClass> loadByCode(String boCode) {
        return entityService.loadByCode(boCode);
    }

    @Override
    public Optional<IEntityClass> loadByCode(String boCode, String version) {
        return entityService.loadByCode(boCode, version);
    }

    /**
     * A Left from the transaction is alarmed and turned into an exception, so callers only ever
     * get a Right back.
     */
    @Override
    public <T> Either<String, T> transactionalExecute(Callable<T> executeFunction) {
        Either<String, T> either =  entityService.transactionalExecute(executeFunction);
        if (either.isLeft()) {
            warning("transactionalExecute", new UltramanException(either.getLeft()));
        }
        return either;
    }

    /**
     * Queries by id equality, limited to page 1 with size 1, so at most the first match is used.
     * When nothing matches it returns a Right holding a new mutable HashMap rather than a Left, so
     * callers test for emptiness instead of calling isLeft.
     */
    public Either<String, Map<String, Object>> findOne(IEntityClass entityClass, long id) {
        RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.eq, id)
                .pageNo(1).pageSize(1);
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass, builder.build());
        if (either.isLeft()) {
            warning("findOne", new UltramanException(either.getLeft()), entityClass.code(), builder);
        } else {
            List<Map<String, Object>> maps = either.get()._2;
            if (maps.size() > 0) {
                return Either.right(maps.get(0));
            }
        }
        return Either.right(Maps.newHashMap());
    }

    public Either<String, Map<String, Object>> findOne(EntityEnum entityEnum, long id) {
        return findOne(getEntityClass(entityEnum.getValue()), id);
    }

    /**
     * Sets no paging itself, because findOneByCondition forces page 1 with size 1. An empty result
     * gives null without calling toEntityFunction.
     */
    public <T> T findOne(EntityEnum entityEnum, long id, Function<Map<String, Object>, T> toEntityFunction) {
        RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.eq, id);
        Map<String, Object> one = findOneByCondition(entityEnum, builder.build());
        return MapUtils.isEmpty(one)? null: toEntityFunction.apply(one);
    }

    @Override
    public <T> Either<String, T> retryExecute(String s, Supplier<Either<String, T>> supplier) {
        return entityService.retryExecute(s, supplier);
    }

    /**
     * Turns the engine result into a count: 0 on a Left and 1 on any Right, whatever its value. No
     * alarm is raised, so deleteByCondition can keep going after a failed delete.
     */
    public Integer deleteOne(EntityEnum entityEnum, Long id) {
        IEntityClass entityClass = getEntityClass(entityEnum.getValue());
        Either<String, Integer> result = deleteOne(entityClass, id);
        return result.isLeft() ? 0 : 1;
    }

    @Override
    public Either<String, Integer> deleteOne(IEntityClass entityClass, Long id) {
        return entityService.deleteOne(entityClass, id);
    }

    /**
     * If the incoming request has no page size, allPages is true and the loop keeps deleting.
     * findAllByCondition sets page 1 and size 1000 on this same request, so each later round reads
     * the first page again once its rows are gone. For example, 2500 matches give batches of 1000,
     * 1000 and 500; the last batch is under the size, so 2500 is returned. A request that already
     * has a page size gets a single batch.
     */
    public long deleteByCondition(EntityEnum entityEnum, ConditionQueryRequest conditionQueryRequest) {
        final ConditionQueryRequest request = RequestParser.parse(conditionQueryRequest).item("id").getRequest();
        // Must be read before the first fetch, because findByConditionAll then sets the size on
        // this same request object.
        final boolean allPages = null == request.getPageSize();
        long total = 0;
        // Rounds end when paging was explicit, when no delete in a round succeeded (otherwise the
        // same rows would be read again without end), or when a round returns fewer rows than the
        // page size.
        while (true) {
            List<Map<String, Object>> deleteDatas = findAllByCondition(entityEnum, request);
            int deleted = 0;
            // delete eagerly; a sized stream's count() may skip the mapping step
            for (Map<String, Object> d : deleteDatas) {
                deleted += deleteOne(entityEnum, MapUtils.getLong(d, "id"));
            }
            total += deleteDatas.size();
            // Returns the number of rows found over all batches, not the number actually deleted;
            // a failed deleteOne still counts.
            if (!allPages || deleted == 0 || deleteDatas.size() < request.getPageSize()) {
                return total;
            }
        }
    }

    /**
     * Calls EntityFacade with the current context from contextService and blocks on join until the
     * delete finishes. A Left keeps only the DeleteOneResult message and raises no alarm.
     */
    public Either<String, Integer> deleteOneByIdWhenCompletableFuture(IEntityClass entityClass, Long id) {
        Either<DeleteOneResult, Integer> either = entityFacade
                .deleteOne(entityClass, id, contextService.getAll()).toCompletableFuture().join();
        return either.isLeft() ? Either.left(either.getLeft().getMessage()) : Either.right(either.get());
    }

    /**
     * A Left is alarmed and thrown, so callers only see a Right.
     */
    public Either<String, Integer> updateById(EntityEnum entityEnum, Long id, Map<String, Object> entity) {
        Either<String, Integer> either = updateById(getEntityClass(entityEnum.getValue()), id, entity);
        if (either.isLeft()) {
            warning("updateById", new UltramanException(either.getLeft()), entityEnum.getValue(), id);
        }
        return either;
    }

    @Override
    public Either<String, Integer> updateById(IEntityClass entityClass, Long id, Map<String, Object> entity) {
        // Writes update_time, in epoch milliseconds, into the caller's map. The map passed in must
        // therefore be mutable, and it keeps the stamp afterwards.
        entity.put("update_time", System.currentTimeMillis());
        return entityService.updateById(entityClass, id, entity);
    }

    /**
     * Calls the delegate directly, so no update_time is added here, and it resolves the entity
     * class again for each id. Distinct error messages are collected, and the result is a Left
     * only when no row was updated. For example, ids 1, 2 and 3 with two one-row successes and one
     * failure give Right(2), and the error is dropped. An empty id list gives a Left of "[]".
     */
    public Either<String, Integer> updateByIds(EntityEnum entityEnum, List<Long> ids, Map<String, Object> entity) {
        Set<String> errors = CollectionUtil.newHashSet();
        int row = 0;

        for (Long id : ids) {
            Either<String, Integer> either = entityService.updateById(getEntityClass(entityEnum.getValue()), id, entity);
            if (either.isLeft()) {
                errors.add(either.getLeft());
            } else {
                row += either.get();
            }
        }
        return row == 0  ? Either.left(errors.toString()) : Either.right(row);
    }

    /**
     * Same facade path as deleteOneByIdWhenCompletableFuture: it blocks on join, a Left is reduced
     * to its message, and no update_time is added.
     */
    public Either<String, Integer> updateByIdWhenCompletableFuture(IEntityClass entityClass, Long id, Map<String, Object> entity) {
        Either<UpdateOneResult, Integer> either =
                entityFacade.updateById(entityClass, id, entity, contextService.getAll())
                        .toCompletableFuture().join();
        return either.isLeft() ? Either.left(either.getLeft().getMessage()) : Either.right(either.get());
    }

    public Either<String, Integer> updateBySelective(EntityEnum entityEnum, ConditionQueryRequest conditionQueryRequest, Map<String, Object> updateMap) {
        IEntityClass entityClass = getEntityClass(entityEnum.getValue());
        return updateByCondition(entityClass, conditionQueryRequest, updateMap);
    }

    /**
     * Updates every row on the page that the request returns; the request's own paging applies and
     * nothing here widens it. Each id is read with CommonTools.getLong, and no update_time is
     * added. The Left rule is the same as in updateByIds, and an empty match gives the Left
     * "未找到有效数据" without an alarm.
     */
    public Either<String, Integer> updateByCondition(IEntityClass entityClass, ConditionQueryRequest conditionQueryRequest, Map<String, Object> updateMap) {
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> queryEither = entityService.findByCondition(entityClass, conditionQueryRequest);
        if (queryEither.isLeft()) {
            warning("updateByCondition", new UltramanException(queryEither.getLeft()), entityClass.code(), conditionQueryRequest);
            return Either.left(queryEither.getLeft());
        }
        List<Map<String, Object>> updateData = queryEither.get()._2;
        if (CollectionUtils.isEmpty(updateData)) {
            return Either.left("未找到有效数据");
        }
        Set<String> errors = CollectionUtil.newHashSet();
        int row = 0;
        for (Map<String, Object> data : updateData) {
            Either<String, Integer> either = entityService.updateById(entityClass, CommonTools.getLong(data.get("id")), updateMap);
            if (either.isLeft()) {
                errors.add(either.getLeft());
            } else {
                row += either.get();
            }
        }
        return row == 0  ? Either.left(errors.toString()) : Either.right(row);
    }

    @Override
    public Either<String, Integer> replaceById(IEntityClass entityClass, Long id, Map<String, Object> entity) {
        // A Left is alarmed with the entity serialized to JSON, then thrown.
        Either<String, Integer> either = entityService.replaceById(entityClass, id, entity);
        if (either.isLeft()) {
            warning("replaceById", new UltramanException(either.getLeft()), entityClass.code(), id, JSON.toJSONString(entity));
        }
        return either;
    }

    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> findByCondition(IEntityClass entityClass, ConditionQueryRequest queryRequest) {
        if (log.isInfoEnabled()) {
            log.info("findByCondition,class:{},condition:{}", entityClass.code(), queryRequest);
        }
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass, queryRequest);
        if (either.isLeft()) {
            warning("findByCondition", new UltramanException(either.getLeft()), entityClass.code(), queryRequest);
        }
        return either;
    }

    /**
     * Keeps the engine's total count as the first element and maps each row of the returned page
     * with toEntityFunction.
     */
    public <T> Tuple2<Integer, List<T>> findByCondition(
            EntityEnum entityEnum, ConditionQueryRequest queryRequest,
            Function<Map<String, Object>, T> toEntityFunction) {
        IEntityClass entityClass = getEntityClass(entityEnum.getValue());
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> condition
                = findByCondition(entityClass, queryRequest);
        if (condition.isRight()) {
            return Tuple.of(condition.get()._1,
                    condition.get()._2.stream().map(toEntityFunction).collect(Collectors.toList()));
        }
        return Tuple.of(0, Collections.emptyList());
    }

    public <T> List<T> findAllByCondition(
            EntityEnum entityEnum, ConditionQueryRequest queryRequest,
            Function<Map<String, Object>, T> toEntityFunction) {
        // Reads only one page: findByConditionAll defaults an unpaged request to page 1 of 1000
        // rows.
        List<Map<String, Object>> conditionAll = findByConditionAll(getEntityClass(entityEnum.getValue()), queryRequest);
        return conditionAll.stream().map(toEntityFunction).collect(Collectors.toList());
    }


    public List<Map<String, Object>> findAllByCondition(EntityEnum entityEnum, ConditionQueryRequest queryRequest) {
        IEntityClass entityClass = getEntityClass(entityEnum.getValue());
        return findByConditionAll(entityClass, queryRequest);
    }

    /**
     * Fills a missing page number with 1 and a missing size with 1000 on the caller's request
     * object, then returns only that page's rows.
     */
    public List<Map<String, Object>> findByConditionAll(IEntityClass entityClass, ConditionQueryRequest queryRequest) {
        if (null == queryRequest.getPageNo()) {
            queryRequest.setPageNo(1);
        }
        if (null == queryRequest.getPageSize()) {
            queryRequest.setPageSize(1000);
        }
        try {
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass, queryRequest);
            if (!either.isLeft()) {
                return either.get()._2;
            }
            warning("findAllByCondition", new UltramanException(either.getLeft()), entityClass.code(), queryRequest);
        } catch (Exception e) {
            warning("findAllByCondition", e, entityClass.code(), queryRequest);
        }
        return Collections.emptyList();
    }

    public Map<String, Object> findOneByCondition(EntityEnum entity, ConditionQueryRequest builder) {
        IEntityClass entityClass = getEntityClass(entity.getValue());
        return findByConditionByOne(entityClass, builder);
    }

    /**
     * Unlike the findOne overload that takes a mapper, this calls toEntityFunction even when
     * nothing matched, passing it an empty map.
     */
    public <T> T findOneByCondition(EntityEnum entity, ConditionQueryRequest builder,
                                    Function<Map<String, Object>, T> toEntityFunction) {
        Map<String, Object> data = findOneByCondition(entity, builder);
        return toEntityFunction.apply(data);
    }

    /**
     * Overwrites the caller's paging with page 1 and size 1. When nothing matches it returns the
     * shared immutable Collections.EMPTY_MAP, so callers must not put entries into the result.
     */
    public Map<String, Object> findByConditionByOne(IEntityClass entityClass, ConditionQueryRequest builder) {
        builder.setPageNo(1);
        builder.setPageSize(1);
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass, builder);
        if (either.isLeft()) {
            warning("findOneByCondition", new UltramanException(either.getLeft()), entityClass.code(), builder);
        } else {
            List<Map<String, Object>> maps = either.get()._2;
            if (maps.size() > 0) {
                return maps.get(0);
            }
        }
        return Collections.EMPTY_MAP;
    }

    /**
     * Applies the same paging defaults as findByConditionAll (page 1, size 1000) to the caller's
     * request before delegating; a Left is alarmed and thrown.
     */
    @Override
    public Either<String, Tuple2<Integer, List<Record>>> findRecordsByCondition(IEntityClass entityClass, List<Long> ids, ConditionQueryRequest conditionQueryRequest) {
        if (null == conditionQueryRequest.getPageNo()) {
            conditionQueryRequest.setPageNo(1);
        }
        if (null == conditionQueryRequest.getPageSize()) {
            conditionQueryRequest.setPageSize(1000);
        }
        Either<String, Tuple2<Integer, List<Record>>> either = entityService.findRecordsByCondition(entityClass, ids, conditionQueryRequest);
        if (either.isLeft()) {
            warning("findRecordsByCondition", new UltramanException(either.getLeft()), entityClass.code(), ids, conditionQueryRequest);
        }
        return either;
    }

    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> findByConditionWithIds(IEntityClass entityClass, List<Long> ids, ConditionQueryRequest conditionQueryRequest) {
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByConditionWithIds(entityClass, ids, conditionQueryRequest);
        if (either.isLeft()) {
            warning("findByConditionWithIds", new UltramanException(either.getLeft()), entityClass.code(), ids, conditionQueryRequest);
        }
        return either;
    }

    public Either<String, Long> create(EntityEnum entityEnum, Map<String, Object> entity) {
        IEntityClass entityClass = getEntityClass(entityEnum.getValue());
        return create(entityClass, entity);
    }

    @Override
    public Either<String, Long> create(IEntityClass entityClass, Map<String, Object> entity) {
        Either<String, Long> either = entityService.create(entityClass, entity);
        if (either.isLeft()) {
            UltramanException ultramanException = new UltramanException(either.getLeft());
            warning("create", ultramanException, entityClass.code(), JSON.toJSONString(entity));
            throw ultramanException;
        }
        return either;
    }


    /**
     * Builds the record from entity.toOQSMap with user info attached by UCenterTokenUtils. It then
     * writes the generated id back into the entity's field named "id", which Spring's
     * ReflectionUtils also looks for in superclasses; setAccessible lets a private field be set.
     * The alarm for a Left uses the name "createTicket".
     */
    public void createWithWriteId(EntityEnum entityEnum, BaseEntity entity) {
        IEntityClass entityClass = getEntityClass(entityEnum.getValue());
        Either<String, Long> either = entityService.create(entityClass, UCenterTokenUtils.attachUserInfo(entity.toOQSMap()));
        if (either.isLeft()) {
            warning("createTicket", new UltramanException(either.getLeft()), entityClass.code(), JSON.toJSONString(entity));
        } else {
            Field field = ReflectionUtils.findField(entity.getClass(), "id");
            field.setAccessible(true);
            ReflectionUtils.setField(field, entity, either.get());
        }
    }

    /**
     * Attaches user info to body, then creates through the facade using the current context map.
     */
    public Either<String, Long> createWithUserWhenCompletable(IEntityClass entityClass, Map<String, Object> body) {
        return createWhenCompletable(entityClass, UCenterTokenUtils.attachUserInfo(body), contextService.getAll());
    }

    /**
     * Blocks on join until the create finishes; a Left is reduced to the CreateOneResult message
     * and raises no alarm.
     */
    public Either<String, Long> createWhenCompletable(IEntityClass entityClass, Map<String, Object> body, Map<String, Object> context) {
        Either<CreateOneResult, Long> either =
                entityFacade.create(entityClass, body, context).toCompletableFuture().join();
        return either.isLeft() ? Either.left(either.getLeft().getMessage()) : Either.right(either.get());
    }

    public Integer countByEntityEnum(EntityEnum entityEnum, ConditionQueryRequest queryRequest) {
        IEntityClass entityClass = getEntityClass(entityEnum.getValue());
        return count(entityClass, queryRequest);
    }

    /**
     * Forces page 1 with size 1 on the caller's request before counting; the count itself comes
     * from the delegate. Any exception is alarmed.
     */
    @Override
    public Integer count(IEntityClass entityClass, ConditionQueryRequest queryRequest) {
        try {
            queryRequest.setPageNo(1);
            queryRequest.setPageSize(1);
            return entityService.count(entityClass, queryRequest);
        } catch (Exception e) {
            warning("count", e, entityClass.code(), queryRequest);
            throw e;
        }
    }

    /**
     * Exceptions from the delegate are alarmed, and warning then throws an UltramanException that
     * wraps them.
     */
    @Override
    public List<IEntityClass> loadSonByCode(String boCode, String tenantId) {
        try {
            return entityService.loadSonByCode(boCode, tenantId);
        } catch (Exception e) {
            warning("loadSonByCode", e, boCode, tenantId);
            throw e;
        }
    }

    @Override
    public List<IEntityClass> loadSonByCode(String boCode, String tenantId, String version) {
        try {
            return entityService.loadSonByCode(boCode, tenantId, version);
        } catch (Exception e) {
            warning("loadSonByCode", e, boCode, tenantId, version);
            throw e;
        }
    }

    @Override
    public List<IEntityClass> getEntityClasss() {
        try {
            return entityService.getEntityClasss();
        } catch (Exception e) {
            warning("getEntityClasss", e);
            throw e;
        }
    }
}
