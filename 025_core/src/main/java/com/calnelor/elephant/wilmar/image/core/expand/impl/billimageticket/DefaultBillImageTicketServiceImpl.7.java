package com.calnelor.elephant.wilmar.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.enums.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.SalesListConfigEnum;
import com.calnelor.elephant.basecommon.file.FileManager;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.DroolsService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.springframework.util.StringUtils;

/**
 * 影像,票总流程service
 */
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
    protected DroolsService droolsService;

    @Autowired
    protected ConfigSettingsService configSettingsService;

    @Autowired
    protected FileManager fileManager;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 检验销货清单
     * @param tenantId
     * @param ticketCode
     * @param ticketJson
     * @param exceBuffer
     * @param warnBuffer
     */
    private void checkTicketSalesList(Long tenantId, String ticketCode, JSONObject ticketJson, StringBuffer exceBuffer, StringBuffer warnBuffer) {
        // If the tenant has no setting, the check is disabled.
        Integer salesListConfig = configSettingsService.select(tenantId, "sales_list_config", Integer.class, SalesListConfigEnum.DISABLE.getCode());
        if (SalesListConfigEnum.DISABLE.getCode().equals(salesListConfig)) {
            return;
        }
        String error = checkTicketSalesListErr(tenantId, ticketCode, ticketJson);
        if (StringHelp.safeIsEmpty(error)) {
            return;
        }
        // EXCEPTION appends the error to the exception buffer and WARNING to the warning buffer.
        // Any other configured code drops the error.
        if (SalesListConfigEnum.EXCEPTION.getCode().equals(salesListConfig)) {
            exceBuffer.append(error);
        } else if (SalesListConfigEnum.WARNING.getCode().equals(salesListConfig)) {
            warnBuffer.append(error);
        }
    }

    /**
     * 销货清单校验
     * @param tenantId
     * @param ticketCode
     * @param entityJson
     * @return
     */
    private String checkTicketSalesListErr(Long tenantId, String ticketCode, JSONObject entityJson) {
        // Ticket types other than invoices and sales lists never produce a sales-list error.
        if (!"ticketInvoice".equals(ticketCode) && !"ticketSalesList".equals(ticketCode)) {
            return "";
        }
        String invoiceNo = "", invoiceCode = "";
        if (entityJson.get("invoice_no0") != null) {
            invoiceNo = entityJson.getString("invoice_no0");
        }
        if (entityJson.get("invoice_code0") != null) {
            invoiceCode = entityJson.getString("invoice_code0");
        }
        if ("ticketSalesList".equals(ticketCode)) {
            Long ticketImageId = 0L;
            if (entityJson.get("ticket_image_id") != null) {
                ticketImageId = entityJson.getLong("ticket_image_id");
            }
            // A sales list already attached to an invoice image needs no lookup for a matching
            // invoice.
            if (ticketImageId > 0) {
                return "";
            }
            // Both the number and the code are needed to find the matching invoice; if either is
            // missing, the check passes.
            if (StringHelp.safeIsEmpty(invoiceNo) || StringHelp.safeIsEmpty(invoiceCode)) {
                return "";
            }
            List<Map<String, Object>> list = ticketService.selectTicketByInvoiceNoCode(tenantId, invoiceCode, invoiceNo,
                    "ticketInvoice");
            if (CollectionUtils.isEmpty(list)) {
                return "销货清单[代码：" + invoiceCode + "号码：" + invoiceNo + "]未找到对应发票;";
            }
        } else if ("ticketInvoice".equals(ticketCode)) {
            Long imageId = 0L;
            if (entityJson.get("image_id") != null) {
                imageId = entityJson.getLong("image_id");
            }
            return checkInvoiceSalesList(tenantId, imageId, invoiceNo, invoiceCode, entityJson);
        }
        return "";
    }

    /**
     * 校验发票挂接销货清单错误信息
     * @param tenantId
     * @param imageId
     * @param invoiceNo
     * @param invoiceCode
     * @param entityJson
     * @return
     */
    private String checkInvoiceSalesList(Long tenantId, Long imageId, String invoiceNo, String invoiceCode, JSONObject entityJson) {
        // If the invoice does not carry the is_sales_list flag at all, it is not checked.
        if (entityJson.get("is_sales_list") == null) {
            return "";
        }
        Integer isSalesList = entityJson.getInteger("is_sales_list");//是否挂接销货清单
        List<Map<String, Object>> list = ticketService.selectTicketSaleListByTicketImageID(tenantId, imageId);//发票对应的所有挂接的销货清单信息列表
        if (YesOrNoEnum.NO.getCode().equals(isSalesList)) {//无销货清单
            if (!CollectionUtils.isEmpty(list)) {
                return "发票[代码：" + invoiceCode + "号码：" + invoiceNo + "]下不应存在销货清单 ，请核实;";
            }
        } else if (YesOrNoEnum.YES.getCode().equals(isSalesList)) {//有销货清单
            BigDecimal amountWithoutTax = BigDecimal.ZERO;
            if (entityJson.get("amount_without_tax") != null) {
                amountWithoutTax = entityJson.getBigDecimal("amount_without_tax");
            }
            if (!CollectionUtils.isEmpty(list)) {//如果发票挂接的有销货清单
                BigDecimal hookAmount = BigDecimal.ZERO;
                String info = "";
                for (Map<String, Object> map : list) {
                    // The number and code are compared only when both sides have values. The first
                    // mismatching sales list ends the loop with an error.
                    if (ValidatorUtil.isNotEmpty(invoiceNo) && ValidatorUtil.isNotEmpty(map.get("invoice_no0"))) {
                        if (ValidatorUtil.isNotEmpty(invoiceCode) && ValidatorUtil.isNotEmpty(map.get("invoice_code0"))) {
                            if (!invoiceNo.equals(StringHelp.safeToString(map.get("invoice_no0")))
                                    || !invoiceCode.equals(StringHelp.safeToString(map.get("invoice_code0")))) {
                                info = "发票[代码：" + invoiceCode + "号码：" + invoiceNo + "]下销货清单挂接错误;";
                                break;
                            }
                        }
                    }
                    BigDecimal subAmountWithoutTax = BigDecimal.ZERO;
                    if (map.get("sub_amount_without_tax") != null) {
                    }
                    hookAmount = hookAmount.add(subAmountWithoutTax);
                }
                if (!StringHelp.safeIsEmpty(info)) {
                    return info;
                }
            } else {//无销货清单
                // Without both an invoice number and an invoice code there is nothing to search
                // by, so no error is raised.
                if (StringHelp.safeIsEmpty(invoiceNo) || StringHelp.safeIsEmpty(invoiceCode)) {
                    return "";
                }
                list = ticketService.selectTicketByInvoiceNoCode(tenantId, invoiceCode, invoiceNo, "ticketSalesList");
                if (CollectionUtils.isEmpty(list)) {
                    return "发票[代码：" + invoiceCode + "号码：" + invoiceNo + "]未找到销货清单;";
                } else {
                    Long noHookNum = list.stream().filter(r -> r.get("ticket_image_id") != null
                            && Long.valueOf(r.get("ticket_image_id").toString()).equals(0L)
                    ).count();
                    // noHookNum counts only rows whose ticket_image_id is exactly 0; rows with a
                    // null id are not counted. With 3 lists found: 3 unhooked gives "未挂接", 1 or 2
                    // gives "挂接不全", and 0 gives no error.
                    if (noHookNum == list.size()) {
                        return "发票[代码：" + invoiceCode + "号码：" + invoiceNo + "]未挂接销货清单;";
                    } else if (noHookNum > 0 && noHookNum < list.size()) {
                        return "发票[代码：" + invoiceCode + "号码：" + invoiceNo + "]下销货清单挂接不全;";
                    }
                }
            }
        }
        return "";
    }

    @Override
    public boolean checkCommitStatus(Long tenantId, String billCode) {
        // Checks run in order (image recognition, then ticket calculation, then the bill's own
        // status), and the first failure returns false. The bill is looked up last and must exist.
        Integer noFinishRecCount = imageService.noFinishRecImageCount(tenantId, billCode);//有未完成识别的影像
        if (noFinishRecCount > 0) {
            logger.info("billCode:{}下的影像未完成计算", billCode);
            return false;
        }

        Integer noFinishCalculateTicket = ticketService.noFinishCalculateTicket(tenantId, billCode);//有未完成计算的单证
        if (noFinishCalculateTicket > 0) {
            logger.info("billCode:{}下的单证未完成计算", billCode);
            return false;
        }

        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (!CalculateStatusEnum.CALCULATE_COMPLETE.getCode().equals(baseBillEntity.getCalculateStatus())) {//单据未完成计算
            logger.info("billCode:{}未完成计算", billCode);
            return false;
        }

        return true;
    }

    @Override
    public JSONObject selectTicketAttachmentAndSalesList(Long tenantId, Long imageId) {
        JSONObject jsonObject = new JSONObject();
        List<ImageEntity> imageEntityList = imageService.selectTicketAttachmentAndSalesList(tenantId, Arrays.asList(imageId));
        // When no images match, an empty object is returned without the attachmentList and
        // salesList keys.
        if (ValidatorUtil.isEmpty(imageEntityList)) {
            return new JSONObject();
        }
        List<Long> imageIds = imageEntityList.stream().map(ImageEntity::getId).collect(Collectors.toList());
        jsonObject.put("attachmentList", ticketService.selectTicketByImageIdsAndCode(tenantId, imageIds, "ticketAttachment"));
        jsonObject.put("salesList", ticketService.selectTicketByImageIdsAndCode(tenantId, imageIds, "ticketSalesList"));
        return jsonObject;
    }

    /**
     * 验证单证号码
     *
     * @param tenantId
     * @param parentTicketId
     */
    @Override
    public void checkTicketNumber(Long tenantId, Long parentTicketId, String ticketCode) {
        Map<String, Object> map = ticketService.selectByParentTicketID("ticket", ticketCode, parentTicketId);
        if (ValidatorUtil.isNotEmpty(map)) {
            JSONArray jsonArray = droolsService.checkTicketConsecutiveNumbers(tenantId, map);
            // The tenant always restricts the query. Each rule entry adds one condition; entries
            // with an operate other than eq or in are ignored.
            RequestBuilder requestBuilder = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId);
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if ("eq".equals(jsonObject.getString("operate"))) {
                    requestBuilder.field(jsonObject.getString("field"), ConditionOp.eq, jsonObject.getString("value"));
                } else if ("in".equals(jsonObject.get("operate"))) {
                    String fieldValue = jsonObject.getString("value");
                    // An "in" value is a comma-separated string. For example, "a,b" becomes the
                    // list [a, b].
                    requestBuilder.field(jsonObject.getString("field"), ConditionOp.in, Arrays.asList(StringUtils.split(fieldValue, ",")));
                }
            }
            ConditionQueryRequest queryRequest = requestBuilder.build();
            List<Map<String, Object>> list = ticketService.selectByCondition(ticketCode, queryRequest);
            if (ValidatorUtil.isNotEmpty(list)) {
                StringBuilder stringBuilder = new StringBuilder();
                list.forEach(map1 -> {
                    // Rows without a bill_code add nothing to the message. Rows that have one must
                    // also carry scan_user_name.
                    if (map1.containsKey("bill_code") && ValidatorUtil.isNotEmpty(map1.get("bill_code"))) {
                        String billCode = map1.get("bill_code").toString();
                        String scanUserName = map1.get("scan_user_name").toString();
                        stringBuilder.append("发票连号:与").append("【单据号:" + billCode + ",扫描人:" + scanUserName + "】连号");
                    }
                });
                // The parent ticket is marked as an exception only when at least one
                // consecutive-number match produced text.
                if (ValidatorUtil.isNotEmpty(stringBuilder)) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("exception_status", YesOrNoEnum.YES.getCode());
                    jsonObject.put("exception_info", stringBuilder.toString());
                    ticketService.updateTicketByParam(parentTicketId, "ticket", jsonObject);
                }
            }
        }
    }

    /**
     * 提交更新影像信息
     * @param sendMq
     * @param billImageId
     */
    @Override
    public void updateImageCommit(Map<String, Object> sendMq, Long billImageId, Long commitUserId, String commitUserName, Date commitTime) {
        // A null or empty map does nothing, even if billImageId is set.
        if (null == sendMq || sendMq.size() == 0) {
            return;
        }
        List<Long> imageIds = Lists.newArrayList();
        if (sendMq.get("sapImageIds") != null) {
            // The lists are cast without checking, so their elements must be Long ids.
            imageIds.addAll((List<Long>) sendMq.get("sapImageIds"));
        }
        if (sendMq.get("purchaserIds") != null) {
            imageIds.addAll((List<Long>) sendMq.get("purchaserIds"));
        }
        if (null != billImageId && billImageId > 0L) {
            imageIds.add(billImageId);
        }
        // Each image is updated separately. Exception and warning info is cleared, the image is
        // marked committed and not hung, and its return state is reset to the defaults.
        imageIds.stream().forEach(r -> {
            ImageEntity imageEntity = new ImageEntity();
            imageEntity.setId(r);
            imageEntity.setWarningInfo("");
            imageEntity.setExceptionInfo("");
            imageEntity.setExceptionStatus(YesOrNoEnum.NO.getCode());
            imageEntity.setIsCommit(YesOrNoEnum.YES.getCode());
            // A null user id or an empty user name leaves that field unset on the update entity.
            if (null != commitUserId) {
                imageEntity.setCommitUserId(commitUserId);
            }
            if (ValidatorUtil.isNotEmpty(commitUserName)) {
                imageEntity.setCommitUserName(commitUserName);
            }
            imageEntity.setCommitTime(commitTime);
            imageEntity.setReturnStatus(ImageReturnStatusEnum.NO_BACK.getCode());
            imageEntity.setReturnType(BackTypeEnum.DEFAULT.getCode());
            imageEntity.setReturnReason(BackReasonEnum.DEFAULT.getCode());
            imageEntity.setReturnRemark("");
            imageEntity.setIsHang(YesOrNoEnum.NO.getCode());
            imageService.updateImageSelective(imageEntity);
        });
    }

    /**
     * 保存影像到本地
     *
     * @param entity
     * @return
     */
    @Override
    public boolean saveImageLocal(ImageEntity entity) {
        // If the download yields no stream, the method returns false and the image row is not
        // updated.
        InputStream is = HttpUtils.doGetInputStream(entity.getFileUrlHandle());
        if (is == null) {
            return false;
        }
        String fileName = new StringBuilder("image_local_").append(entity.getId()).append("_").append(System.currentTimeMillis()).append(entity.getFileTypeHandle()).toString();
        String fileUrlLocal = fileManager.uploadFile(fileName, is);
        return imageService.updateImageFileUrlLocal(entity.getId(), fileUrlLocal);
    }

    @Override
    public List<TicketEntity> selectIsExistSalesListAndAttch(Long tenantId, List<Long> imageIds) {
        List<ImageEntity> imageEntityList = imageService.selectTicketAttachmentAndSalesList(tenantId, imageIds);
        if (ValidatorUtil.isEmpty(imageEntityList)) {
            return new ArrayList<>();
        }
        List<Long> tempList = imageEntityList.stream().map(r -> r.getId()).collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(tempList)) {
            return new ArrayList<>();
        }
        List<TicketEntity> ticketList = ticketService.selectBaseTicketByImageIds(tenantId, tempList);
        if (ValidatorUtil.isEmpty(ticketList)) {
            return new ArrayList<>();
        }

        return ticketList.stream().collect(Collectors.toList());
    }

    /**
     * 重新校验当前的单证异常预警
     * @param tenantId
     * @param billCode
     * @return
     */
    @Override
    public Integer[] recheckTicketExceWarn(Long tenantId, String billCode, Long imageId) {
        List<TicketEntity> ticketEntityList = Lists.newArrayList();
        // billCode takes precedence; imageId is used only when billCode is empty.
        if (ValidatorUtil.isNotEmpty(billCode)) {
            ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId, billCode);
        } else if (ValidatorUtil.isNotEmpty(imageId)) {
            ticketEntityList = ticketService.selectBaseTicketByImageID(imageId);
        }
        if (ValidatorUtil.isEmpty(ticketEntityList)) {
            // Returns null rather than zero counts when there are no tickets;
            // recheckBillExceWarnNum treats null as "no change".
            return null;
        }
        //排除没触发了规则的票
        ticketEntityList = ticketEntityList.stream().filter(r ->
                ValidatorUtil.isNotEmpty(r.getReserved2()) && "1".equals(r.getReserved2()))
                .collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(ticketEntityList)) {
            return null;
        }
        // Three counters: index 0 counts tickets that went through the rules again (reserved2
        // returned as YES). Index 1 is the net change in tickets with exceptions. Index 2 is the
        // net change in tickets with warnings. For example, two tickets going from NO to YES and
        // one going from YES to NO give index 1 = +1.
        Integer[] num = {0, 0, 0};//reserved2，exce，warn
        ticketEntityList.forEach(r -> {
            Integer origExceStatus = r.getExceptionStatus();
            Integer origWarnStatus = r.getWarningStatus();
            Map<String, Object> ticketMap = ticketService.selectByParentTicketID("ticket", r.getTicketCode(), r.getId());
            // Tickets without a detail row are skipped and counted nowhere.
            if (null == ticketMap) {
                return;
            }
            JSONObject updateJson = checkTicketExceAndWarn(tenantId, new JSONObject(ticketMap));
            if (null == updateJson || updateJson.size() == 0) {
                return;
            }

            //更新单证数据
            int count = ticketService.updateTicketByParam(Long.valueOf(ticketMap.get("id").toString()), r.getTicketCode(), updateJson);
            // The image's exception and warning data is refreshed only when the ticket row
            // actually changed.
            if (count > 0) {//有更新数才需要去更新影像表
                updateImageExceWarnData(tenantId, r.getImageId());
            }
            if (ValidatorUtil.isNotEmpty(updateJson.getInteger("reserved2"))
                    && YesOrNoEnum.YES.getCode().equals(updateJson.getInteger("reserved2"))) {
                num[0]++;
            }//在规则校验了一遍

            if (ValidatorUtil.isNotEmpty(updateJson.getInteger("exception_status"))) {
                Integer newExceStatus = updateJson.getInteger("exception_status");
                // Only a known original status moves the counter: NO to another value adds one,
                // YES to another value subtracts one. A null original status leaves the counter
                // unchanged.
                if (YesOrNoEnum.NO.getCode().equals(origExceStatus) && !origExceStatus.equals(newExceStatus)) {
                    num[1]++;
                } else if (YesOrNoEnum.YES.getCode().equals(origExceStatus) && !origExceStatus.equals(newExceStatus)) {
                    num[1]--;
                }
            }

            if (ValidatorUtil.isNotEmpty(updateJson.getInteger("warning_status"))) {
                Integer newWarnStatus = updateJson.getInteger("warning_status");
                if (YesOrNoEnum.NO.getCode().equals(origWarnStatus) && !origWarnStatus.equals(newWarnStatus)) {
                    num[2]++;
                } else if (YesOrNoEnum.YES.getCode().equals(origWarnStatus) && !origWarnStatus.equals(newWarnStatus)) {
                    num[2]--;
                }
            }
        });
        return num;
    }

    @Override
    public void recheckBillExceWarnNum(Integer[] exceWarnNum, JSONObject jsonMap, Integer exceptionCount, Integer warningCount) {
        // A null array means there was nothing to recheck, so jsonMap is left untouched.
        if (null == exceWarnNum) {
            return;
        }
        // The bill total is the stored count plus the net change. For example, 3 stored and a
        // change of -1 gives 2 and is_exception YES. Any total of zero or less marks the bill NO.
        int exceNum = exceptionCount + exceWarnNum[1];
        if (exceNum > 0) {
            jsonMap.put("is_exception", YesOrNoEnum.YES.getCode());
        } else {
            jsonMap.put("is_exception", YesOrNoEnum.NO.getCode());
        }
        jsonMap.put("exception_count", exceNum);

        int warnNum = warningCount + exceWarnNum[2];
        if (warnNum > 0) {
            jsonMap.put("is_warning", YesOrNoEnum.YES.getCode());
        } else {
            jsonMap.put("is_warning", YesOrNoEnum.NO.getCode());
        }
        jsonMap.put("warning_count", warnNum);
    }

}
