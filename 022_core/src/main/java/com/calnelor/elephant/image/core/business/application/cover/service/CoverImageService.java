package com.calnelor.elephant.image.core.business.application.cover.service;

import com.calnelor.elephant.image.core.business.application.cover.domain.CoverContext;
import com.calnelor.elephant.image.core.business.application.cover.domain.CoverResult;

/**
 * 封面图服务
 */
public interface CoverImageService {

    /**
     * 取单证的封面图地址
     */
    CoverResult coverImage(CoverContext context);
}
