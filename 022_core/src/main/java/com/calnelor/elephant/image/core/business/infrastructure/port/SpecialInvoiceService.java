package com.calnelor.elephant.image.core.business.infrastructure.port;

import com.calnelor.elephant.image.core.business.infrastructure.domain.UltramanSpecialInvoiceDTO;
import com.calnelor.elephant.image.core.business.infrastructure.domain.UltramanSpecialInvoiceRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.UltramanSpecialInvoiceResponse;

import java.util.List;

public interface SpecialInvoiceService {

    /**
     * ultraman source field value
     */
    String ULTRAMAN_SOURCE_IMAGE = "image";

    /**
     * 新增或更新特殊发票
     *
     * @param specialInvoiceRequest
     * @return response
     */
    UltramanSpecialInvoiceResponse<Boolean> saveSpecialInvoice(UltramanSpecialInvoiceRequest specialInvoiceRequest);

    /**
     * 检索特殊发票
     *
     * @param id
     * @return response
     */
    UltramanSpecialInvoiceResponse<UltramanSpecialInvoiceDTO> searchSpecialInvoice(String id);

    /**
     * 删除特殊发票
     *
     * @param id
     * @return response
     */
    UltramanSpecialInvoiceResponse removeSpecialInvoice(String id);

    /**
     * 批量删除特殊发票
     *
     * @param idList
     * @return response
     */
    UltramanSpecialInvoiceResponse batchRemoveSpecialInvoice(List<String> idList);
}
