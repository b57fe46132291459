/*
 * Manages image scan batches, stored as the entity class under code "imageScanBatch", through
 * EntityServiceWrapper. It creates batches, lists a user's uncommitted batches and a page of
 * committed ones, and looks up or deletes batches by id with a tenant check. It also updates a
 * batch's status. Both list queries select by an ImageBatchStatusEnum code on batch_status and
 * sort oldest create_time first, and updateImageBatchStatus writes that same field. Id-based calls
 * fetch rows by id first and then keep only rows whose tenant_id matches.
 */
package com.calnelor.elephant.wilmar.image.core.domain.image.impl;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageScanBatchService;
import com.calnelor.elephant.wilmar.image.core.enums.ImageBatchStatusEnum;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageScanBatchEntity;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceExWrapper;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 图片批次
 */
@Service
public class ImageScanBatchServiceImpl implements ImageScanBatchService {

    @Autowired
    private EntityServiceWrapper entityService;

    @Autowired
    private EntityServiceExWrapper entityServiceEx;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * A class must be registered under "imageScanBatch", or Optional.get throws
     * NoSuchElementException.
     */
    private IEntityClass entityClass() {
        Optional<IEntityClass> entityOpt = entityService.loadByCode("imageScanBatch");
        return entityOpt.get();
    }

    /**
     * Returns the new record id, or 0 when create yields a Left, so 0 marks a failed insert.
     */
    @Override
    public Long insertImageScanBatch(ImageScanBatchEntity entity) {
        Either<String, Long> longEither = entityService.create(entityClass(), BeanUtils.convertJSON(entity));
        if (longEither.isLeft()) {
            return 0L;
        } else {
            return longEither.get();
        }
    }

    @Override
    public List<ImageScanBatchEntity> queryPendingBatchNo(Long tenantId, Long userId) {
        RequestBuilder request = new RequestBuilder().field("create_user_id", ConditionOp.eq, userId)
                .field("batch_status", ConditionOp.eq, ImageBatchStatusEnum.UN_COMMITTED.getCode())
                .sort("create_time", "asc");
        if (ValidatorUtil.isNotEmpty(tenantId)) {
            request.field("tenant_id", ConditionOp.eq, tenantId);
        }

        ConditionQueryRequest conditionQueryRequest = request.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), conditionQueryRequest);
        if (!either.isLeft() && !ValidatorUtil.isEmpty(either.get()._2)) {
            return BeanUtils.convertObject(either.get()._2, ImageScanBatchEntity.class);
        }
        return null;
    }

    @Override
    public boolean deleteImageBatchNo(Long tenantId, List<Long> ids) {
        if (ValidatorUtil.isEmpty(ids)) {
            return true;
        }

        List<Long> newIds = checkIds(tenantId, ids);

        if (ValidatorUtil.isEmpty(newIds)) {
            return true;
        }

        newIds.forEach(id -> entityService.deleteOne(entityClass(), id));

        return true;
    }

    /**
     * Keeps the requested ids whose stored tenant_id equals tenantId. Example: for ids [5, 6] with
     * only 6 stored under this tenant, the result is [6]. Empty input, a Left result or no rows
     * give an empty list.
     */
    private List<Long> checkIds(Long tenantId, List<Long> ids) {
        if (ValidatorUtil.isEmpty(ids)) {
            return new ArrayList<>();
        }

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByConditionWithIds(entityClass(),
                ids, new RequestBuilder().build());

        if (!either.isLeft() && !ValidatorUtil.isEmpty(either.get()._2)) {
            // Both tenant_id and id are read through String.valueOf and parsed, so each row must
            // hold numeric text in these fields.
            return either.get()._2.stream().filter(map -> Long.valueOf(String.valueOf(map.get("tenant_id"))).equals(tenantId))
                    .map(map -> Long.parseLong(String.valueOf(map.get("id")))).collect(Collectors.toList());
        }

        return new ArrayList<>();
    }

    /**
     * A Left gives an empty list. Otherwise all fetched rows are converted, and rows of other
     * tenants are removed afterwards.
     */
    @Override
    public List<ImageScanBatchEntity> selectImageBatchNo(Long tenantId, List<Long> ids) {
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByConditionWithIds(entityClass(),
                ids, new RequestBuilder().build());

        if (either.isLeft()) {
            return new ArrayList<>();
        }

        List<ImageScanBatchEntity> imageEntities = BeanUtils.convertObject(either.get()._2, ImageScanBatchEntity.class);

        // removeIf requires the list returned by BeanUtils.convertObject to be mutable.
        imageEntities.removeIf(entity -> !entity.getTenantId().equals(tenantId));

        return imageEntities;

    }

    @Override
    public boolean updateImageBatchStatus(Long id, Integer batchStatus) {
        JSONObject update = new JSONObject();
        update.put("batch_status", batchStatus);
        return entityService.updateById(entityClass(), id, update).isRight();
    }

    @Override
    public List<ImageScanBatchEntity> queryCommittedBatchNo() {
        RequestBuilder request = new RequestBuilder()
                .field("batch_status", ConditionOp.eq, ImageBatchStatusEnum.COMMITTED.getCode())
                .sort("create_time", "asc")
                .pageSize(50);

        ConditionQueryRequest conditionQueryRequest = request.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), conditionQueryRequest);
        if (!either.isLeft() && !ValidatorUtil.isEmpty(either.get()._2)) {
            return BeanUtils.convertObject(either.get()._2, ImageScanBatchEntity.class);
        }
        return new ArrayList<>();
    }
}
