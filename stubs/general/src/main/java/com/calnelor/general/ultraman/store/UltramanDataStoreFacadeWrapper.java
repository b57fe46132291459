// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.ultraman.store;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;
import com.calnelor.general.ultraman.sharding.ShardingInfo;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Entity data calls of the engine in map and typed form. Typed rows are read through the entity's
 * static fromOQSMap(Map) where it has one, else by field name; typed entities are written through
 * toOQSMap(). The in-process engine keeps no shards, so tenant codes and sharding info pick no store.
 */
public class UltramanDataStoreFacadeWrapper {

    private final EntityService entityService;
    private final EntityFacade entityFacade;

    public UltramanDataStoreFacadeWrapper(EntityService entityService, EntityFacade entityFacade) {
        this.entityService = entityService;
        this.entityFacade = entityFacade;
    }

    static Map<String, Object> toMap(Object entity) {
        if (entity instanceof MetadataConvertable) {
            return ((MetadataConvertable) entity).toOQSMap();
        }
        return JSON.parseObject(JSON.toJSONString(entity));
    }

    @SuppressWarnings("unchecked")
    static <T> T fromMap(Map<String, Object> map, Class<T> type) {
        try {
            Method from = type.getMethod("fromOQSMap", Map.class);
            return (T) from.invoke(null, map);
        } catch (NoSuchMethodException e) {
            return TypeUtils.castToJavaBean(map, type);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T value(Either<String, T> result) {
        if (result.isLeft()) {
            throw new IllegalStateException(result.getLeft());
        }
        return result.get();
    }

    private static ConditionQueryRequest withoutPageAndSort(ConditionQueryRequest request) {
        ConditionQueryRequest all = JSON.parseObject(JSON.toJSONString(request), ConditionQueryRequest.class);
        all.setPageNo(null);
        all.setPageSize(null);
        all.setSort(null);
        return all;
    }

    public IEntityClass load(String code) {
        return entityService.loadByCode(code).orElse(null);
    }

    public IEntityClass load(String code, String tenantCode) {
        return load(code);
    }

    public Map<String, Object> findOneMapById(IEntityClass entityClass, Long id) {
        return entityService.findOne(entityClass, id).getOrElse(Collections.emptyMap());
    }

    public DataCollection<Map<String, Object>> findCollectionMapByCondition(IEntityClass entityClass, ConditionQueryRequest request) {
        Tuple2<Integer, List<Map<String, Object>>> found = value(entityService.findByCondition(entityClass, request));
        return new DataCollection<>(found._1, found._2);
    }

    public DataCollection<Map<String, Object>> findCollectionMapByCondition(IEntityClass entityClass, ExpRel query) {
        DataCollection<com.calnelor.ultraman.oqsengine.pojo.reader.record.Record> found =
                value(entityFacade.query(entityClass, query, Collections.emptyMap(), false).toCompletableFuture().join());
        return new DataCollection<>(found.getRowNum(), found.getRows().stream().map(r -> r.toMap(null)).collect(Collectors.toList()));
    }

    public DataCollection<Map<String, Object>> findCollectionMapByIds(IEntityClass entityClass, List<Long> ids) {
        Tuple2<Integer, List<Map<String, Object>>> found = value(entityService.findByConditionWithIds(entityClass, ids, null));
        return new DataCollection<>(found._1, found._2);
    }

    public List<Map<String, Object>> findByConditionMap(IEntityClass entityClass, ConditionQueryRequest request) {
        return findCollectionMapByCondition(entityClass, request).getRows();
    }

    public <T> List<T> findByCondition(IEntityClass entityClass, Class<T> type, ConditionQueryRequest request) {
        return findByConditionMap(entityClass, request).stream().map(m -> fromMap(m, type)).collect(Collectors.toList());
    }

    public <T> List<T> findByCondition(String tenantCode, IEntityClass entityClass, Class<T> type, ConditionQueryRequest request) {
        return findByCondition(entityClass, type, request);
    }

    public List<Map<String, Object>> findAllMapWithoutPageAndSort(IEntityClass entityClass, ConditionQueryRequest request) {
        return findByConditionMap(entityClass, withoutPageAndSort(request));
    }

    public <T> List<T> findAllWithoutPageAndSort(IEntityClass entityClass, Class<T> type, ConditionQueryRequest request) {
        return findByCondition(entityClass, type, withoutPageAndSort(request));
    }

    public Long count(IEntityClass entityClass, ConditionQueryRequest request) {
        return entityService.count(entityClass, request).longValue();
    }

    public Long count(IEntityClass entityClass, ExpRel query) {
        return findCollectionMapByCondition(entityClass, query).getRowNum().longValue();
    }

    public Long count(IEntityClass entityClass, ShardingInfo shardingInfo, ConditionQueryRequest request) {
        return count(entityClass, request);
    }

    public Long insert(IEntityClass entityClass, Map<String, Object> entity) {
        return value(entityService.create(entityClass, entity));
    }

    public Integer insertBatchMap(IEntityClass entityClass, List<Map<String, Object>> entities) {
        return value(entityService.transactionalExecute(() -> {
            entities.forEach(e -> insert(entityClass, e));
            return entities.size();
        }));
    }

    public <T> Integer insertBatch(String tenantCode, IEntityClass entityClass, List<T> entities) {
        return insertBatchMap(entityClass, entities.stream().map(UltramanDataStoreFacadeWrapper::toMap).collect(Collectors.toList()));
    }

    public Integer updateById(IEntityClass entityClass, Map<String, Object> entity, Long id) {
        return value(entityService.updateById(entityClass, id, entity));
    }

    /** Updates every row matching the request with the values of entity; returns how many. */
    public Integer updateByCondition(IEntityClass entityClass, Map<String, Object> entity, ConditionQueryRequest request) {
        List<Long> ids = findAllMapWithoutPageAndSort(entityClass, request).stream()
                .map(m -> TypeUtils.castToLong(m.get("id"))).collect(Collectors.toList());
        return value(entityService.transactionalExecute(() -> ids.stream()
                .mapToInt(id -> updateById(entityClass, new HashMap<>(entity), id)).sum()));
    }

    /** Each map carries its row's "id"; returns how many rows were updated. */
    public Integer updateBatchMap(IEntityClass entityClass, List<Map<String, Object>> entities) {
        return value(entityService.transactionalExecute(() -> entities.stream().mapToInt(e -> {
            Map<String, Object> values = new HashMap<>(e);
            Long id = TypeUtils.castToLong(values.remove("id"));
            return updateById(entityClass, values, id);
        }).sum()));
    }

    public Integer deleteById(IEntityClass entityClass, Long id) {
        return value(entityService.deleteOne(entityClass, id));
    }

    public Integer deleteBatch(IEntityClass entityClass, List<Long> ids) {
        return value(entityService.transactionalExecute(() ->
                ids.stream().filter(Objects::nonNull).mapToInt(id -> deleteById(entityClass, id)).sum()));
    }

    public Integer deleteBatch(String tenantCode, IEntityClass entityClass, List<Long> ids) {
        return deleteBatch(entityClass, ids);
    }
}
