/*
 * Links a bill type id to a ticket type id as a mutable bean.
 */
package com.calnelor.elephant.wilmar.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;
import com.calnelor.elephant.basecommon.annotation.TableInfo;

/**
 * TableInfo binds this class to table config_bill_ticket_rel, with key column id matched to key
 * field id; both ids below accept null.
 */
@TableInfo(tableName = "config_bill_ticket_rel", keyName = "id", keyFieldName = "id")
public class ConfigBillTicketRelEntity extends BaseEntity {
    @Description("单据结构ID")
    private Long billTypeId;

    @Description("票证结构ID")
    private Long ticketTypeId;

    public Long getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(Long billTypeId) {
        this.billTypeId = billTypeId;
    }

    public Long getTicketTypeId() {
        return ticketTypeId;
    }

    public void setTicketTypeId(Long ticketTypeId) {
        this.ticketTypeId = ticketTypeId;
    }
}
