/*
 * Serializable Lombok bean that pairs an entity name with its list of extended-field mappings.
 */
package com.calnelor.elephant.image.core.business.application.config.common.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.ToString;

/**
 * 扩展字段接收配置
 */
@ToString
@Data
public class ExtFieldsReceiveConfig implements Serializable {
    private String entity;
    /**
     * Starts as an empty list rather than null, so callers can add mappings directly.
     */
    private List<ExtFieldsMapping> mappings = new ArrayList<>();
}
