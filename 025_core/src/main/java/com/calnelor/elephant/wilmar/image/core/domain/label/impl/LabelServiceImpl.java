/*
 * Keeps user labels in the entity store behind EntityServiceWrapper, under the entity class coded
 * "label", which is looked up again on every call. LabelEntity objects are turned into field maps
 * with BeanUtils.convertJSON before writes, and result maps are turned back with
 * BeanUtils.convertObject. Each store call returns an Either whose left side marks failure, and
 * the methods turn that into 0, an empty list or null instead of throwing. Listing and name checks
 * filter on tenant_id and create_user_id, so labels are scoped per tenant and creator.
 */
package com.calnelor.elephant.wilmar.image.core.domain.label.impl;

import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.wilmar.image.core.domain.label.LabelService;
import com.calnelor.elephant.wilmar.image.core.repository.model.LabelEntity;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class LabelServiceImpl implements LabelService {

    @Autowired
    private EntityServiceWrapper entityService;


    /**
     * Optional.get throws NoSuchElementException when no "label" class is registered, so every
     * public method then fails with that exception rather than returning its usual failure value.
     */
    private IEntityClass labelEntityClass() {
        Optional<IEntityClass> entityOpt = entityService.loadByCode("label");
        return entityOpt.get();
    }


    @Override
    public Long insertLabelData(LabelEntity labelEntity) {
        Either<String, Long> longEither = entityService.create(labelEntityClass(), BeanUtils.convertJSON(labelEntity));
        // A failed create returns 0, and the error text on the left side is discarded.
        if (longEither.isLeft()) {
            return 0L;
        }
        return longEither.get();
    }

    @Override
    public int updateLabelData(LabelEntity labelEntity) {
        // The target row is chosen by labelEntity.getId(), the whole converted entity is sent as
        // the new field values, and a failure yields 0.
        Either<String, Integer> integerEither = entityService.updateById(labelEntityClass(),  labelEntity.getId(), BeanUtils.convertJSON(labelEntity));
        if (integerEither.isLeft()) {
            return 0;
        }
        return integerEither.get();
    }

    @Override
    public List<LabelEntity> selectLabelData(Long tenantId, Long userId, Integer statusType) {
        // Only userId is guarded here; a null tenantId or statusType is passed straight into its
        // equality condition.
        if (null == userId) {
            return Collections.emptyList();
        }
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("create_user_id", ConditionOp.eq, userId)
                .field("enable", ConditionOp.eq, statusType)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(labelEntityClass(), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        // Only the row list in _2 is converted; the integer in _1 is not used.
        return BeanUtils.convertObject(tuple2Either.get()._2, LabelEntity.class);
    }

    @Override
    public List<LabelEntity> selectLabelDataList(List<Long> labelIDList) {
        if (CollectionUtils.isEmpty(labelIDList)) {
            return Collections.emptyList();
        }
        // The empty RequestBuilder adds no conditions, so rows are selected by the given IDs
        // alone.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByConditionWithIds(labelEntityClass(), labelIDList,
                new RequestBuilder()
                        .build());
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, LabelEntity.class);
    }

    @Override
    public LabelEntity selectByLabelID(Long labelID) {
        if (null == labelID) {
            return null;
        }
        Either<String, Map<String, Object>> mapEither = entityService.findOne(labelEntityClass(), labelID);
        if (mapEither.isLeft()) {
            return null;
        }
        return BeanUtils.convertObject(mapEither.get(), LabelEntity.class);
    }

    @Override
    public List<LabelEntity> checkLabelName(Long tenantId, Long userId, String labelName) {
        // Unlike the boolean overload, this returns every matching row, including the label being
        // edited, and has no null guards.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("create_user_id", ConditionOp.eq, userId)
                .field("label_name", ConditionOp.eq, labelName)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(labelEntityClass(), queryRequest);
        if (tuple2Either.isLeft()) {
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, LabelEntity.class);
    }

    @Override
    public int updateLabelStatusByIds(List<Long> labelIdList, Integer enable) {
        if (CollectionUtils.isEmpty(labelIdList)) {
            return 0;
        }
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByConditionWithIds(labelEntityClass(), labelIdList,
                new RequestBuilder()
                        .build());
        if (tuple2Either.isLeft()) {
            return 0;
        }
        // One map holding only enable is reused for every row, so enable is the only field sent in
        // each update.
        Map<String, Object> param = Maps.newHashMap();
        param.put("enable", enable);
        tuple2Either.get()._2.stream().forEach(r -> {
            // The ID is read from the row map as an object and parsed through toString; the Either
            // returned by each update is not inspected.
            entityService.updateById(labelEntityClass(), Long.valueOf(r.get("id").toString()), param);
        });
        // The count is the number of rows found, not the number of updates that succeeded: passing
        // IDs 1, 2 and 3 when only 1 and 3 exist returns 2.
        return tuple2Either.get()._2.size();
    }

    @Override
    public boolean checkLabelName(Long tenantId, Long userId, String labelName, Long labelId) {
        // Tells whether another label with this name exists for the tenant and creator. With a
        // null labelId (a new label) any match counts. Otherwise matches with the same ID are
        // ignored, so renaming label 5 when rows 5 and 9 share the name gives true, but only row 5
        // gives false. A failed query gives false.
        RequestBuilder requestBuilder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("create_user_id", ConditionOp.eq, userId)
                .field("label_name", ConditionOp.eq, labelName);
        ConditionQueryRequest queryRequest = requestBuilder
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService.findByCondition(labelEntityClass(), queryRequest);
        if (tuple2Either.isRight()) {
            List<LabelEntity> labelEntities = BeanUtils.convertObject(tuple2Either.get()._2, LabelEntity.class);
            if (!CollectionUtils.isEmpty(labelEntities)) {
                if (null == labelId) {
                    return true;
                }
                long count = labelEntities.stream().filter(r -> !r.getId().equals(labelId)).count();
                if (count > 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
