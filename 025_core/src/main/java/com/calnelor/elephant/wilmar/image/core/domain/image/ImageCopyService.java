/*
 * Contract for copies of images within a tenant: list the copies of an image, fetch one with or
 * without a tenant, save one and get its id, and delete either by copy ids or by the ids of their
 * source images.
 */
package com.calnelor.elephant.wilmar.image.core.domain.image;

import com.calnelor.elephant.wilmar.image.core.repository.model.ImageCopyEntity;

import java.util.List;

public interface ImageCopyService {
    boolean deleteByImageIds(Long tenantId, List<Long> imageIds);

    boolean deleteImageCopies(Long tenantId, List<Long> imageCopyIds);

    List<ImageCopyEntity> selectImageCopies(Long tenantId, Long imageId);

    ImageCopyEntity selectOne(Long tenantId, Long imageCopyId);

    ImageCopyEntity selectOne(Long imageCopyId);

    Long saveImageCopy(ImageCopyEntity imageCopyEntity);
}
