package com.calnelor.elephant.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.BaseEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.InvoiceSheet;
import com.calnelor.imagesaas.dict.IsPublic;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Dispatch(isDefault = true)
@Primary
@Service
public class DefaultBillImageTicketServiceImpl implements BillImageTicketService {

    @Autowired
    protected BaseBillService baseBillService;

    @Autowired
    protected ImageService imageService;

    @Autowired
    protected TicketService ticketService;

    @Autowired
    protected MQUtils rabbitmqUtils;

    @Autowired
    protected ConfigDictionaryService configDictionaryService;

    @Autowired
    private ConfigService configService;

    @Override
    public void handleTicketAddFlag(Map<String, Object> entityMap, String ticketCode, Long ticketID, TicketRecogBean recogBean) {
        if (ticketID != null || entityMap == null) {
            return;
        }
        entityMap.put("ticket_initial_value", JSON.toJSONString(entityMap, SerializerFeature.WriteMapNullValue));
        // Tickets whose is-public value is NO keep the snapshot but never get is_add. recogBean
        // must be non-null once entityMap is non-null.
        if (YesOrNoEnum.NO.getCode().equals(recogBean.getIsPublic())) {
            return;
        }
        String billCode = StringHelp.safeToString(entityMap.get("bill_code"));
        if (ValidatorUtil.isEmpty(billCode)) {
            return;
        }
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(recogBean.getTenantId(), billCode);
        // is_add is set only when the bill exists and its back type is positive. A null back type
        // counts as not returned.
        if (baseBillEntity != null && (baseBillEntity.getBackType() != null && baseBillEntity.getBackType() > 0)) {
            entityMap.put("is_add", YesOrNoEnum.YES.getCode());
        }
    }

    
    /**
     * 删除图片
     * @param tenantId 租户ID
     * @param imageIds 图片ID
     * @return 是否删除成功
     */
    @Override
    public boolean deleteImages(Long tenantId, List<Long> imageIds) {
        /**
         * 删除图片
         */
        boolean deleteFlag = imageService.deleteImages(tenantId, imageIds);
        return deleteFlag;
    }

    public void checkBillAndTicketPurchaser(Long tenantId, JSONObject entityJson, StringBuffer exceBuffer) {
        String ticketCode = entityJson.getString(EntityMeta.Ticket.TICKET_CODE.code());
        // Only invoice, machine and vehicle tickets are checked, and only when the tenant's
        // warning dictionary lists this check by name.
        if(!"ticketInvoice".equals(ticketCode) && !EntityMeta.TicketMachine.code().equals(ticketCode) && !EntityMeta.TicketVehicle.code().equals(ticketCode)){
            return;
        }
        List<String> checkTicketMethodCode = configService.selectDict(tenantId, DictEnum.TICKET_CHECK_EXCEPTION_WARNING.getCode(), String.class);
        if(ValidatorUtil.isEmpty(checkTicketMethodCode) || !checkTicketMethodCode.contains("checkBillAndTicketPurchaser")){
            return;
        }
        String taxNum = entityJson.get("purchaser_tax_no") != null ? entityJson.getString("purchaser_tax_no") : "";
        String taxNumName = entityJson.get("purchaser_name") != null ? entityJson.getString("purchaser_name") : "";
        String purchaserNotMatched = "报销发票的购方信息与单据的购方信息不一致，请核实！;";

        // Without a bill code or a purchaser tax number there is nothing to compare, so no warning
        // is added. A missing purchaser name becomes the empty string.
        if(ValidatorUtil.isNotEmpty(entityJson.getString("bill_code")) && ValidatorUtil.isNotEmpty(taxNum)){
            checkBillAndTicketPurchaserTax(tenantId,entityJson, taxNum, taxNumName, purchaserNotMatched, exceBuffer);
        }
    }


