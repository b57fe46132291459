package com.calnelor.elephant.image.core.domain.image;

import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.ImageCopy;

import java.util.List;

/**
 * Copies are always looked up together with a tenant id except in selectOne(Long id), which finds
 * a copy by its own key alone.
 */
public interface ImageCopyService {

    /**
     * 批量删除图片复本
     * @param imageIdList 图片ID
     * @return Boolean类型
     * */
    boolean deleteByImageIds(Long tenantId, List<Long> imageIdList);

    /**
     * 删除图片复本
     * @param imageIdList 图片ID
     * @return Boolean类型
     * */
    boolean deleteImageCopies(Long tenantId, List<Long> imageIdList);

    /**
     * 查询图片复本备份信息
     * @param imageId 图片ID
     * @return ImageCopy列表
     * */
    List<ImageCopy> selectImageCopies(Long tenantId, Long imageId);

    /**
     * 根据图片ID和租户ID获取图片复本信息
     *
     * @param tenantId
     * @param imageId
     * @return
     */
    ImageCopy selectOne(Long tenantId, Long imageId);

    /**
     * 根据图片ID获取图片复本信息
     *
     * @param id
     * @return
     */
    ImageCopy selectOne(Long id);

    /**
     * 新增图片复本信息
     *
     * @param imageCopy
     * @return
     */
    Long saveImageCopy(ImageCopy imageCopy);
}
