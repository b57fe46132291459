/*
 * Lists the tickets of one bill as field maps, adding a query condition for each optional filter
 * the request carries. The bill code is required and always forms the base equality condition. The
 * other filters are AND-ed onto the same RequestBuilder only when present. The built query runs
 * through TicketService against the compare-ticket entity in the caller's tenant.
 */
package com.calnelor.elephant.image.controller.compare.ticket.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.GetBaseTicketListRequest;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import java.util.List;
import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取基础单证列表: the tickets of a bill, narrowed by whichever of invoice number, code, types,
 * amount range and invoice date range the request gives.
 */
@Service
public class CompareGetBaseTicketListProcess extends AbstractProcess<GetBaseTicketListRequest, List<Map<String, Object>>> {

    @Autowired
    private TicketService ticketService;

    @Override
    protected void check(GetBaseTicketListRequest request) throws ValidationException {
        // Only the bill code is validated here, and super.check is not called.
        if (ValidatorUtil.isEmpty(request.getBillCode())) {
            throw new ValidationException("单据号【billCode】不能为空");
        }
    }

    @Override
    protected CommonResponse<List<Map<String, Object>>> process(GetBaseTicketListRequest request) throws RuntimeException {
        // Every later builder.field call adds to this bill-code condition, so every result belongs
        // to the given bill.
        RequestBuilder builder = new RequestBuilder().field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, request.getBillCode());
        if (ValidatorUtil.isNotEmpty(request.getInvoiceNo())) {
            builder.field(EntityMeta.Ticket.INVOICE_NO.code(), ConditionOp.eq, request.getInvoiceNo());
        }
        if (ValidatorUtil.isNotEmpty(request.getInvoiceCode())) {
            builder.field(EntityMeta.Ticket.INVOICE_CODE.code(), ConditionOp.eq, request.getInvoiceCode());
        }
        if (ValidatorUtil.isNotEmpty(request.getInvoiceTypes())) {
            // Invoice types match with "in", so a ticket passes if its type is any one of the
            // listed types.
            builder.field(EntityMeta.Ticket.INVOICE_TYPE.code(), ConditionOp.in, request.getInvoiceTypes());
        }
        if (ValidatorUtil.isNotEmpty(request.getAmountWithTaxStart())) {
            // Both amount bounds are inclusive. With start 100 and end 200 the match is 100 ≤
            // amount ≤ 200, and either bound alone leaves the other side open.
            builder.field(EntityMeta.Ticket.AMOUNT_WITH_TAX.code(), ConditionOp.ge, request.getAmountWithTaxStart());
        }
        if (ValidatorUtil.isNotEmpty(request.getAmountWithTaxEnd())) {
            builder.field(EntityMeta.Ticket.AMOUNT_WITH_TAX.code(), ConditionOp.le, request.getAmountWithTaxEnd());
        }
        // Dates are tested only against null, while the other filters use isNotEmpty.
        if (null != request.getInvoiceDateStart()) {
            builder.field(EntityMeta.Ticket.INVOICE_DATE.code(), ConditionOp.ge, request.getInvoiceDateStart());
        }
        if (null != request.getInvoiceDateEnd()) {
            builder.field(EntityMeta.Ticket.INVOICE_DATE.code(), ConditionOp.le, request.getInvoiceDateEnd());
        }
        // The tenant comes from the logged-in user and not from the request.
        return CommonResponse.ok("成功", ticketService.selectTicketMapByParams(UserInfoHolder.get().getTenantId(), builder, EntityMeta.CompareTicket.code()));
    }
}
