/*
 * Compare-scan settings: the main bill source (billCreate by default), whether secondary invoices
 * are compared automatically (true by default), and an invoice-type to bill-type map. Lombok names
 * the flag's accessors isCompare and setCompare.
 */
package com.calnelor.elephant.image.core.business.application.config.common.domain;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 对比验真工程配置.
 */
@Data
@EqualsAndHashCode
@ToString
public class CompareScanConfig implements Serializable {

    /**
     * 主票来源.
     */
    private MainBillSource mainBillSource = MainBillSource.billCreate;

    /**
     * 次票自动对比发票.
     */
    private boolean isCompare = true;

    /**
     * 多渠道场景下 发票类型映射到 单据类型.
     */
    private Map<String, String> billTypeMapping;

    /**
     * This and isBizOrder both return false when mainBillSource has been set to null.
     */
    public boolean isBillCreate() {
        return mainBillSource == MainBillSource.billCreate;
    }

    public boolean isBizOrder() {
        return mainBillSource == MainBillSource.bizOrder;
    }

    /**
     * 主票来源.
     */
    public enum MainBillSource {
        billCreate,
        bizOrder
    }
}
