/*
 * Stores, looks up and removes image copy records through a generic entity service. Most lookups
 * and deletions are filtered by tenant, but the single-argument selectOne is not. Queries are
 * built with RequestBuilder conditions on the tenant and parent image fields. Result rows come
 * back as maps that are either read for their id and tenant fields or converted with
 * ImageCopy.fromOQSMap. Deleting by copy ids first narrows the ids to those whose stored tenant
 * matches the caller, then deletes them one at a time.
 */
package com.calnelor.elephant.image.core.domain.image.impl;

import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.domain.image.ImageCopyService;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.ImageCopy;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;
import com.calnelor.ultraman.metadata.domain.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImageCopyServiceImpl implements ImageCopyService, Validator {

    @Autowired
    private PlainEntityServiceWrapper entityService;

    @Override
    public boolean deleteByImageIds(Long tenantId, List<Long> imageIds) {
        // Matches the tenant's copies whose parent image id is in the list. Ids are collected
        // first because deleteMulti takes ids rather than a condition.
        final ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.ImageCopy.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.ImageCopy.PARENT_IMAGE_ID.code(), ConditionOp.in, imageIds)
                .build();
        final List<Long> ids = entityService.findByCondition(EntityMeta.ImageCopy.code(), queryRequest).getRows()
                .stream()
                .map(x -> MapUtils.getLong(x, EntityMeta.ImageCopy.ID.code()))
                .collect(Collectors.toList());
        // Returns true only when deleteMulti reports a positive result.
        return entityService.deleteMulti(EntityMeta.ImageCopy.code(), ids) > 0;
    }

    @Override
    public boolean deleteImageCopies(Long tenantId, List<Long> imageCopyIds) {
        // Ids that are not found or belong to another tenant are dropped without notice. The
        // method returns true even when nothing was deleted.
        List<Long> newImageCopyIds = this.checkImageCopyIds(tenantId, imageCopyIds);
        newImageCopyIds.forEach(id-> entityService.deleteOne(EntityMeta.ImageCopy.code(),id));
        return true;
    }

    /**
     * Returns an empty mutable list when the input or the loaded rows are empty, so the caller's
     * forEach does nothing.
     */
    private List<Long> checkImageCopyIds(Long tenantId, List<Long> imageCopyIds) {
        if (ValidatorUtil.isEmpty(imageCopyIds)) {
            return new ArrayList<>();
        }

        // 只保留属于当前租户的副本图片
        List<Map<String, Object>> either = entityService.findByConditionWithIds(EntityMeta.ImageCopy.code(), imageCopyIds,
                new RequestBuilder().build()).getRows();
        if (ValidatorUtil.isEmpty(either)) {
            return new ArrayList<>();
        }

        // Values are compared through String.valueOf, so a tenant stored as Integer 7 becomes "7"
        // and then 7L, which equals a tenantId of 7L. A missing field becomes "null" and throws
        // NumberFormatException.
        return either.stream()
                .filter(imageCopy -> Long.valueOf(String.valueOf(imageCopy.get(EntityMeta.ImageCopy.TENANT_ID.code()))).equals(tenantId))
                .map(imageCopy -> Long.parseLong(String.valueOf(imageCopy.get(EntityMeta.ImageCopy.ID.code()))))
                .collect(Collectors.toList());
    }

    @Override
    public List<ImageCopy> selectImageCopies(Long tenantId, Long imageId) {
        final ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.ImageCopy.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.ImageCopy.PARENT_IMAGE_ID.code(), ConditionOp.eq, imageId)
                .build();
        return entityService.findByCondition(EntityMeta.ImageCopy.code(), queryRequest).getRows()
                .stream()
                .map(ImageCopy::fromOQSMap)
                .collect(Collectors.toList());
    }

    @Override
    public ImageCopy selectOne(Long tenantId, Long imageCopyId) {
        // The record is loaded by id alone and then compared with tenantId. A copy owned by
        // another tenant yields null rather than an error.
        ImageCopy copy = ImageCopy.fromOQSMap(entityService.findOne(EntityMeta.ImageCopy.code(),imageCopyId));
        if (!copy.getTenantId().equals(tenantId)) {
            return null;
        }

        return copy;

    }

    @Override
    public ImageCopy selectOne(Long imageCopyId) {
        // Unlike the overload above, no tenant comparison is made.
        return ImageCopy.fromOQSMap(entityService.findOne(EntityMeta.ImageCopy.code(),imageCopyId));
    }

    @Override
    public Long saveImageCopy(ImageCopy entity) {
        // Fills the many-to-one relation field from the parent image id before conversion, so the
        // stored map carries both fields.
        entity.setImageCopyManyToOneImageId(entity.getParentImageId());
        entity.setParentImageId(entity.getParentImageId());
        // Returns the id that create gives the new record.
        return entityService.create(EntityMeta.ImageCopy.code(),entity.toOQSMap());
    }

}
