package com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An order as the business-order service pushes it: the order's fields, with the seller's and the
 * buyer's tenant ids, which become the group ids of the order it is mapped to.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BizOrderDeliveryData extends BizOrderV2VO {

    /**
     * This field is kept apart from the inherited sellerGroupId, and setting one leaves the other
     * as it was. Because callSuper is true, equality covers both tenant ids and every inherited
     * order field.
     */
    private Long sellerTenantId;

    private Long buyerTenantId;
}
