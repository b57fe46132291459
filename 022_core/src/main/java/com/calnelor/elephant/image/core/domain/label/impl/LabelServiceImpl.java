/*
 * Stores and queries label records through EntityServiceWrapper, always against the entity class
 * loaded under the code "label". Each method that reaches the store looks that class up afresh,
 * converts between LabelEntity and JSON or row maps with BeanUtils, and turns the wrapper's Either
 * result into a plain value. A Left (failure) becomes 0, false, null or an empty list. Query
 * methods build conditions with RequestBuilder and add optional filters only when their argument
 * is present. The two name checks let callers detect label names already used by the same tenant
 * and creating user.
 */
package com.calnelor.elephant.image.core.domain.label.impl;

import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.image.core.domain.label.LabelService;
import com.calnelor.elephant.image.core.repository.model.LabelEntity;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class LabelServiceImpl implements LabelService {

    /**
     * Single gateway for every class lookup, create, update and find in this service; injected by
     * Spring.
     */
    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * Resolves the "label" entity class on every call. Optional.get throws NoSuchElementException
     * when nothing is registered under that code, so any method that reaches a lookup fails with
     * that exception rather than returning its failure value.
     */
    private IEntityClass labelEntityClass(){
        Optional<IEntityClass> entityOpt =entityService.loadByCode("label");
        return entityOpt.get();
    }

    @Override
    public Long insertLabelData(LabelEntity entity) {
        // The Left side of the Either carries an error message, which is dropped here.
        Either<String, Long> longEither = entityService.create(labelEntityClass(), BeanUtils.convertJSON(entity));
        // 0 is the failure sentinel, so callers must read 0 as "not created".
        if (longEither.isLeft()){
            return 0L;
        }
        return longEither.get();
    }

    @Override
    public int updateLabelData(LabelEntity entity) {
        // The target record is chosen by entity.getId(), and the same entity, converted to JSON,
        // supplies the field values.
        Either<String, Integer> integerEither = entityService.updateById(labelEntityClass(), entity.getId(), BeanUtils.convertJSON(entity));
        // Failure returns 0, which callers cannot tell apart from a successful result of 0.
        if (integerEither.isLeft()){
            return 0;
        }
        return integerEither.get();
    }

    @Override
    public List<LabelEntity> selectLabelData(Long tenantID, Long userID, Integer status, String name) {

        // tenant_id and enable are always added as equality conditions, whatever values are
        // passed; the creator and name filters below are optional.
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantID)
                .field("enable", ConditionOp.eq, status);

        // A null userID means labels from any creator.
        if (null != userID){
            builder.field("create_user_id", ConditionOp.eq, userID);
        }
        // A null or blank name skips the filter; otherwise label_name is matched with a like
        // condition.
        if (StringUtils.isNotBlank(name)){
            builder.field("label_name", ConditionOp.like, name);
        }
        ConditionQueryRequest queryRequest = builder.build();
        // Only the row list in _2 is used; the Integer in _1 is ignored.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService
                .findByCondition(labelEntityClass(), queryRequest);
        if (tuple2Either.isLeft()){
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, LabelEntity.class);
    }

    @Override
    public List<LabelEntity> selectLabelDataList(List<Long> labelIdList) {
        // A null or empty id list returns an empty list without querying.
        if (CollectionUtils.isEmpty(labelIdList)){
            return Collections.emptyList();
        }
        // An empty builder adds no conditions, so only the id list limits the result.
        RequestBuilder builder = new RequestBuilder();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService
                .findByConditionWithIds(labelEntityClass(), labelIdList, builder.build());

        if (tuple2Either.isLeft()){
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, LabelEntity.class);
    }

    @Override
    public LabelEntity selectByLabelID(Long labelID) {
        // A null id returns null without querying.
        if (null == labelID){
            return null;
        }
        Either<String, Map<String, Object>> mapEither = entityService.findOne(labelEntityClass(), labelID);
        // A failed lookup also returns null, so null means either no id or a failed find.
        if (mapEither.isLeft()){
            return null;
        }
        return BeanUtils.convertObject(mapEither.get(), LabelEntity.class);
    }

    /**
     * Exact-match lookup by tenant, creator and name. Unlike selectLabelData, it has no enable
     * condition, so disabled labels are returned too.
     */
    @Override
    public List<LabelEntity> checkLabelName(Long tenantID, Long userID, String labelName) {
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantID)
                .field("create_user_id", ConditionOp.eq, userID)
                .field("label_name", ConditionOp.eq, labelName)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService
                .findByCondition(labelEntityClass(), queryRequest);
        if (tuple2Either.isLeft()){
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, LabelEntity.class);
    }

    /**
     * Returns true when a label with this exact name exists for the tenant and user, other than
     * the one whose id is labelId.
     */
    @Override
    public boolean checkLabelName(Long tenantID, Long userID, String labelName, Long labelId) {
        RequestBuilder requestBuilder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantID)
                .field("create_user_id", ConditionOp.eq, userID)
                .field("label_name", ConditionOp.eq, labelName);
        ConditionQueryRequest queryRequest = requestBuilder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService
                .findByCondition(labelEntityClass(), queryRequest);
        // A failed query reports no conflict.
        if (tuple2Either.isLeft()){
            return false;
        }
        List<LabelEntity> labelEntities = BeanUtils.convertObject(tuple2Either.get()._2, LabelEntity.class);
        if (CollectionUtils.isEmpty(labelEntities)){
            return false;
        }
        // Example: if the matches have ids [5] and labelId is 5, the count is 0 and the result is
        // false. If the matches are [5, 7], the count is 1 and the result is true. A null labelId
        // makes any match a conflict.
        if (null != labelId){
            long count = labelEntities.stream()
                    .filter(r -> !r.getId().equals(labelId))
                    .count();
            return count > 0;
        }
        return true;
    }

    @Override
    public int updateLabelStatusByIds(List<Long> labelIdList, Integer enable) {
        // A null or empty list returns 0 without querying.
        if (CollectionUtils.isEmpty(labelIdList)){
            return 0;
        }
        RequestBuilder builder = new RequestBuilder();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService
                .findByConditionWithIds(labelEntityClass(), labelIdList, builder.build());
        if (tuple2Either.isLeft()){
            return 0;
        }
        // One shared map holding only enable, so each update writes just that field.
        Map<String, Object> param = Maps.newHashMap();
        param.put("enable", enable);
        // Issues one updateById per row found, taking the id from the row's "id" value via
        // toString and Long.valueOf. The per-row Either results are not examined.
        tuple2Either.get()._2.stream()
                .forEach(r -> entityService
                .updateById(labelEntityClass(), Long.valueOf(r.get("id").toString()), param));

        // The result is the number of rows found, not the number updated. For example, 3 ids of
        // which 2 exist give 2.
        return tuple2Either.get()._2.size();
    }

    @Override
    public List<LabelEntity> selectByNames(Long tenantId, List<String> labelNameList) {
        // A null or empty name list returns an empty list without querying.
        if (CollectionUtils.isEmpty(labelNameList)){
            return Collections.emptyList();
        }
        // An in condition matches all the names in one query; field codes come from
        // EntityMeta.Label instead of string literals.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.Label.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Label.LABEL_NAME.code(), ConditionOp.in, labelNameList)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = entityService
                .findByCondition(labelEntityClass(), queryRequest);
        if (tuple2Either.isLeft()){
            return Collections.emptyList();
        }
        return BeanUtils.convertObject(tuple2Either.get()._2, LabelEntity.class);
    }
}
