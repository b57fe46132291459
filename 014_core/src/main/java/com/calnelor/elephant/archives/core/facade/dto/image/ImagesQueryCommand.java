/*
 * Describes one image query: the target id and type, paging, and maps of voucher filters,
 * properties and conditions.
 */
package com.calnelor.elephant.archives.core.facade.dto.image;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;

import java.util.Map;

import lombok.Data;

/**
 * ImagesQueryCommand
 */
@Data
public class ImagesQueryCommand {
    private String id;
    private ArchivesTypeEnum type;
    private Map<String, Object> voucherFilter;
    /**
     * Because it is a primitive boolean, an absent value reads as false rather than null.
     */
    private boolean includeDescendants;
    private Integer pageNo;
    private Integer pageSize;
    private String archiveType;
    private Map<String, Object> properties;
    private Map<String, Object> conditions;
}
