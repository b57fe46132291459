/*
 * A tenant-specific variant of the hook flow, marked for tenant code wilmar. When the bill code
 * has a recognised shape, it first turns attachment tickets into invoice tickets and then hands
 * the request to the default hook logic. For a matching code it loads the tickets of the requested
 * images. For each attachment among them it inserts a new ticket whose kind follows the code's T
 * or X letter, deletes the attachment, and retypes its image as a ticket at level zero. Codes that
 * do not match, and requests with no attachment tickets, go straight to the default flow. An empty
 * ticket lookup stops the request before any hooking.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process.hookTicket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.HookTicketRequest;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.impl.billimageticket.DefaultBillImageTicketServiceImpl;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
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
    /**
     * These injections shadow the parent's private fields of the same types. When the parent's
     * process runs through super, it uses its own copies.
     */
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

    @Autowired
    private DefaultBillImageTicketServiceImpl defaultBillImageTicketService;

    @Override
    protected CommonResponse<Boolean> process(HookTicketRequest request) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        //查询单据是否存在
        List<BaseBillEntity> billEntityList = baseBillService.selectBillDataByBillCodes(authorizedUser.getTenantId(),Arrays.asList(request.getBillCode()));
        if(ValidatorUtil.isEmpty(billEntityList)){
            return CommonResponse.failed("单据对象不存在");
        }
        // Only the first bill's type code is used. It is stamped on every converted ticket and on
        // every retyped image.
        String billEntityCode = billEntityList.get(0).getBillTypeCode();
        // 快速识别认领 判断当前认领单证为附件转发票，做下一步处理
        Pattern pattern = Pattern.compile("^[J|G]([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}([T|X])(\\w{10})$");
        Matcher matcher = pattern.matcher(request.getBillCode());
        if (matcher.find()){
            // 1、查询当前关联的原始单证（附件）
            List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(authorizedUser.getTenantId(),request.getImageIds());
            if(ValidatorUtil.isEmpty(ticketEntityList)){
                return CommonResponse.failed("单证对象不存在");
            }
            // Only tickets whose code is ticketAttachment are converted. Other tickets of the same
            // images are left as they are.
            List<TicketEntity> filterTicket = ticketEntityList.stream().filter(ticketEntity -> "ticketAttachment".equals(ticketEntity.getTicketCode())).collect(Collectors.toList());
            if (ValidatorUtil.isNotEmpty(filterTicket)) {
                filterTicket.forEach(ticketEntity -> {
                    // 3 组装新增关联T|X的原始单证（发票）
                    String companyNo =matcher.group(1);
                    String type = matcher.group(2);
                    String sellerCode = matcher.group(3);
                    JSONObject ticket = new JSONObject();
                    String entityCode = "ticketAttachment";
                    // Type T yields ticket code ticketOther with the T invoice type, and X yields
                    // ticketForm with the X invoice type. The chosen code is passed to
                    // insertInheritTicketByCode and is also stored as ticket_code.
                    if ("T".equals(type)) {
                        entityCode = "ticketOther";
                        ticket.put("ticket_type", InvoiceTypeEnum.T_INVOICE.getCode());
                    } else if ("X".equals(type)) {
                        entityCode = "ticketForm";
                        ticket.put("ticket_type", InvoiceTypeEnum.X_INVOICE.getCode());
                    }
                    ticket.put("image_id",     ticketEntity.getImageId());
                    ticket.put("batch_no",     ticketEntity.getBatchNo());
                    ticket.put("bill_entity_code",billEntityCode);
                    ticket.put("system_orig",  ticketEntity.getSystemOrig());
                    ticket.put("invoice_code0", sellerCode);
                    ticket.put("bill_code",     request.getBillCode());
                    ticket.put("ticket_code",   entityCode);       // ticketAttachment/ticketForm/ticketOther
                    ticket.put("is_public",     ticketEntity.getIsPublic());
                    ticket.put("create_user_code",  ticketEntity.getCreateUserCode());
                    ticket.put("scan_user_id",      ticketEntity.getScanUserId());

                    ticket.put("scan_user_name",    ticketEntity.getScanUserName());
                    // The invoice date is set to the current time in epoch milliseconds.
                    ticket.put("invoice_date0", System.currentTimeMillis());

                    Map<String, String> params = new HashMap<>();
                    params.put("tenantId", StringHelp.safeToString(authorizedUser.getTenantId()));
                    params.put("companyNo", companyNo);

                    // Extra fields are fetched using the bill code, type and seller code. They are
                    // merged after the base fields, so any key they share overwrites the value set
                    // above.
                    JSONObject salesbillInfo = defaultBillImageTicketService.getUserInfoandSalesbillInfo(authorizedUser.getTenantId(),params,request.getBillCode(),type,sellerCode);
                    Map<String,Object> itemMap = JSONObject.toJavaObject(salesbillInfo, Map.class);
                    ticket.putAll(itemMap);
                    // These are put after the merge, so they always end up as the company and
                    // seller parts of the bill code, whatever the merged data held.
                    ticket.put("purchaser_no0", companyNo);
                    ticket.put("seller_no0", sellerCode);
                    Long id = ticketService.insertInheritTicketByCode(entityCode, ticket);
                    // A failed insert is logged and keeps this attachment as it is; the loop and the
                    // hooking that follows go on.
                    if (ValidatorUtil.isEmpty(id)) {
                        logger.error("附件转发票新增失败!!! {}", ticket.toJSONString());
                        return;
                    }
                    // 2.删除附件数据, only once its replacement has been inserted
                    ticketService.deleteBaseTicketByID(ticketEntity.getId());
                    //修改图片的类型和层级
                    imageService.updateImageTypeAndLevel(ticketEntity.getImageId(), ImageTypeEnum.TICKET.getCode(), 0L, 0L, billEntityCode);
                });
            }
        }
        // The default hook runs for every request that gets this far, whether or not any
        // attachment was converted and whether or not an insert failed.
        return super.process(request);
    }

    /**
     * Looks up supplier data by identifier and returns a new empty JSONObject in place of an empty
     * result.
     */
    private JSONObject getSellerName(String identifierNo) {
        JSONObject jsonObject = openapiWilmarUtils.getSupplierData(identifierNo, null);
        if (ValidatorUtil.isEmpty(jsonObject)) {
            return new JSONObject();
        }
        return jsonObject;
    }

}
