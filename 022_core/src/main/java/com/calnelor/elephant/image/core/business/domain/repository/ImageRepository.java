package com.calnelor.elephant.image.core.business.domain.repository;

import com.calnelor.general.ultraman.DataStoreFacade;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.Image;

/**
 * @description Image repository
 */
public interface ImageRepository extends DataStoreFacade<Image> {
}