    /**
     * Appends the mismatch text at most once. Tax numbers are compared exactly. Names are compared
     * after removing blanks and turning full-width parentheses into ASCII ones.
     */
    public void checkBillAndTicketPurchaserTax(Long tenantId, JSONObject entityJson, String taxNum, String taxNumName, String purchaserNotMatched ,StringBuffer exceBuffer) {
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, entityJson.getString("bill_code"));
        if(ValidatorUtil.isEmpty(baseBillEntity)){
            return;
        }
        // A bill that has no purchaser tax number or no purchaser name is skipped entirely.
        if(ValidatorUtil.isEmpty(baseBillEntity.getPurchaserTaxNo()) || ValidatorUtil.isEmpty(baseBillEntity.getPurchaserName())){
            return;
        }
        if(!baseBillEntity.getPurchaserTaxNo().equals(taxNum)){
            exceBuffer.append(purchaserNotMatched);
            return;
        }

        // When the tenant configures several valid names for this tax number, that check decides
        // the result and the plain name comparison is skipped.
        if(checkMultipleCompanyName(tenantId, taxNum, taxNumName, purchaserNotMatched, exceBuffer, baseBillEntity.getPurchaserName()))
            return;

        String billPurchaserName = StringHelp.replaceBlank(baseBillEntity.getPurchaserName()).replaceAll("（","(").replaceAll("）",")");
        String blankTaxNumName = StringHelp.replaceBlank(taxNumName).replaceAll("（","(").replaceAll("）",")");
        if(!billPurchaserName.equals(blankTaxNumName)){
            exceBuffer.append(purchaserNotMatched);
            return;
        }
    }

    /**
     * Returns true when the configuration has an entry for taxNum, meaning the caller must not
     * compare further. The first matching entry wins. Both the ticket name and the bill name must
     * appear in companyNameList after parentheses are normalised. Blanks are not removed here. An
     * entry without taxNo or companyNameList throws.
     */
    public boolean checkMultipleCompanyName(Long tenantId, String taxNum, String taxNumName, String purchaserNotMatched, StringBuffer exceBuffer, String billTaxName) {
        String configStr = configDictionaryService.select(tenantId, DictEnum.MULTIPLE_COMPANYNAME_CONFIG.getCode());
        if(ValidatorUtil.isEmpty(configStr))
            return false;

        JSONArray jsonArray = JSON.parseArray(configStr);
        if(ValidatorUtil.isEmpty(jsonArray)){
            return false;
        }

        for(int i = 0; i < jsonArray.size(); i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String taxNo = jsonObject.getString("taxNo");
            List<String> companyNameList =  JSONObject.parseArray(jsonObject.getString("companyNameList"), String.class);
            if(taxNo.equals(taxNum)){
                taxNumName = taxNumName.replaceAll("（", "(").replaceAll("）", ")");
                final String finalTaxNumName = taxNumName;
                boolean flag = companyNameList.stream().map(companyName -> companyName.replaceAll("（", "(").replaceAll("）", ")")).anyMatch(companyName -> companyName.equals(finalTaxNumName));
                if(!flag){
                    exceBuffer.append(purchaserNotMatched);
                    return true;
                }
                billTaxName = billTaxName.replaceAll("（", "(").replaceAll("）", ")");
                final String finalBillTaxName = billTaxName;
                boolean billFlag = companyNameList.stream().map(companyName -> companyName.replaceAll("（", "(").replaceAll("）", ")")).anyMatch(companyName -> companyName.equals(finalBillTaxName));
                if(!billFlag){
                    exceBuffer.append(purchaserNotMatched);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only tickets whose is-public value is _3, and only ordinary invoices. When both tax
     * numbers are empty, nothing is flagged. An empty value on one side only is reported as a
     * mismatch. warnBuffer is never written.
     */
    public void checkSellerTaxNo(Long tenantId,JSONObject ticketJson, StringBuffer exceBuffer, StringBuffer warnBuffer) {
        if(ValidatorUtil.isEmpty(ticketJson)){
            return;
        }
        Integer isPublic = ticketJson.getInteger(EntityMeta.Ticket.IS_PUBLIC.code());
        if(!IsPublic._3.getCode().equals(String.valueOf(isPublic))){
            return;
        }
        String ticketCode = ticketJson.getString(EntityMeta.Ticket.TICKET_CODE.code());
        if(!"ticketInvoice".equals(ticketCode)){
            return;
        }
        ImageEntity imageEntity = imageService.selectOne(tenantId, ticketJson.getLong(EntityMeta.Ticket.IMAGE_ID.code()));
        if(imageEntity == null){
            return;
        }
        String antSellerTaxNo = StringHelp.safeToString(imageEntity.getSellerTaxNo());
        String sellerTaxNo = ticketJson.getString(EntityMeta.Ticket.SELLER_TAX_NO.code());
        // antSellerTaxNo comes through safeToString, so equals is called on it rather than on the
        // ticket value.
        if(ValidatorUtil.isEmpty(antSellerTaxNo) && ValidatorUtil.isEmpty(sellerTaxNo)){
            return;
        }
        if(!antSellerTaxNo.equals(sellerTaxNo)){
            exceBuffer.append("票面销方税号同公司销方税号不匹配，请核实;");
        }

    }

    /**
     * 清除验真关联关系
     * @param tenantId
     * @param imageId
     * @param ticketId
     */
    @Override
    public void clearTicketAttachmentRelation(Long tenantId, Long imageId, Long ticketId) {
        //解除图片和验真记录关联
        JSONObject updateImage = new JSONObject();
        // Writing 0 rather than null is how the image side marks the link as removed. Every image
        // of the tenant that points at imageId is cleared.
        updateImage.put(EntityMeta.Image.TICKET_IMAGE_ID.code(), 0L);
        RequestBuilder imageBuilder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("ticket_image_id", ConditionOp.eq, imageId);
        imageService.updateByCondition(imageBuilder, updateImage);

        //解除验真和图片记录关联
        RequestBuilder ticketBuilder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("ticketOTMTicket.id", ConditionOp.eq, ticketId);
        JSONObject updateTicket = new JSONObject();
        updateTicket.put("ticketOTMTicket.id", 0L);
        ticketService.updateByCondition(ticketBuilder, updateTicket);
    }

    @Override
    public void handleTicketSheet(Long tenantId, List<TicketEntity> ticketEntityList, OperateEnum operateEnum, String billCode) {
        List<TicketEntity> newTicketEntityList = ticketEntityList;
        if(ValidatorUtil.isEmpty(newTicketEntityList)){
            return;
        }
        //只有进项发票进行联次打标
        newTicketEntityList = newTicketEntityList.stream().filter(ticketEntity -> EntityMeta.TicketInvoice.code().equals(ticketEntity.getTicketCode())).collect(Collectors.toList());
        List<TicketEntity> updateIsExistSheetTicket = Lists.newArrayList();
        List<TicketEntity> deleteIsExistSheetTicket = Lists.newArrayList();
        for (TicketEntity ticketEntity : newTicketEntityList) {
            switch (operateEnum) {
                // Hooking a sheet-1 ticket looks for sheet-2 tickets with the same invoice number
                // and code, and the reverse for sheet 2. When a partner is found, both sides are
                // queued to have the exist-sheet flag set.
                case HOOK:
                    if (InvoiceSheet._1.getCode().equals(StringHelp.safeToString(ticketEntity.getInvoiceSheet()))) {
                        List<TicketEntity> entityList = ticketService.selectTicketInvoiceSheet(tenantId, ticketEntity.getInvoiceNo(), ticketEntity.getInvoiceCode(), InvoiceSheet._2.getCode(), null);
                        if (ValidatorUtil.isNotEmpty(entityList)) {
                            updateIsExistSheetTicket.add(ticketEntity);
                            updateIsExistSheetTicket.addAll(entityList);
                        }
                    }
                    if (InvoiceSheet._2.getCode().equals(StringHelp.safeToString(ticketEntity.getInvoiceSheet()))) {
                        List<TicketEntity> entityList = ticketService.selectTicketInvoiceSheet(tenantId, ticketEntity.getInvoiceNo(), ticketEntity.getInvoiceCode(), InvoiceSheet._1.getCode(), null);
                        if (ValidatorUtil.isNotEmpty(entityList)) {
                            updateIsExistSheetTicket.add(ticketEntity);
                            updateIsExistSheetTicket.addAll(entityList);
                        }
                    }
                    break;
                // A pair is cleared only when the opposite sheet exists and no other ticket with
                // the same sheet is left, that is, the lookup that excludes this ticket's id is
                // empty. If another copy of this sheet remains, the pair still counts as existing
                // and nothing is cleared.
                case DELETE:
                    if (InvoiceSheet._1.getCode().equals(StringHelp.safeToString(ticketEntity.getInvoiceSheet()))) {
                        List<TicketEntity> entityList = ticketService.selectTicketInvoiceSheet(tenantId, ticketEntity.getInvoiceNo(), ticketEntity.getInvoiceCode(), InvoiceSheet._2.getCode(), null);
                        if (ValidatorUtil.isNotEmpty(entityList)) {
                            List<TicketEntity> invoiceSheetTicket = ticketService.selectTicketInvoiceSheet(tenantId, ticketEntity.getInvoiceNo(), ticketEntity.getInvoiceCode(), InvoiceSheet._1.getCode(), ticketEntity.getId());
                            if (ValidatorUtil.isEmpty(invoiceSheetTicket)) {
                                deleteIsExistSheetTicket.addAll(entityList);
                                deleteIsExistSheetTicket.add(ticketEntity);
                            }
                        }
                    }
                    if (InvoiceSheet._2.getCode().equals(StringHelp.safeToString(ticketEntity.getInvoiceSheet()))) {
                        List<TicketEntity> entityList = ticketService.selectTicketInvoiceSheet(tenantId, ticketEntity.getInvoiceNo(), ticketEntity.getInvoiceCode(), InvoiceSheet._1.getCode(), null);
                        if (ValidatorUtil.isNotEmpty(entityList)) {
                            List<TicketEntity> invoiceSheetTicket = ticketService.selectTicketInvoiceSheet(tenantId, ticketEntity.getInvoiceNo(), ticketEntity.getInvoiceCode(), InvoiceSheet._2.getCode(), ticketEntity.getId());
                            if (ValidatorUtil.isEmpty(invoiceSheetTicket)) {
                                deleteIsExistSheetTicket.addAll(entityList);
                                deleteIsExistSheetTicket.add(ticketEntity);
                            }
                        }
                    }
                    break;
                    default:
            }
        }

        // Both lists can hold the same ticket more than once, for example a sheet-1 and a sheet-2
        // ticket of the same invoice each adding the other. Collecting into a TreeSet keyed on id
        // keeps one entry per id, so each ticket is updated and messaged once. A ticket with a
        // null id makes the comparator throw.
        updateIsExistSheetTicket.stream().collect(Collectors.collectingAndThen(
                Collectors.toCollection(()->new TreeSet<>(Comparator.comparing(BaseEntity::getId))), ArrayList::new))
                .forEach(ticket -> updateIsExistSheet(ticket.getTenantCode(), ticket.getId(), ticket.getTicketCode()));

        deleteIsExistSheetTicket.stream().collect(Collectors.collectingAndThen(
                Collectors.toCollection(()->new TreeSet<>(Comparator.comparing(BaseEntity::getId))), ArrayList::new))
                .forEach(ticket -> updateDeleteIsExistSheet(ticket.getTenantCode(), ticket.getId(), ticket.getTicketCode()));
    }

    /**
     * Sets the exist-sheet flag to YES before sending the warning recalculation message. The queue
     * consumer receives the tenant code only through the header.
     */
    private void updateIsExistSheet(String tenantCode, Long ticketId, String ticketCode) {
        JSONObject update = new JSONObject();
        update.put(EntityMeta.Ticket.IS_EXIST_SHEET.code(), YesOrNoEnum.YES.getCode());
        ticketService.updateTicketByParam(ticketId, ticketCode, update);
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("ticketId", ticketId);
        paramMap.put("ticketCode", ticketCode);
        paramMap.put("source", "挂接计算联次异常预警");
        Map<String,Object> headers = new HashMap<>();
        headers.put("tenantCode", tenantCode);
        rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap, headers);
    }

    /**
     * This mirrors updateIsExistSheet but sets the flag to NO. The source text sent with the
     * message tells the two cases apart.
     */
    private void updateDeleteIsExistSheet(String tenantCode, Long ticketId, String ticketCode) {
        JSONObject update = new JSONObject();
        update.put(EntityMeta.Ticket.IS_EXIST_SHEET.code(), YesOrNoEnum.NO.getCode());
        ticketService.updateTicketByParam(ticketId, ticketCode, update);
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("ticketId", ticketId);
        paramMap.put("ticketCode", ticketCode);
        paramMap.put("source", "删除计算联次异常预警");
        Map<String,Object> headers = new HashMap<>();
        headers.put("tenantCode", tenantCode);
        rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap, headers);
    }

    /**销售清单关联*/
    private void handleSalesList(Long tenantId, List<TicketEntity> ticketEntityList, OperateEnum operateEnum) {
        if(CollectionUtils.isEmpty(ticketEntityList)){
            return;
        }
        // Only invoices and sales lists that have both an invoice code and an invoice number are
        // considered. Each match found on the other side gets its own recalculation message.
        ticketEntityList.stream()
                .filter(ticket -> Arrays.asList(EntityMeta.TicketInvoice.code(), EntityMeta.TicketSalesList.code()).contains(ticket.getTicketCode()))
                .filter(ticket -> org.apache.commons.lang3.StringUtils.isNoneBlank(ticket.getInvoiceCode(), ticket.getInvoiceNo()))
                .forEach(ticket -> {
            //发票关联的销货清单
            if(EntityMeta.TicketInvoice.code().equals(ticket.getTicketCode()) && YesOrNoEnum.YES.getCode().equals(ticket.getIsSalesList())){
                List<Map<String, Object>> tickets = ticketService.selectTicketByInvoiceNoCode(tenantId, ticket.getInvoiceCode(), ticket.getInvoiceNo(), EntityMeta.TicketSalesList.code());
                tickets.forEach(map -> {
                    Map<String, Object> paramMap = Maps.newHashMap();
                    paramMap.put("ticketId", MapUtils.getLong(map, EntityMeta.Ticket.ID.code()));
                    paramMap.put("ticketCode", MapUtils.getString(map, EntityMeta.Ticket.TICKET_CODE.code()));
                    paramMap.put("source", "销货清单关联计算");
                    Map<String, Object> headers = new HashMap<>();
                    headers.put("tenantCode", ticket.getTenantCode());
                    rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap, headers);
                });
            }
            //销货清单关联的发票
            if(EntityMeta.TicketSalesList.code().equals(ticket.getTicketCode())){
                List<Map<String, Object>> tickets = ticketService.selectTicketByInvoiceNoCode(tenantId, ticket.getInvoiceCode(), ticket.getInvoiceNo(), EntityMeta.TicketInvoice.code());
                tickets.forEach(map -> {
                    Map<String, Object> paramMap = Maps.newHashMap();
                    paramMap.put("ticketId", MapUtils.getLong(map, EntityMeta.Ticket.ID.code()));
                    paramMap.put("ticketCode", MapUtils.getString(map, EntityMeta.Ticket.TICKET_CODE.code()));
                    paramMap.put("source", "销货清单关联计算");
                    Map<String, Object> headers = new HashMap<>();
                    headers.put("tenantCode", ticket.getTenantCode());
                    rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap, headers);
                });
            }
        });
    }

}
