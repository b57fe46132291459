package com.calnelor.elephant.wilmar.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketDetailService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketSerialNumberService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.enums.IsPublicEnum;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Dispatch(isDefault = true)
@Service
public class DefaultBillImageTicketServiceImpl implements BillImageTicketService {

    @Autowired
    protected BaseBillService baseBillService;

    @Autowired
    protected ImageService imageService;

    @Autowired
    protected TicketService ticketService;

    @Autowired
    protected TicketDetailService ticketDetailService;

    @Autowired
    protected OpenapiWilmarUtils openapiWilmarUtils;

    @Autowired
    private OrgUtils orgUtils;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private TicketSerialNumberService ticketSerialNumberService;


    @Override
    public JSONObject getUserInfoandSalesbillInfo(long tenantId, Map<String, String> params, String billCode, String type, String sellerCode) {
        JSONObject ticket = new JSONObject();
        try {
            JSONArray orgs = orgUtils.getOrgs(tenantId, params);
            if (ValidatorUtil.isNotEmpty(orgs) && ValidatorUtil.isNotEmpty(orgs.getJSONObject(0))) {
                String companyName = orgs.getJSONObject(0).getString("companyName");
                String taxNum = orgs.getJSONObject(0).getString("taxNum");
                ticket.put("purchaser_name0", companyName);
                ticket.put("purchaser_tax_no0", taxNum);
                ticket.put("org_id", orgs.getJSONObject(0).getLong("orgId"));
            }

            // The supplier lookup runs even when sellerCode is empty, but its result is only
            // copied when sellerCode is non-empty.
            JSONObject sellerInfo = getSellerName(sellerCode);
            if (ValidatorUtil.isNotEmpty(sellerCode)) {
                ticket.put("seller_name0", sellerInfo.getString("enterpriseName"));
                ticket.put("seller_tax_no0", sellerInfo.getString("taxNo"));
            }

        } catch (Exception e) {
            logger.error("查询公司信息失败", e);
        }
        try {
            // The pattern needs a leading 'J', then exactly 2 or 4 capital letters, then 10
            // digits. For example, "JAB1234567890xyz" yields "JAB1234567890". The match is
            // anchored at the start, so a code with any prefix before the 'J' gives no sales bill
            // lookup.
            Pattern pattern = Pattern.compile("^J([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}");
            // A null billCode makes matcher() throw, and the catch below swallows it, so the
            // purchaser and seller fields are still returned.
            Matcher matcher = pattern.matcher(billCode);
            // When the bill code does not match, only the purchaser and seller fields set above
            // are returned, with no remark, currency or order number.
            if (!(matcher.find())) {
                return ticket;
            }
            String salesbillNo = matcher.group(0);
            ticket.put("remark", salesbillNo);
            JSONObject salesbill = openapiWilmarUtils.checkSalesbill(tenantId, salesbillNo);
            if (ValidatorUtil.isNotEmpty(salesbill)) {
                if (ValidatorUtil.isNotEmpty(salesbill.getString("currencyKey"))) {
                    ticket.put("currency_type", salesbill.getString("currencyKey"));
                }
                if (ValidatorUtil.isNotEmpty(salesbill.getString("orderNo"))) {
                    ticket.put("order_no", salesbill.getString("orderNo"));
                }
            }
        } catch (Exception e) {
            logger.error("业务单信息获取异常", e);
        }
        return ticket;
    }

    /**
     * This never returns null. An empty supplier result becomes an empty JSONObject, so callers
     * can call getString without a null check.
     */
    private JSONObject getSellerName(String identifierNo) {
        JSONObject jsonObject = openapiWilmarUtils.getSupplierData(identifierNo, null);
        if (ValidatorUtil.isEmpty(jsonObject)) {
            return new JSONObject();
        }
        return jsonObject;
    }


