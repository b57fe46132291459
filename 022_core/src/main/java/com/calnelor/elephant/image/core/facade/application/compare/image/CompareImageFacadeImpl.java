/*
 * Implements the compare-image lookup by passing each call straight to the injected
 * CompareImageService, with no checks or changes of its own. Spring creates the bean through the
 * single constructor.
 */
package com.calnelor.elephant.image.core.facade.application.compare.image;

import com.calnelor.elephant.image.core.business.application.compare.image.service.CompareImageService;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.CompareImage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CompareImageFacadeImpl implements CompareImageFacade {

    private static final Logger log = LoggerFactory.getLogger(CompareImageFacadeImpl.class);

    private final CompareImageService imageService;

    @Override
    public List<CompareImage> selectCoverImageList(Long tenantId, String billCode) {
        // Arguments and result pass through unchanged, so how null or unknown input is handled is
        // decided by the service.
        return imageService.selectCoverImageList(tenantId, billCode);
    }

    public CompareImageFacadeImpl(
            CompareImageService imageService) {
        this.imageService = imageService;
    }

}
