/*
 * Converts a bill's attachment tickets into invoice-like ticket rows when the bill code matches a
 * fixed pattern, then hands the request to the default hook processing. It loads the bill by code,
 * then loads the tickets for the request's image ids and keeps those coded "ticketAttachment". For
 * each, it builds a JSON ticket from the regex groups, enriches it with purchaser data from the
 * org lookup and seller data from the supplier open API, and inserts it. Only after a successful
 * insert does it delete the attachment row and retype the image. Bill codes that do not match skip
 * the conversion and go straight to the parent logic.
 */
package com.calnelor.elephant.image.controller.billdata.process.hookTicket;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.HookTicketRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(tenantCode = "wilmar")
@Service
public class WilmarHookTicketProcess extends DefaultHookTicketProcess {

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private TicketService ticketService;

    @Autowired
    private ImageService imageService;

    @Autowired
    private OrgUtils orgUtils;

    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;

    @Override
    protected CommonResponse<Boolean> process(HookTicketRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // The request carries one bill code, so the list is built from it alone; only the first
        // result's bill type code is used below.
        List<BaseBillEntity> billEntityList = baseBillService.selectBillDataByBillCodes(authorizedUser.getTenantId(), Arrays.asList(request.getBillCode()));
        // With no bill found, the method fails before touching tickets and before the parent logic
        // runs.
        if (ValidatorUtil.isEmpty(billEntityList)) {
            return CommonResponse.failed("单据对象不存在");
        }
        String billEntityCode = billEntityList.get(0).getBillTypeCode();

        //正则表达式：J + 公司代码(2或4位字母) + 6位数字 + 4位数字 + 类型(T/X) + 供应商编码(10位)
        Pattern pattern = Pattern.compile("^J([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}([T|X])(\\w{10})$");
        // Example: "JAB1234561234T0123456789" matches with company "AB", type "T" and seller
        // "0123456789"; a four-letter company such as "ABCD" also matches via the second
        // alternative.
        Matcher matcher = pattern.matcher(request.getBillCode());
        // A non-matching bill code skips the whole conversion and falls through to the default
        // processing.
        if (matcher.find()) {
            List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(authorizedUser.getTenantId(), request.getImageIds());
            if (ValidatorUtil.isEmpty(ticketEntityList)) {
                return CommonResponse.failed("单证对象不存在");
            }

            // Tickets with any other code are left as they are; if none are attachments, nothing
            // is converted.
            List<TicketEntity> filterTicket = ticketEntityList.stream()
                    .filter(ticketEntity -> "ticketAttachment".equals(ticketEntity.getTicketCode()))
                    .collect(Collectors.toList());

            if (ValidatorUtil.isNotEmpty(filterTicket)) {
                filterTicket.forEach(ticketEntity -> {
                    String companyNo = matcher.group(1);
                    String type = matcher.group(2);
                    String sellerCode = matcher.group(3);

                    // Type "T" maps to "ticketOther" and "X" to "ticketForm", so the example above
                    // yields a "ticketOther" row; "ticketAttachment" remains only as the fallback.
                    String entityCode = "ticketAttachment";
                    if ("T".equals(type)) {
                        entityCode = "ticketOther";
                    } else if ("X".equals(type)) {
                        entityCode = "ticketForm";
                    }

                    JSONObject ticket = new JSONObject();
                    ticket.put("image_id", ticketEntity.getImageId());
                    ticket.put("batch_no", ticketEntity.getBatchNo());
                    ticket.put("bill_entity_code", billEntityCode);
                    ticket.put("system_orig", ticketEntity.getSystemOrig());
                    ticket.put("invoice_code", sellerCode);
                    ticket.put("bill_code", request.getBillCode());
                    ticket.put("ticket_code", entityCode);
                    ticket.put("is_public", ticketEntity.getIsPublic());
                    ticket.put("create_user_code", ticketEntity.getCreateUserCode());
                    ticket.put("scan_user_id", ticketEntity.getScanUserId());
                    ticket.put("scan_user_name", ticketEntity.getScanUserName());
                    // The invoice date is the conversion time in epoch milliseconds, not a date
                    // taken from the bill code.
                    ticket.put("invoice_date", System.currentTimeMillis());

                    Map<String, String> params = new HashMap<>();
                    params.put("tenantId", StringHelp.safeToString(authorizedUser.getTenantId()));
                    params.put("companyNo", companyNo);

                    // Both lookups share one try block, so a failing org call also skips the
                    // seller lookup; the error is only logged and the ticket is still inserted
                    // without those names.
                    try {
                        //公司信息
                        JSONArray orgs = orgUtils.getOrgs(authorizedUser.getTenantId(), params);
                        if (ValidatorUtil.isNotEmpty(orgs)) {
                            // Only the first org returned for the company code is used.
                            String companyName = orgs.getJSONObject(0).getString("companyName");
                            String taxNum = orgs.getJSONObject(0).getString("taxNum");
                            ticket.put("purchaser_name", companyName);
                            ticket.put("purchaser_tax_no", taxNum);
                        }

                        //供应商
                        JSONObject sellerInfo = getSellerName(sellerCode);
                        if (ValidatorUtil.isNotEmpty(sellerInfo)) {
                            ticket.put("seller_name", sellerInfo.getString("enterpriseName"));
                            ticket.put("seller_tax_no", sellerInfo.getString("taxNo"));
                        }
                    } catch (Exception e) {
                        logger.error("公司信息获取失败", e);
                    }

                    // The raw company and seller codes are stored whether or not the lookups found
                    // names.
                    ticket.put("purchaser_no", companyNo);
                    ticket.put("seller_no", sellerCode);

                    // The entity code chooses which ticket type the row is inserted as.
                    Long id = ticketService.insertInheritTicketByCode(entityCode, ticket);
                    if (ValidatorUtil.isEmpty(id)) {
                        logger.error("附件转发票新增失败!!! {}", ticket.toJSONString());
                        // Returning here only ends this ticket's iteration: the attachment row and
                        // image stay unchanged and the remaining tickets are still processed.
                        return;
                    }

                    // The attachment row is deleted only once its replacement has been inserted.
                    ticketService.deleteBaseTicketByID(ticketEntity.getId());

                    // The image is retyped as a ticket with both numeric arguments set to zero.
                    imageService.updateImageTypeAndLevel(ticketEntity.getImageId(), ImageTypeEnum.TICKET.getCode(), 0L, 0L);
                });
            }
        }

        // Runs after all conversions, so the parent sees the tickets already converted.
        return super.process(request);
    }

    /**
     * Queries the supplier open API by the ten-character seller code, passing null as the second
     * argument.
     */
    private JSONObject getSellerName(String identifierNo) {
        JSONObject jsonObject = openapiWilmarUtils.getSupplierData(identifierNo, null);
        // An empty object rather than null is returned on a miss, so the caller's emptiness check
        // simply skips the seller fields.
        if (ValidatorUtil.isEmpty(jsonObject)) {
            return new JSONObject();
        }

        return jsonObject;
    }
}