    @Override
    public void insertCooperateTicket(JSONObject invoiceMain, JSONArray invoiceDetails, String ticketCode) {
        Long ticketId = ticketService.saveOrUpdateTicket(invoiceMain, ticketCode);
        if (null != ticketId && ticketId > 0) {
            if (null != invoiceDetails && invoiceDetails.size() > 0) {
                String detailCode = "ticketInvoiceDetail";
                IEntityClass entityClass = ticketDetailService.entityDetailClass(detailCode);
                if (null != entityClass) {
                    Integer countDetail = ticketDetailService.countTicketDetail(entityClass, ticketId);
                    if (countDetail <= 0) {
                        for (int i = 0; i < invoiceDetails.size(); i++) {
                            JSONObject jsonObject = invoiceDetails.getJSONObject(i);
                            if (null != jsonObject && jsonObject.size() > 0) {
                                // This mutates the caller's detail objects in place by adding the
                                // ticket id and audit fields before inserting them. Null or empty
                                // entries are skipped.
                                jsonObject.put("ticket_id", ticketId);
                                jsonObject.put("create_time", System.currentTimeMillis());
                                jsonObject.put("create_user_name", "协同");
                                ticketDetailService.insertTicketDetail(entityClass, jsonObject);
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public JSONObject getSalesInfo(Long tenantId, String billCode) {
        JSONObject salesBillInfo = new JSONObject();

        try {
            Pattern pattern = Pattern.compile("^J([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}");
            Matcher matcher = pattern.matcher(billCode);
            if (!(matcher.find())) {
                return salesBillInfo;
            }
            String salesbillNo = matcher.group(0);
            salesBillInfo.put("remark", salesbillNo);
            JSONObject salesbill = openapiWilmarUtils.checkSalesbill(tenantId, salesbillNo);
            if (ValidatorUtil.isNotEmpty(salesbill)) {
                if (ValidatorUtil.isNotEmpty(salesbill.getString("currencyKey"))) {
                    salesBillInfo.put("currency_type", salesbill.getString("currencyKey"));
                }
                if (ValidatorUtil.isNotEmpty(salesbill.getString("orderNo"))) {
                    salesBillInfo.put("order_no", salesbill.getString("orderNo"));
                }
                if (ValidatorUtil.isNotEmpty(salesbill.getString("purchaserTaxNo"))) {
                    salesBillInfo.put("purchaser_tax_no0", salesbill.getString("purchaserTaxNo"));
                }
                if (ValidatorUtil.isNotEmpty(salesbill.getString("purchaserNo"))) {
                    salesBillInfo.put("purchaser_no0", salesbill.getString("purchaserNo"));
                }
                if (ValidatorUtil.isNotEmpty(salesbill.getString("sellerTaxNo"))) {
                    salesBillInfo.put("seller_tax_no0", salesbill.getString("sellerTaxNo"));
                }
                if (ValidatorUtil.isNotEmpty(salesbill.getString("sellerNo"))) {
                    salesBillInfo.put("seller_no0", salesbill.getString("sellerNo"));
                }

                // The purchaser name and org are looked up by the bill's purchaserNo. When the org
                // lookup returns nothing, only purchaser_no0 and the tax number stay set.
                if (ValidatorUtil.isNotEmpty(salesbill.getString("purchaserNo"))) {
                    Map<String, String> params = new HashMap<>();
                    params.put("tenantId", String.valueOf(tenantId));
                    params.put("companyNo", salesbill.getString("purchaserNo"));
                    JSONArray orgs = orgUtils.getOrgs(tenantId, params);
                    if (ValidatorUtil.isNotEmpty(orgs) && ValidatorUtil.isNotEmpty(orgs.getJSONObject(0))) {
                        String companyName = orgs.getJSONObject(0).getString("companyName");
                        salesBillInfo.put("purchaser_name0", companyName);
                        salesBillInfo.put("org_id", orgs.getJSONObject(0).getLong("orgId"));
                    }
                }
                if (ValidatorUtil.isNotEmpty(salesbill.getString("sellerNo"))) {
                    JSONObject sellerInfo = getSellerName(salesbill.getString("sellerNo"));
                    if (ValidatorUtil.isNotEmpty(sellerInfo)) {
                        salesBillInfo.put("seller_name0", sellerInfo.getString("enterpriseName"));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("业务单信息获取异常", e);
        }
        return salesBillInfo;
    }

    /**
     * 处理发票税号编号关系
     *
     * @param ticketJson
     * @param jsonObject
     */
    public void handleTicketSellerNo(JSONObject ticketJson, JSONObject jsonObject) {
        // 发票税号与编号关系

        if (ValidatorUtil.isEmpty(ticketJson) || jsonObject == null) {
            return;
        }
        String sellerTaxNo = ticketJson.getString("seller_tax_no0");
        if (ValidatorUtil.isEmpty(sellerTaxNo)) {
            // seller_tax_no 为空无需操作
            return;
        }
        String sellNo = ticketJson.getString("seller_no0");
        if (ValidatorUtil.isNotEmpty(sellNo)) {
            // seller_no0字段非空
            return;
        }

        JSONObject result = openapiWilmarUtils.getSupplierData(null, sellerTaxNo);
        if (result != null && ValidatorUtil.isNotEmpty(result.getString("identifierNo"))) {
            jsonObject.put("seller_no0", result.getString("identifierNo"));
        }
    }

    @Override
    public void onlyRestlevel(Long tenantId, String billCode) {
        List<ImageEntity> imageEntities = imageService.selectImageByBillCode(tenantId, billCode);
        if (ValidatorUtil.isEmpty(imageEntities)) {
            return;
        }
        if (imageEntities.stream().anyMatch(
                image -> !RecStatusEnum.FINISH_REC.getCode().equals(image.getRecStatus())
        )) {
            logger.info("单据未完全识别，取消层级计算。单据号：" + billCode);
            return;
        }
        logger.info("重算层级数据：租户【{}】单号【{}】,{}条", tenantId, billCode, imageEntities.size());

        Long billImageId = 0L;
        Long ticketImageId = 0L;
        Integer isPublic = 1;
        Map<Long, Long> attachImages = new HashMap<>();
        List<Long> imageIds = new ArrayList<>();
        for (int i = 0; i < imageEntities.size(); i++) {
            ImageEntity entity = imageEntities.get(i);
            switch (ImageTypeEnum.fromCode(entity.getImageType())) {
                case BILL: {
                    if (ValidatorUtil.isNotEmpty(billCode) && !imageIds.isEmpty()) {
                    }
                    imageIds.clear();
                    // billCode is reassigned to the bill of the latest BILL image. Later
                    // attachment updates and the final check then use that code, not the
                    // parameter.
                    BaseBillEntity billEntity = baseBillService.selectBillDataByImageId(entity.getId());
                    billCode = (billEntity != null ? billEntity.getBillCode() : null);
                    isPublic = entity.getIsPublic();
                    billImageId = entity.getId();
                    // A new bill image resets the ticket parent, so attachments that follow it
                    // belong to the bill until a TICKET or MANY image appears.
                    ticketImageId = 0L;
                    break;
                }
                case TICKET:
                case MANY: {
                    billImageId = 0L;
                    ticketImageId = entity.getId();
                    break;
                }
                case ATTACHMENT:
                    // An attachment keeps the billImageId and ticketImageId of the nearest
                    // preceding image. The map records its ticket parent, which is 0 when none
                    // exists, for the sales list repair below.
                    attachImages.put(entity.getId(), ticketImageId);
                    break;
                default:
                    billImageId = 0L;
                    ticketImageId = 0L;
                    break;
            }
            // Only images whose stored parents differ are written, so a rerun on unchanged data
            // issues no level updates.
            if (!billImageId.equals(entity.getBillImageId()) || !ticketImageId.equals(entity.getTicketImageId())) {
                imageService.updateImageLevel(entity.getId(), entity.getImageType(), billImageId, ticketImageId);
                // 修改层级后更新一下附件影像中的相关字段
                if (ImageTypeEnum.ATTACHMENT.getCode().equals(entity.getImageType())) {
                    setAnnexOrgId(tenantId, billCode, ticketImageId, new JSONObject(), entity.getId());
                }
            }
            imageIds.add(entity.getId());
        }
        if (ValidatorUtil.isNotEmpty(billCode) && !imageIds.isEmpty()) {
        }
        //修复因为层级计算丢失相关的附件影像
        ticketService.updateSalesListTicketImageId(tenantId, attachImages);
    }

    @Override
    public void sendVerifyAndCalc(Long tenantId, String ticketCode, Long ticketId, Long userId, String userName) {
        Map<String, Object> entityMap = ticketService.selectByParentTicketID("ticket", ticketCode, ticketId);
        // An empty update map or one without check_status stops here, and nothing is written.
        Map<String, Object> updateMap = checkedVerify(tenantId, ticketCode, entityMap, userId, userName);
        if (updateMap.size() > 0) {
            if (updateMap.get("check_status") == null) {
                return;
            }
            // entityMap must hold image_id here, or this line throws.
            Long imageId = Long.valueOf(entityMap.get("image_id").toString());
            JSONObject updateJson = checkTicketExceAndWarn(tenantId, new JSONObject(entityMap));
            if (null != updateJson && updateJson.size() > 0) {
                updateJson.entrySet().forEach(r -> updateMap.put(r.getKey(), r.getValue()));
            }
            Integer count = ticketService.updateTicketByParam(ticketId, ticketCode, updateMap);
            // Image warning data is refreshed only when at least one ticket row was actually
            // updated.
            if (count > 0) {
                updateImageExceWarnData(tenantId, imageId);
            }
        }
    }

    @Override
    public void afterVerify(Long ticketID) {
        // 处理生成税局流水号
        handleAssociatedTicketSerialNumber(ticketID);
    }

    public void handleAssociatedTicketSerialNumber(Long ticketID) {

        logger.info("-----handleAssociatedTicketSerialNumber:{}", ticketID);
        TicketEntity ticketEntity = ticketService.selectBaseTicketById(ticketID);
        // Only tickets with a successful check, a source of SAP, WGO or BMS, and no serial number
        // yet get one.
        List<Integer> isPublicList = new ArrayList<>(Arrays.asList(new Integer[]{IsPublicEnum.SAP.getCode(), IsPublicEnum.WGO.getCode(),
                IsPublicEnum.BMS.getCode()}));
        if (ticketEntity == null
                || !CheckStatusEnum.SUCCESS.getCode().equals(ticketEntity.getCheckStatus())
                // 仅处理SAP、WGO、BMS来源的发票
                || !isPublicList.contains(ticketEntity.getIsPublic())
                // 已有流水号则不更新
                || ValidatorUtil.isNotEmpty(ticketEntity.getSerialNumber())) {
            return;
        }
        String serialNumber = "";
        // Tickets in the same batch with the same purchaser tax number share one serial number. An
        // existing one is reused before a new one is generated.
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicket(ticketEntity.getBatchNo(), ticketEntity.getPurchaserTaxNo0());
        TicketEntity existTicketEntity = ticketEntityList.stream().filter(r -> ValidatorUtil.isNotEmpty(r.getSerialNumber())).findFirst().orElse(null);
        if (existTicketEntity != null) {
            serialNumber = existTicketEntity.getSerialNumber();
        } else {
            String billTypeCode = StringHelp.safeToString(ticketEntity.getBillEntityCode());
            String ticketCode = StringHelp.safeToString(ticketEntity.getTicketCode());
            String invoiceType = StringHelp.safeToString(ticketEntity.getTicketType());
            String purchaserNo = StringHelp.safeToString(ticketEntity.getPurchaserNo0());
            //生成流水号
            serialNumber = ticketSerialNumberService.generateSerialNumber(billTypeCode, ticketCode, invoiceType, purchaserNo, null);
        }

        TicketEntity update = new TicketEntity();
        update.setId(ticketEntity.getId());
        update.setSerialNumber(serialNumber);
        ticketService.updateBaseTicket(update);
    }

}
