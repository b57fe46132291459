/*
 * Builder-created Lombok holder bundling tenant, business order, user identity and comparison
 * state for one sync.
 */
package com.calnelor.elephant.image.core.business.application.collect.compare.domain;

import com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder.BizOrderV2VO;
import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class SyncBizOrderBean {

    private Long tenantId;

    private BizOrderV2VO bizOrder;

    private Long userId;

    private String userName;

    private String userCode;

    private boolean isCompare;

    private String billDataStatus;

    /**
     * Builder.Default keeps this empty string when the builder omits it, instead of null.
     */
    @Builder.Default
    private String lastFileOrder = "";
}
