package com.calnelor.elephant.wilmar.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.enums.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageExceptionStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.wilmar.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.excewarn.DefaultBillExeptionWarnService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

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
    protected RabbitmqUtils rabbitmqUtils;
    @Autowired
    protected ConfigDictionaryService configDictionaryService;
    @Autowired
    private BeanDispatcher beanDispatcher;
    protected final Logger logger = LoggerFactory.getLogger(getClass());


    //重新计算单证异常预警
    @Override
    public void recheckBillExceWarnNum(BaseBillEntity baseBillEntity, JSONObject updateJson){
        //单据下预警单证数
        int warningCount = ticketService.warningTicketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode());

        int exceptionCount = ticketService.exceptionTicketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode());

        JSONObject bill = ((DefaultBillExeptionWarnService)beanDispatcher.dispatch(baseBillEntity.getTenantId(),DefaultBillExeptionWarnService.class)).check(baseBillEntity);

        //单据是否预警、是否异常
        Integer isWarning = YesOrNoEnum.NO.getCode();
        Integer isException = YesOrNoEnum.NO.getCode();

        // The tenant-dispatched check result is merged first, so its warning_info and
        // exception_info are what the next tests read. Each one adds one bill-level item to the
        // ticket counts.
        updateJson.putAll(bill);
        if(ValidatorUtil.isNotEmpty(updateJson.getString("warning_info"))){
            warningCount ++;
        }

        if(ValidatorUtil.isNotEmpty(updateJson.getString("exception_info"))){
            exceptionCount ++;
        }

        // Flags are derived from the final counts. For example, 0 warning tickets plus a non-empty
        // warning_info gives a count of 1, so is_warning is YES.
        if (warningCount > 0) {
            isWarning = YesOrNoEnum.YES.getCode();
        }

        if (exceptionCount > 0) {
            isException = YesOrNoEnum.YES.getCode();
        }


        // These four keys are written last and override any same-named keys from the check result.
        updateJson.put("is_warning", isWarning);
        updateJson.put("is_exception", isException);
        updateJson.put("warning_count", warningCount);
        updateJson.put("exception_count", exceptionCount);
    }



    //验证并保存影像信息提交
    @Override
    public List<Long> updateImageCommit(Long imageId, Long tenantId, Long userId,String userName, Date commitTime, Integer ticketCheckStatus,
                          String billCode, String billEntityCode){

        List<Long> updateIds = Lists.newArrayList();
        updateIds.add(imageId);

        //查询此影像关联的销货清单及附件
        List<TicketEntity> salesList = selectIsExistSalesListAndAttch(tenantId, Arrays.asList(imageId));
        // Sales lists and attachments linked to this image are committed along with it. Their
        // image ids are appended, so those images are reset below as well.
        if(ValidatorUtil.isNotEmpty(salesList)){
            Map<String, Object> updateTicket = Maps.newHashMap();
            ticketService.setTicketCommit(updateTicket, ticketCheckStatus, userId, userName, commitTime, billCode,billEntityCode);
            salesList.forEach(r -> {
                int count = ticketService.updateTicketByParam(r.getId(), "ticket", updateTicket);
                // A zero update count is only logged; the image ids are still committed.
                if (count == 0) {
                    logger.info("校验岗修改保存提交更新销货清单附件信息失败,单证父ID:{},参数:{}",r.getId(), JSONObject.toJSONString(updateTicket));
                }
            });
            updateIds.addAll(salesList.stream().map(r -> r.getImageId()).collect(Collectors.toList()));
        }

        // updateIds always contains imageId at this point, so this branch is not reached with a
        // non-empty start.
        if (ValidatorUtil.isEmpty(updateIds)){
            return new ArrayList<>();
        }

        // Each image is committed by clearing its warning and exception text, the return state and
        // the hang flag. Stale flags therefore do not survive a commit.
        updateIds.forEach(r ->{
            ImageEntity imageEntity = new ImageEntity();
            imageEntity.setId(r);
            imageEntity.setWarningInfo("");
            imageEntity.setExceptionInfo("");
            imageEntity.setExceptionStatus(YesOrNoEnum.NO.getCode());
            imageEntity.setIsCommit(YesOrNoEnum.YES.getCode());
            imageEntity.setCommitUserId(userId);
            imageEntity.setCommitUserName(userName);
            imageEntity.setCommitTime(commitTime);
            imageEntity.setReturnStatus(ImageReturnStatusEnum.NO_BACK.getCode());
            imageEntity.setReturnType(BackTypeEnum.DEFAULT.getCode());
            imageEntity.setReturnReason(BackReasonEnum.DEFAULT.getCode());
            imageEntity.setReturnRemark("");
            imageEntity.setIsHang(YesOrNoEnum.NO.getCode());
            imageService.updateImageSelective(imageEntity);
        });

        return updateIds;
    }
    //根据发票封面获取单证列表
    @Override
    public List<Map<String, Object>> selectTicketListByInvoiceCover(Long tenantId, String billCode){
        //查询单据关联的影像
        List<ImageEntity> imageEntityList = imageService.selectImageByBillCode(tenantId, billCode);
        List<Long> imageIds = imageEntityList.stream().map(r -> r.getId()).collect(Collectors.toList());
        List<TicketEntity> ticketEntityList = Lists.newArrayList();
        if(ValidatorUtil.isNotEmpty(imageIds)){
            ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        }
        return setTicketListCover(imageEntityList, ticketEntityList);
    }

    @Override
    public List<Map<String, Object>> setTicketListCover(List<ImageEntity> imageEntityList, List<TicketEntity> ticketEntityList) {
        List<Map<String, Object>> mapList = Lists.newArrayList();
        // Collectors.toMap throws on a duplicate image id or on a null file order. The input image
        // list must therefore have unique ids with a file order set on each.
        Map<Long, String> imageOrderMap = imageEntityList.stream().collect(Collectors.toMap(BaseEntity::getId, ImageEntity::getFileOrder));
        ticketEntityList.stream().forEach(ticketEntity -> {
            // Attachments are skipped before any lookup, so they never appear in the cover list.
            if ("ticketAttachment".equals(ticketEntity.getTicketCode())) {
                return;
            }
            //先查询出原始单证
            Map<String, Object> map = ticketService.selectByParentTicketID("ticket", ticketEntity.getTicketCode(), ticketEntity.getId());
            // The file order is copied only when the ticket's image is in the given image list.
            // Tickets without one keep whatever file_order the lookup returned, possibly none.
            if (ValidatorUtil.isNotEmpty(imageOrderMap) && imageOrderMap.get(ticketEntity.getImageId()) != null) {
                map.put("file_order", imageOrderMap.get(ticketEntity.getImageId()));
            }
            //发票只取指定的发票类型
            if ("ticketInvoice".equals(ticketEntity.getTicketCode())) {
                // String.valueOf turns a missing invoice_type into "null", which matches none of
                // the five codes, so such invoices are dropped.
                String invoiceType = String.valueOf(map.get("invoice_type"));
                if (InvoiceTypeEnum.S_INVOICE.getCode().equals(invoiceType)
                        || InvoiceTypeEnum.C_INVOICE.getCode().equals(invoiceType)
                        || InvoiceTypeEnum.CE_INVOICE.getCode().equals(invoiceType)
                        || InvoiceTypeEnum.CJ_INVOICE.getCode().equals(invoiceType)
                        || InvoiceTypeEnum.SE_INVOICE.getCode().equals(invoiceType)) {
                    StringBuilder ticketCode = new StringBuilder();
                    //ticket_code大类ticketInvoice，子类invoice_type
                    if ("ticketInvoice".equals(map.get("ticket_code"))) {
                        ticketCode.append("ticketInvoice").append("_").append(map.get("invoice_type"));
                    } else {
                        ticketCode.append(map.get("ticket_code"));
                    }
                    InvoiceTypeEnum invoiceTypeEnum = InvoiceTypeEnum.fromTicketCode(ticketCode.toString());
                    map.put("invoice_type_desc", invoiceTypeEnum == null ? "" : invoiceTypeEnum.getName());
                    mapList.add(map);
                }
            } else if ("ticketForm".equals(ticketEntity.getTicketCode())) {
                map.put("invoice_type_desc", "形式发票");
                mapList.add(map);
            } else if ("ticketOther".equals(ticketEntity.getTicketCode())) {
                map.put("invoice_type_desc", "普通发票");
                mapList.add(map);
            }
        });
        // Sorting compares file_order as text, so "10" sorts before "9". A map without file_order
        // sorts under the string "null".
        mapList.sort(Comparator.comparing(m -> String.valueOf(m.get("file_order"))));
        // The single-element array lets the lambda below increment a counter. Numbering starts at
        // 1 and follows the sorted order, not the ticket query order.
        Integer[] index = {1};
        mapList.forEach(r -> {
            r.put("index", index[0]++);
        });
        return mapList;
    }

    //原发票号码代码验证
    @Override
    public void checkOrigInvoiceNoCode(TicketEntity origEntity,JSONObject sourceEntity, String ticketCode, Long preTicketId){
        //未提交的单证，不需要验证
        if (!ValidatorUtil.isEmpty(origEntity.getIsCommit()) && !YesOrNoEnum.NO.getCode().equals(origEntity.getIsCommit())) {
            // safeToString is applied to both sides so that a null value and an empty value
            // compare consistently. The number is compared first, and a change in either field
            // writes the same original pair.
            if(!StringHelp.safeToString(origEntity.getInvoiceNo0()).equals(StringHelp.safeToString(sourceEntity.getString("invoice_no0")))){
                sourceEntity.put("origin_invoice_no", origEntity.getInvoiceNo0());
                sourceEntity.put("origin_invoice_code", origEntity.getInvoiceCode0());
                sourceEntity.put("reserved1", "1");//设置单证流转为变化
            }else if(!StringHelp.safeToString(origEntity.getInvoiceCode0()).equals(StringHelp.safeToString(sourceEntity.getString("invoice_code0")))){
                sourceEntity.put("origin_invoice_no", origEntity.getInvoiceNo0());
                sourceEntity.put("origin_invoice_code", origEntity.getInvoiceCode0());
                sourceEntity.put("reserved1", "1");//设置单证流转为变化
            }
            //形式发票、普通发票还要记录原销方纳税人识别号
            if("ticketForm".equals(ticketCode) || "ticketOther".equals(ticketCode)){
                //根据父单证ID查询单证数据
                Map<String, Object> ticketMap = ticketService.selectByParentTicketID("ticket",ticketCode, preTicketId);
                // With no parent ticket found, the original seller number is not recorded, but the
                // invoice fields set above stay.
                if(null==ticketMap){
                    return;
                }
                sourceEntity.put("origin_seller_no",ticketMap.get("seller_no0"));
            }
        }
    }

    /**
     * 验证单证子类是否重复
     */
    @Override
    public String checkTicketRepeat(String ticketCode, TicketEntity ticketEntity, JSONObject jsonObject, Long tenantId,
                                    boolean isUpdateType, boolean isUpdateInvoiceSheet) {
        if("ticketAttachment".equals(ticketCode) || "ticketSalesList".equals(ticketCode)){
            return "";
        }
        // The duplicate check runs only when the invoice number or code differs from the stored
        // ticket, or when the sheet changed. An unchanged invoice skips the query entirely.
        if ((!StringHelp.safeToString(ticketEntity.getInvoiceNo0()).equals(StringHelp.safeToString(jsonObject.getString("invoice_no0")))) ||
                !StringHelp.safeToString(ticketEntity.getInvoiceCode0()).equals(StringHelp.safeToString(jsonObject.getString("invoice_code0")))
                || isUpdateInvoiceSheet) {
            List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
            // A merge function keeps the first item, so a duplicated item code in the dictionary
            // does not throw.
            Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, item -> item, (k1, k2) -> k1));
            // Ticket codes without a configured repeat field are never checked and return an empty
            // message.
            if (dictionaryMap.containsKey(ticketCode)) {
                String configField = dictionaryMap.get(ticketCode).getItemValue();
                List<Map<String, Object>> itemList = ticketService.getRepeatHookedTicketData(ticketCode, tenantId, jsonObject, configField, false);
                if (ValidatorUtil.isNotEmpty(itemList)) {

                    String invoiceSheet = StringHelp.safeToString(jsonObject.getString("invoice_sheet"));
                    String billEntityCode = jsonObject.getString("bill_entity_code");
                    jsonObject.getString("invoice_type");
                    String selfBillCode = ticketEntity.getBillCode();
                    StringBuffer buffer = new StringBuffer();
                    itemList.forEach(r -> {
                        Map<String, Object> ticketMap = ticketService.selectByTicketCode(String.valueOf(r.get("ticket_code")),Long.valueOf(String.valueOf(r.get("id"))));
                        // Hooked rows whose detail record is missing are skipped without adding a
                        // message.
                        if (ValidatorUtil.isEmpty(ticketMap)){
                            return;
                        }
                        String ticketSheet = ValidatorUtil.isEmpty(ticketMap) ? "" : String.valueOf(ticketMap.get("invoice_sheet"));
                        // For purchase and bank bills every hit is reported; only the wording
                        // differs, depending on whether the other record is a different sheet.
                        if (ValidatorUtil.isNotEmpty(billEntityCode) && ("purchaseBill".equals(billEntityCode) || "bankBill".equals(billEntityCode)) ) {
                            //采购清单、银行流水单重复时都拦截，存在其他联次的单独提示
                            if (ValidatorUtil.isNotEmpty(ticketSheet) && (!invoiceSheet.equals(ticketSheet))) {
                                buffer.append("发票代码：").append(jsonObject.getString("invoice_code0"))
                                        .append("发票号码：").append(jsonObject.getString("invoice_no0"))
                                        .append("在扫描批次：").append(r.get("batch_no"))
                                        .append("下已存在其他联次，扫描人：").append(r.get("create_user_name"))
                                        .append("，请核实;");
                            } else {
                                buffer.append("发票代码：").append(jsonObject.getString("invoice_code0"))
                                        .append("发票号码：").append(jsonObject.getString("invoice_no0"))
                                        .append("在扫描批次：").append(r.get("batch_no"))
                                        .append("下已存在，扫描人：").append(r.get("create_user_name"))
                                        .append("，请核实;");
                            }
                        } else {
                            // For other bills, the same sheet is always reported. A different
                            // sheet is reported only when it lies under another bill code, so
                            // sheets of one invoice inside the same bill pass.
                            if (ValidatorUtil.isNotEmpty(ticketSheet) && (invoiceSheet.equals(ticketSheet))) {
                                buffer.append("发票代码：").append(jsonObject.getString("invoice_code0"))
                                        .append("发票号码：").append(jsonObject.getString("invoice_no0"))
                                        .append("在扫描批次：").append(r.get("batch_no"))
                                        .append("下已存在，扫描人：").append(r.get("create_user_name"))
                                        .append("，请核实;");
                            }
                            //如果是不同单证，非采购清单或银行流水还要验证是否为同一批单证重复带的联次
                            if (ValidatorUtil.isNotEmpty(ticketSheet) && (!invoiceSheet.equals(ticketSheet))) {
                                String targetBillCode = StringHelp.safeToString(r.get("bill_code"));
                                // selfBillCode comes from the stored ticket; a null bill code
                                // there would throw here.
                                if (!selfBillCode.equals(targetBillCode)) {
                                    buffer.append("发票代码：").append(jsonObject.getString("invoice_code0"))
                                            .append("发票号码：").append(jsonObject.getString("invoice_no0"))
                                            .append("在扫描批次：").append(r.get("batch_no"))
                                            .append("下已存在其他联次，扫描人：").append(r.get("create_user_name"))
                                            .append("，请核实;");
                                }
                            }
                        }
                    });
                    // Messages from all hits are concatenated, each ending in ";". An empty result
                    // means no blocking duplicate.
                    return buffer.toString();
                }
            }
        }
        return "";
    }

    //单证方法校验和持久化
    @Override
    public void checkTicketAndSave(Map<String, Object> ticket){
        // tenant_id, id and image_id must be present and numeric; a missing key becomes "null" and
        // Long.valueOf throws.
        long tenantId  = Long.valueOf(String.valueOf(ticket.get("tenant_id")));
        long ticketId = Long.valueOf(String.valueOf(ticket.get("id")));
        long imageId = Long.valueOf(String.valueOf(ticket.get("image_id")));
        String ticketCode = String.valueOf(ticket.get("ticket_code"));
        // A missing bill_code becomes the non-empty string "null", which still passes the check
        // below.
        String billCode = String.valueOf(ticket.get("bill_code"));

        JSONObject updateJson = checkTicketExceAndWarn(tenantId, new JSONObject(ticket));

        Integer count = ticketService.updateTicketByParam(ticketId, ticketCode, updateJson);
        // Image warning data is recalculated only when the ticket row was actually updated.
        if(count>0){
            //更新影像异常预警信息
            updateImageExceWarnData(tenantId, imageId);
        }

        if(ValidatorUtil.isNotEmpty(billCode)){
            //自动更新单据明细 -- 识别清单
            updateRecogBillInfo(tenantId,billCode);
        }
    }

    /**
     * 扫描岗推送提交数据更新数据
     * 封面覆盖，原单据下的单证更新为锁定状态，未提交的影像改为已提交
     * 非封面覆盖，取无异常且未提交或退回状态是退回的影像
     */
    @Override
    public void scanCheckSendData(Long tenantId, String billCode, Long userId,String userName, String pageCode){
        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if(null == billEntity){
            return;
        }
        boolean isCover= false;

        // The bill counts as a cover overwrite when it has a positive image id.
        if(ValidatorUtil.isNotEmpty(billEntity.getImageId()) && billEntity.getImageId()>0){
            isCover = true;
        }
        Map<String,Object> paramMap = Maps.newHashMap();

        List<ImageEntity> imageEntityList = imageService.selectImageByBillCode(billEntity.getTenantId(),billEntity.getBillCode());

        // Images that are not of the bill type are passed to the queue consumer as sapImageIds.
        List<Long> sapImageIds = imageEntityList.stream().filter(r -> !ImageTypeEnum.BILL.getCode().equals(r.getImageType())).
                map(r -> r.getId()).collect(Collectors.toList());

        paramMap.put("handleType", Constants.NUMBER_ZERO);
        paramMap.put("sapImageIds", sapImageIds);
        paramMap.put("isCover", isCover);
        Date commitTime = DateHelp.getNowDate();
        if(!isCover){
            //非封面覆盖，发票未提交或被驳回的要提交
            List<Long> purchaserIds = imageEntityList.stream()
                    .filter(r -> ImageExceptionStatusEnum.NO.getCode().equals(r.getExceptionStatus()) && (null == r.getIsCommit()
                            || YesOrNoEnum.NO.getCode().equals(r.getIsCommit())
                            || ValidatorUtil.isNotEmpty(r.getReturnStatus()) && ImageReturnStatusEnum.BACK.getCode().equals(r.getReturnStatus())))
                    .map(r -> r.getId()).collect(Collectors.toList());
            Map<String, Object> sendMap = Maps.newHashMap();
            // In this branch sendMap is filled but not used further; only paramMap carries the
            // ids.
            if(!CollectionUtils.isEmpty(purchaserIds)){
                sendMap.put("purchaserIds", purchaserIds);
                paramMap.put("shareponitIds", purchaserIds);
            }

        }else {
            //封面覆盖，原单据下的单证状态“锁定”
            List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(billEntity.getTenantId(), billCode);
            // With a cover overwrite, every ticket under the bill is set to locked, whatever its
            // current status.
            ticketEntityList.forEach(r -> {
                Map<String, Object> updateTicket = Maps.newHashMap();
                updateTicket.put("ticket_check_status", BillCheckStatusEnum.BENN_LOCKED.getCode());
                ticketService.updateTicketByParam(r.getId(), "ticket", updateTicket);
            });

            List<Long> notCommit = imageEntityList.stream().filter(r -> null == r.getIsCommit() || YesOrNoEnum.NO.getCode().equals(r.getIsCommit())).map(r -> r.getId()).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(notCommit)){
                Map<String, Object> sendMap = Maps.newHashMap();
                sendMap.put("purchaserIds", notCommit);
                updateImageCommit(sendMap,null, userId, userName, commitTime);
            }
        }
        paramMap.put("tenantId", tenantId);
        paramMap.put("billCode", billCode);
        paramMap.put("pageCode", pageCode);
        // The queue message is sent in both branches, after the local updates.
        rabbitmqUtils.sendByDirectExchange("syncImageUploadInfoQueue", paramMap);
    }
}
