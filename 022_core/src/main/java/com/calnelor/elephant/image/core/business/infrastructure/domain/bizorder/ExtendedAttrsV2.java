package com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder;

import lombok.Data;

/** Extended attributes of an order; ext19 ("是"/"否") marks a bill as ext2 when it is mapped. */
@Data
public class ExtendedAttrsV2 {

    private String ext19;
}
