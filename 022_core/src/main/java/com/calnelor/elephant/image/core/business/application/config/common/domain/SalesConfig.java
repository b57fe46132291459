package com.calnelor.elephant.image.core.business.application.config.common.domain;

import java.io.Serializable;
import lombok.Data;
import lombok.ToString;

/**
 * 进销项配置
 **/
@Data
@ToString
public class SalesConfig implements Serializable {

    /**
     * 销项是否需要与发票勾稽
     */
    private boolean hookWithInvoice = false;
}
