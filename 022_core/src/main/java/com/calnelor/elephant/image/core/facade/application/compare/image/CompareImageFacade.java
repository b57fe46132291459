/*
 * Declares one lookup that returns a tenant's list of compare images for a given bill code.
 */
package com.calnelor.elephant.image.core.facade.application.compare.image;

import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.CompareImage;

import java.util.List;

/**
 * 业务处理入口
 */
public interface CompareImageFacade {

    List<CompareImage> selectCoverImageList(Long tenantId, String billCode);

}
