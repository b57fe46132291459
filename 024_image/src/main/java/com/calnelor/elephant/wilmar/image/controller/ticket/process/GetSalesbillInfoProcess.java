/*
 * Returns sales bill data for a form or other ticket, looked up by bill code for the logged-in
 * user's tenant. check requires both the bill code and the ticket code. process then requires a
 * logged-in user, accepts only the ticketForm and ticketOther codes, and parses the bill code. The
 * company letters taken from the code become purchaser_no0, and the looked-up sales data, minus
 * org_id, is merged on top.
 */
package com.calnelor.elephant.wilmar.image.controller.ticket.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.GetSalesbillInfoRequest;
import com.calnelor.elephant.wilmar.image.core.expand.impl.billimageticket.DefaultBillImageTicketServiceImpl;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;
import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

/**
 * 获取发票信息
 *
 */
@Service
public class GetSalesbillInfoProcess extends AbstractProcess<GetSalesbillInfoRequest, Object> {

    @Resource
    private DefaultBillImageTicketServiceImpl defaultBillImageTicketService;

    /**
     * The pattern is anchored at both ends: J, then two or four uppercase letters as group 1, then
     * exactly ten digits. For example, "JAB1234567890" matches with group 1 "AB", while any
     * trailing text makes the match fail.
     */
    private final String SALES_BILL_REGEX = "^J([A-Z]{2}|[A-Z]{4})(\\d{6})(\\d{4})$";


    @Override
    protected void check(GetSalesbillInfoRequest getSalesbillInfoRequest) throws ValidationException {
        super.check(getSalesbillInfoRequest);
        checkEmpty(getSalesbillInfoRequest.getBillCode(), "业务单号不能为空！");
        checkEmpty(getSalesbillInfoRequest.getTicketCode(), "发票类型不能为空！");

    }

    @Override
    protected CommonResponse<Object> process(GetSalesbillInfoRequest getSalesbillInfoRequest) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // The user check runs before the ticket code check, so a missing login throws even for an
        // unsupported ticket code.
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        Long tenantId = authorizedUser.getTenantId();
        JSONObject ticket = new JSONObject();
        if (!"ticketForm".equals(getSalesbillInfoRequest.getTicketCode()) && !"ticketOther".equals(getSalesbillInfoRequest.getTicketCode())) {
            return CommonResponse.failed("所选类型非形式发票或普通发票，请核实");
        }
        Pattern pattern = Pattern.compile(SALES_BILL_REGEX);
        Matcher matcher = pattern.matcher(getSalesbillInfoRequest.getBillCode());
        if (!matcher.find()) {
            return CommonResponse.failed("单据号非形式发票或普通发票单据号，请核实");
        }
        // Group 1 holds only the company letters, so "JABCD1234567890" gives "ABCD".
        String companyNo = matcher.group(1);
        ticket.put("purchaser_no0", companyNo);
        JSONObject salesbillInfo = defaultBillImageTicketService.getSalesInfo(tenantId, getSalesbillInfoRequest.getBillCode());
        // invoice_code0 is seeded from the seller number in the sales data. The putAll below still
        // overwrites it, or purchaser_no0, if the sales data carries a key of the same name.
        ticket.put("invoice_code0", salesbillInfo.getString("seller_no0"));
        Map itemMap = JSONObject.toJavaObject(salesbillInfo, Map.class);
        // org_id is dropped so that it does not reach the response. All other keys from the sales
        // data are kept.
        itemMap.remove("org_id");
        ticket.putAll(itemMap);
        return CommonResponse.ok("获取信息成功", ticket);


    }
}
