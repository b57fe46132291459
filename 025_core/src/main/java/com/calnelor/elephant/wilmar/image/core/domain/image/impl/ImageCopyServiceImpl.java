/*
 * Reads, creates and deletes image-copy records, stored as the entity class loaded under code
 * "imageCopy", through EntityServiceWrapper. Each method resolves the entity class again and
 * either builds a condition request with RequestBuilder or looks a record up by id. BeanUtils then
 * converts the returned field maps to ImageCopyEntity. Tenant scoping comes either from a
 * tenant_id condition in the query or from filtering the fetched rows on tenant_id afterwards.
 * saveImageCopy writes the parent image id into the image_id field, and deleteByImageIds later
 * matches on that field.
 */
package com.calnelor.elephant.wilmar.image.core.domain.image.impl;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageCopyService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageCopyEntity;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImageCopyServiceImpl implements ImageCopyService, Validator {
    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * Looks the entity class up on every call. A class must be registered under "imageCopy", or
     * Optional.get throws NoSuchElementException.
     */
    private IEntityClass entityClass() {
        Optional<IEntityClass> entityOpt = entityService.loadByCode("imageCopy");
        return entityOpt.get();
    }

    /**
     * Keeps only the requested ids whose stored record has this tenant_id, so deletion touches
     * only this tenant's records. An empty id list, a Left result or no rows all give an empty
     * list. Example: for ids [1, 2] where only record 2 has tenant_id 7, tenant 7 gets [2].
     */
    private List<Long> checkImageCopyIds(Long tenantId, List<Long> imageCopyIds) {
        if (ValidatorUtil.isEmpty(imageCopyIds)) {
            return new ArrayList<>();
        }

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByConditionWithIds(entityClass(),
                imageCopyIds, new RequestBuilder().build());

        if (!either.isLeft() && !ValidatorUtil.isEmpty(either.get()._2)) {
            // tenant_id and id go through String.valueOf and are then parsed, so each row must
            // hold values whose text is a number, whatever type the engine returns.
            return either.get()._2.stream().filter(map -> Long.valueOf(String.valueOf(map.get("tenant_id"))).equals(tenantId))
                    .map(map -> Long.parseLong(String.valueOf(map.get("id")))).collect(Collectors.toList());
        }

        return new ArrayList<>();
    }

    /**
     * Returns null both when the lookup fails and when the record belongs to another tenant, so
     * callers cannot tell these cases apart.
     */
    private ImageCopyEntity checkImageCopyId(Long tenantId, Long imageCopyId) {
        Either<String, Map<String, Object>> either = entityService.findOne(entityClass(), imageCopyId);

        if (either.isLeft()) {
            return null;
        }

        // Converts the raw map first, because the tenant check reads getTenantId from the
        // converted bean.
        ImageCopyEntity entity = BeanUtils.convertObject(either.get(), ImageCopyEntity.class);

        if (!entity.getTenantId().equals(tenantId)) {
            return null;
        }

        return entity;
    }

    @Override
    public boolean deleteByImageIds(Long tenantId, List<Long> imageIds) {
        // Matches copies on tenant_id and on image_id within the given list, then deletes each
        // match with its own deleteOne call.
        ConditionQueryRequest request = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                .field("image_id", ConditionOp.in, imageIds).build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);

        // The deleteOne results are not inspected, so the true returned below only reports that
        // the loop finished, not how many rows were removed.
        either.get()._2.forEach(map -> entityService.deleteOne(entityClass(), Long.parseLong(String.valueOf(map.get("id")))));

        return true;
    }

    @Override
    public boolean deleteImageCopies(Long tenantId, List<Long> imageCopyIds) {
        // Ids that are not found, or that belong to another tenant, are dropped without notice
        // before deletion.
        List<Long> newImageCopyIds = checkImageCopyIds(tenantId, imageCopyIds);

        newImageCopyIds.forEach(id -> entityService.deleteOne(entityClass(), id));

        return true;
    }

    @Override
    public List<ImageCopyEntity> selectImageCopies(Long tenantId, Long imageId) {
        // Finds copies through parent_image_id, the field by which a copy points to its source
        // image.
        ConditionQueryRequest request = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId)
                .field("parent_image_id", ConditionOp.eq, imageId).build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);

        return BeanUtils.convertObject(either.get()._2, ImageCopyEntity.class);
    }

    @Override
    public ImageCopyEntity selectOne(Long tenantId, Long imageCopyId) {
        // Tenant-checked lookup. The overload below does the same fetch without comparing tenants.
        return checkImageCopyId(tenantId, imageCopyId);
    }

    @Override
    public ImageCopyEntity selectOne(Long imageCopyId) {
        Either<String, Map<String, Object>> either = entityService.findOne(entityClass(), imageCopyId);

        if (either.isLeft()) {
            return null;
        }

        return BeanUtils.convertObject(either.get(), ImageCopyEntity.class);
    }

    @Override
    public Long saveImageCopy(ImageCopyEntity entity) {
        // Adds the parent image id under both the image.id and image_id keys, on top of the fields
        // converted from the bean.
        JSONObject obj = BeanUtils.convertJSON(entity);
        obj.put("image.id", entity.getParentImageId());
        obj.put("image_id", entity.getParentImageId());
        Either<String, Long> either = entityService.create(entityClass(), obj);
        // Returns the id that the engine assigns to the new record.
        return either.get();
    }
}
