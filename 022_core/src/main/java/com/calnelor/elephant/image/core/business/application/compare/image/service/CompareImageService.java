/*
 * Declares lookups of compare images for one tenant: by a list of image ids, and for a bill code,
 * the images of one fixed image type.
 */
package com.calnelor.elephant.image.core.business.application.compare.image.service;

import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.CompareImage;

import java.util.List;

/**
 * <p>Title: CompareImageService.java<／p>
 * <p>Description: 影像Service<／p>
 * <p>Package: com.calnelor.elephant.image.core.business.application.compare.image.service<／p>
 *
 */
public interface CompareImageService{

    List<CompareImage> selectImages(Long tenantId, List<Long> imageIds);

    List<CompareImage> selectCoverImageList(Long tenantId, String billCode);
}
