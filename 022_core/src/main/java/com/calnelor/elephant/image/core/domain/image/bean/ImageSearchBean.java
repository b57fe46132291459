package com.calnelor.elephant.image.core.domain.image.bean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import lombok.Data;

/**
 * An image search of one tenant: by bill, images, exception status (switch codes, 3 and up reach
 * the tickets) and invoice type; ticketParams are conditions on the images' tickets; countCoverFlag
 * counts bill cover images; statistics false skips the amount statistics.
 */
@Data
public class ImageSearchBean {
    private Long tenantId;
    private String billCode;
    private List<Long> imageIds;
    private Integer exceptionStatus;
    private String invoiceType;
    /**
     * The map starts empty, not null, though the setter can still put null in.
     */
    private Map<String, String> ticketParams = new HashMap<>();
    private Boolean countCoverFlag;
    /**
     * These fields are boxed, so null is neither true nor false. Each caller decides what an unset
     * flag or page field means.
     */
    private Boolean statistics;
    private Integer pageNo;
    private Integer pageSize;
}
