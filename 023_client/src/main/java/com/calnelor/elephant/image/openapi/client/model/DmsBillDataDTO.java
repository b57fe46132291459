/*
 * Carries one bill as a generic map plus a list of invoice maps; setters return this for chaining.
 */
package com.calnelor.elephant.image.openapi.client.model;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 单据数据传输对象（DTO）
 */
@Data
@Accessors(chain = true)
public class DmsBillDataDTO {

    private Map<String, Object> billInfo;

    private List<Map<String, Object>> invoiceInfo;
}
