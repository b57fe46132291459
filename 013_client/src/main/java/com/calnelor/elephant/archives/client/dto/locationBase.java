/*
 * Lombok @Data holder for an organisation id or id list, an area and a cabinet number.
 */
package com.calnelor.elephant.archives.client.dto;

import java.util.List;

import lombok.Data;

@Data
public class locationBase {
    private Long orgId;
    private String area;
    private String cabinetNo;
    private List<Long> orgIds;
}
