/*
 * Builds purchase bill data from a bill code passed as the process key. A pattern splits the code
 * into company letters, a single type character and a ten-character seller number. These seed
 * purchaser_code, invoice_code0 and seller_no0. The tenant ID and company number are then sent
 * with the code to the bill image ticket service, and the returned object, minus remark and
 * org_id, is merged on top. The request argument is not read.
 */
package com.calnelor.elephant.wilmar.image.controller.ticket.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.expand.impl.billimageticket.DefaultBillImageTicketServiceImpl;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取发票信息
 *
 */
@Service
public class GetSalesbillProcess extends AbstractKeyProcess<String, BaseRequest, Object> {

    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;

    @Autowired
    private OrgUtils orgUtils;

    @Autowired
    private DefaultBillImageTicketServiceImpl defaultBillImageTicketService;

    /**
     * The pattern is not anchored and is used with find(), so it matches anywhere in the code. For
     * example, "JAB1234567890T0123456789" gives "AB", "T" and "0123456789", and the same groups
     * come from that text with characters added before or after it. Group 2 is one character from
     * the bracketed class.
     */
    String PURCHASE_BILL__REGEX = "J([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}([T|X])(\\w{10})";

    @Override
    protected CommonResponse<Object> process(String billcode, BaseRequest purchasebillAddRequest) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        Long tenantId = authorizedUser.getTenantId();
        JSONObject ticket = new JSONObject();
        Pattern pattern = Pattern.compile(PURCHASE_BILL__REGEX);
        Matcher matcher = pattern.matcher(billcode);
        if (!matcher.find()) {
            return CommonResponse.failed("单据号非形式发票或普通发票单据号，请核实");
        }
        String companyNo = matcher.group(1);
        String type = matcher.group(2);
        String sellerNo = matcher.group(3);
        ticket.put("purchaser_code", companyNo);
        // The ten-character group fills both invoice_code0 and seller_no0 before the service data
        // is merged.
        ticket.put("invoice_code0", sellerNo);
        ticket.put("seller_no0", sellerNo);
        // The parameters are sent as strings, so the tenant ID is converted with String.valueOf.
        Map<String, String> params = new HashMap<>();
        params.put("tenantId", String.valueOf(tenantId));
        params.put("companyNo", companyNo);
        JSONObject salesbillInfo = defaultBillImageTicketService.getUserInfoandSalesbillInfo(tenantId, params, billcode, type, sellerNo);
        Map<String, Object> itemMap = JSONObject.toJavaObject(salesbillInfo, Map.class);
        itemMap.remove("remark");
        itemMap.remove("org_id");
        // Keys from the service result replace any seeded key with the same name, apart from the
        // two removed above.
        ticket.putAll(itemMap);

        return CommonResponse.ok("获取信息成功", ticket);


    }

    /**
     * Looks up supplier data by identifier number. An empty lookup result is replaced by a new
     * empty JSONObject.
     */
    private JSONObject getSellerName(String identifierNo) {

        JSONObject jsonObject = openapiWilmarUtils.getSupplierData(identifierNo, null);

        if (ValidatorUtil.isEmpty(jsonObject)) {
            return new JSONObject();
        }

        return jsonObject;
    }
}
