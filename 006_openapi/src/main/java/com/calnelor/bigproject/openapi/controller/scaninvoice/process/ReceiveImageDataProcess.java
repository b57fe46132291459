/*
 * Forwards received image and invoice data to a queue without looking inside it. The whole list is
 * serialized to a JSON string and sent to in.lssueInvoiceQueue. The caller gets success or failure
 * depending only on whether serialization and sending threw. Only process is overridden here, so
 * any checks come from the base class.
 */
package com.calnelor.bigproject.openapi.controller.scaninvoice.process;

import com.alibaba.fastjson.JSON;
import com.calnelor.bigproject.in.core.domain.bill.BillService;
import com.calnelor.bigproject.in.core.domain.invoicedetails.InvoiceDetailsService;
import com.calnelor.bigproject.in.core.domain.invoicemain.InvoiceMainService;
import com.calnelor.bigproject.in.core.domain.preorder.PreOrderService;
import com.calnelor.bigproject.in.core.domain.scaninvoice.ScanInvoiceService;
import com.calnelor.elephant.basecommon.process.AbstractApiProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 影像数据接收
 */
@Service
public class ReceiveImageDataProcess  extends AbstractApiProcess<List<Object>, Boolean> {
    @Autowired
    private ScanInvoiceService scanInvoiceService;

    @Autowired
    private InvoiceDetailsService invoiceDetailsService;

    @Autowired
    private InvoiceMainService invoiceMainService;
    @Autowired
    private PreOrderService preOrderService;
    @Autowired
    private RabbitmqUtils rabbitmqUtils;
    @Autowired
    private BillService billService;
    @Value("${xforce.org.getOrganizationUrl:}")
    private String getOrganizationUrl;

    @Override
    protected CommonResponse<Boolean> process(List<Object> requestList) throws RuntimeException {
        try {
            //将接收的数据发送到队列
            rabbitmqUtils.sendByDirectExchange("in.lssueInvoiceQueue", JSON.toJSONString(requestList).toString());
            return CommonResponse.ok("推送影像及发票数据成功.");
        } catch (Exception e) {
            // The exception's message is appended to the failure text, so the caller sees the
            // cause.
            return CommonResponse.failed("获取影像及发票数据异常："+e.getMessage());
        }
    }
}
