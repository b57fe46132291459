/*
 * Contract for image return records: list them by image id or by bill code within a tenant, insert
 * one, and build one from its fields with setImageReturnEntity. That method takes status, type,
 * original value, user and a backOCR flag.
 */
package com.calnelor.elephant.wilmar.image.core.domain.image;

import com.calnelor.elephant.wilmar.image.core.repository.model.ImageReturnEntity;

import java.util.List;

public interface ImageReturnService {
    List<ImageReturnEntity> selectImageBackByImageId(Long tenantId, Long imageId);

    void insertImageBack(ImageReturnEntity imageBackEntity);

    ImageReturnEntity setImageReturnEntity(Long tenantId, String billCode, Long imageId, Integer backStatus, Integer backType, String originalValue, Long userId, String userName, boolean backOCR);

    List<ImageReturnEntity> selectImageBackByBillCode(Long tenantId, String billCode);
}
