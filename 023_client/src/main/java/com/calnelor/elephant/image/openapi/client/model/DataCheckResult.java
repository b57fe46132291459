package com.calnelor.elephant.image.openapi.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 数据探查 响应 DTO
 */
@Data
public class DataCheckResult {

    /**
     * 最后一条记录ID
     */
    @JsonProperty("lastId")
    private String lastId;

    /**
     * billChecks
     */
    @JsonProperty("billChecks")
    private List<Map<String, Object>> billChecks = new ArrayList<>();

    /**
     * billTicketChecks
     */
    @JsonProperty("billTicketChecks")
    private List<Map<String, Object>> billTicketChecks = new ArrayList<>();
}
