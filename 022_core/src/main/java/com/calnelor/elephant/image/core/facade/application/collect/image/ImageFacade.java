/*
 * Declares the image operations of the collect facade: mapping a tenant's JSON into a
 * MappingResult, listing cover images for a bill and entity code, and searching bill images by
 * custom ticket parameters.
 */
package com.calnelor.elephant.image.core.facade.application.collect.image;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.collect.image.domain.MappingResult;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchBean;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;

import java.util.List;

public interface ImageFacade {

    MappingResult mapping(Long tenantId, JSONObject json);

    List<Image> selectCoverImageList(Long tenantId, String billCode, String entityCode);

    /**
     * Results come back in a DataCollection of Image rather than a plain list, filtered by the
     * search bean and an entity code.
     */
    DataCollection<Image> selectBillImagesByCustomTicketParams(ImageSearchBean imageSearchBean, String entityCode);
}
