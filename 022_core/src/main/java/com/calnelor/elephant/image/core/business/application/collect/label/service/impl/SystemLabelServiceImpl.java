/*
 * Implements the label service over a generic entity store reached through EntityServiceWrapper,
 * building each query from RequestBuilder conditions and mapping raw rows with
 * SystemLabel.fromOQSMap. The tenant list, by-name and count lookups keep only labels whose enable
 * field matches UseStatus._1's code. The three Either-based list methods turn a query error or a
 * zero total into an empty list rather than an exception. The history listing runs a second,
 * batched query to fill in label names. The only state is the injected wrapper, so calls may come
 * in any order.
 */
package com.calnelor.elephant.image.core.business.application.collect.label.service.impl;

import com.google.common.collect.Maps;
import com.calnelor.elephant.image.core.business.application.collect.label.service.SystemLabelService;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.UseStatus;
import com.calnelor.imagesaas.entity.SystemLabel;
import com.calnelor.imagesaas.entity.SystemLabelsHistory;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class SystemLabelServiceImpl implements SystemLabelService {
    /**
     * Sole dependency; every query, count, create and delete goes through it.
     */
    private final EntityServiceWrapper entityService;

    /**
     * Resolves the label entity class from its metadata code on every call; the result is not
     * cached.
     */
    private IEntityClass entityClass() {
        return this.entityService.loadByCode(EntityMeta.SystemLabel.code()).get();
    }

    @Override
    public Long save(SystemLabel entity) {
        // Converts the label to the field map the store expects and returns the Long that the
        // create call yields.
        Map<String, Object> data = entity.toOQSMap();
        return entityService.create(entityClass(), data).get();
    }

    @Override
    public List<SystemLabelsHistory> listSystemLabelsHistoryOrderCreateTime(Long userId, Integer limit) {
        // Filters history by user and orders it newest first by create_time.
        RequestBuilder builder = new RequestBuilder().field("user_id", ConditionOp.eq, userId)
                .sort("create_time", "desc");
        ConditionQueryRequest request = builder.build();
        // Without a limit no paging is set and every matching row comes back; with limit 10 the
        // request asks for page 1 of size 10, that is, the ten most recent entries.
        if (null != limit) {
            request.setPageNo(1);
            request.setPageSize(limit);
        }
        // This overload maps rows with the given function and returns the total and the mapped
        // list as a pair; only the list is used.
        Tuple2<Integer, List<SystemLabelsHistory>> either = entityService
                .findByCondition(
                        entityService.loadByCode("systemLabelsHistory").get(), request
                        , SystemLabelsHistory::fromOQSMap);
        List<SystemLabelsHistory> histories = either._2();
        // Label names are filled in with one batched lookup instead of a query per row; for
        // example, histories for label ids 5, 5 and 7 produce one query for ids in [5, 5, 7], and
        // both rows for 5 get the same name.
        if (CollectionUtils.isNotEmpty(histories)) {
            List<Long> labelIds = histories
                    .stream()
                    .map(SystemLabelsHistory::getLabelId)
                    .collect(Collectors.toList());
            Map<Long, SystemLabel> labelGroup
                    = getLabelGroup(labelIds);
            for (SystemLabelsHistory history : histories) {
                SystemLabel label = labelGroup.get(history.getLabelId());
                // A history whose label is not found keeps whatever labelName it already had.
                if (null != label) {
                    history.setLabelName(label.getLabelName());
                }
            }
        }
        return histories;
    }

    /**
     * Builds an id-to-label map for the given ids; an empty result yields an empty HashMap, and if
     * two rows share an id the later one wins.
     */
    private Map<Long, SystemLabel> getLabelGroup(Collection<Long> labelIds) {
        RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.in, labelIds);
        Tuple2<Integer, List<SystemLabel>> either = entityService
                .findByCondition(
                        entityService.loadByCode("systemLabel").get()
                        , builder.build(), SystemLabel::fromOQSMap);
        List<SystemLabel> labels = either._2();
        return CollectionUtils.isEmpty(labels) ? Maps.newHashMap()
                : labels.stream().collect(Collectors.toMap(SystemLabel::getId, v -> v, (o, n) -> n));
    }

    @Override
    public List<SystemLabel> selectList(Long tenantId, String name) {
        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.SystemLabel.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.SystemLabel.ENABLE.code(), ConditionOp.eq, UseStatus._1.getCode());
        // A null or blank name adds no filter, so all enabled labels of the tenant are returned;
        // otherwise the name is matched with the store's like operator.
        if (StringUtils.isNotBlank(name)) {
            builder.field(EntityMeta.SystemLabel.LABEL_NAME.code(), ConditionOp.like, name);
        }
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass(), builder.build());

        // A left value carries an error string; callers get an empty list instead of an exception.
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }

        // A zero total also returns an empty list without mapping any rows.
        if (tuple2Either.get()._1() == 0) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2().stream()
                .map(SystemLabel::fromOQSMap)
                .collect(Collectors.toList());
    }
    @Override
    public List<SystemLabel> selectList(List<Long> ids) {
        // Null or empty ids return early without querying the store.
        if (org.springframework.util.CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByConditionWithIds(entityClass(),ids, new RequestBuilder().build());

        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }

        if (tuple2Either.get()._1() == 0) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2().stream()
                .map(SystemLabel::fromOQSMap)
                .collect(Collectors.toList());
    }
    @Override
    public Integer delete(Long id) {
        // Deletes by id and returns the Integer the store reports.
        return entityService.deleteOne(entityClass(), id).get();
    }

    @Override
    public boolean checkLabelName(Long tenantId, String labelName, Long labelId) {
        RequestBuilder requestBuilder = new RequestBuilder()
                .field(EntityMeta.SystemLabel.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.SystemLabel.LABEL_NAME.code(), ConditionOp.eq, labelName);
        // Excluding labelId lets a label keep its own name: checking label 42 against its current
        // name counts no rows and returns false, while a second label with that name makes it
        // true.
        if (null != labelId) {
            requestBuilder.field(EntityMeta.SystemLabel.ID.code(), ConditionOp.ne, labelId);
        }
        ConditionQueryRequest queryRequest = requestBuilder.build();
        long count = entityService.count(entityClass(), queryRequest);
        if (count > 0) {
            return true;
        }
        return false;
    }

    @Override
    public Integer countLabel(Long tenantId,List<Long> labelIds) {
        // Counts only ids that belong to the tenant and are enabled, so a result smaller than the
        // number of distinct ids means some are missing, belong elsewhere or are disabled.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("id",ConditionOp.in,labelIds)
                .field("enable",ConditionOp.eq,UseStatus._1.getCode()).build();
        return entityService.count(entityClass(),queryRequest);
    }

    @Override
    public List<SystemLabel> selectByNames(Long tenantId, List<String> labelNameList) {
        // A null or empty name list returns early without querying.
        if (org.springframework.util.CollectionUtils.isEmpty(labelNameList)) {
            return Collections.emptyList();
        }
        // Names must match exactly, within the tenant and only among enabled labels.
        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.SystemLabel.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.SystemLabel.ENABLE.code(), ConditionOp.eq, UseStatus._1.getCode())
                .field(EntityMeta.SystemLabel.LABEL_NAME.code(), ConditionOp.in, labelNameList);
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass(), builder.build());

        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }

        if (tuple2Either.get()._1() == 0) {
            return Collections.emptyList();
        }
        return tuple2Either.get()._2().stream()
                .map(SystemLabel::fromOQSMap)
                .collect(Collectors.toList());
    }

    /**
     * Spring injects the wrapper through this single constructor.
     */
    public SystemLabelServiceImpl(EntityServiceWrapper entityService) {
        this.entityService = entityService;
    }

}
