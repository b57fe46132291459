/*
 * Serializable Lombok bean that ties one page code to a list of tenant codes.
 */
package com.calnelor.elephant.image.core.business.application.config.common.domain;

import java.io.Serializable;
import java.util.List;
import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class PageOrgQueryConfig implements Serializable {
    private String pageCode;
    /**
     * Has no default, so it stays null until set.
     */
    private List<String> tenantCodes;
}
