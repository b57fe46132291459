package com.calnelor.elephant.archives.core.business.management.context.service;

import com.calnelor.elephant.archives.core.business.entity.TicketInvoiceEntity;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.Invoice;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * 〈票据service〉
 */
public interface InvoiceTicketService {

    /**
     * listInvoices:(查询发票信息).
     *
     * @param invoiceQueryRequest
     * @return 发票信息列表
     */
    List<Map<String, Object>> listInvoices(Invoice invoiceQueryRequest);

    /**
     * 根据票据id集合查询发票信息
     *
     * @param ids
     * @return
     */
    List<TicketInvoiceEntity> listInvoices(List<Long> ids);

}
