/*
 * Applies tenant-specific rules for tickets attached to bills, layered on the default
 * bill-image-ticket service it extends and that service's relation, reuse, messaging, config and
 * verification helpers. It clears repeat and reuse flags together with their relation rows, and it
 * builds repeat-bill messages from the bill-ticket relation table. It finds consecutively numbered
 * invoices on business-expense bills and queues a recalculation for each neighbour it finds.
 * Purchaser and legal-person checks append messages to caller-supplied exception and warning
 * buffers. A pre-submit gate runs ordered checks and returns a boolean with a message, stopping at
 * the first check that fails.
 */
package com.calnelor.elephant.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.EntityEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.infrastructure.port.CompanyService;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.common.TicketSupport;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.BillTicketRelationEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.util.BusinessLogMqUtils;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(tenantCode = "CQP")
@Service
public class CQPBillImageTicketServiceImpl extends DefaultBillImageTicketServiceImpl {

    @Autowired
    private TicketService ticketService;
    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private TicketSupport ticketSupport;
    @Autowired
    private CompanyService companyService;

    @Autowired
    private BusinessLogMqUtils businessLogMqUtils;

    /**
     * Appended to the exception buffer when the bill's purchaser tax number or name disagrees with
     * the invoice's. The trailing ';' lets several messages be concatenated in one buffer.
     */
    private static final String PURCHASER_NOT_MATCHED = "报销发票的购方信息与单据的购方信息不一致，请核实！;";

    /**
     * Reports success without storing anything, so callers treat the local image save as done for
     * this tenant.
     */
    @Override
    public boolean saveImageLocal(ImageEntity entity) {
        return true;
    }

    /**
     * Clears the repeat and reuse flags and deletes the matching relation and reuse rows, either
     * for the one given ticket or for every row in itemList. Which of the two happens depends on
     * how many tags the rows carry. Exception and warning recalculation is sent for the whole list
     * in both cases.
     */
    @Override
    public void unHookDeleteRepeatAndReuse(List<Map<String, Object>> itemList, Long ticketId, String ticketCode,
        String operateName, String billCode) {
        // A single JSON object is reused for every update because it always holds the same four
        // cleared values.
        JSONObject update = new JSONObject();
        List<String> tempList = Lists.newArrayList();
        // Collects repeat tags from rows flagged YES for is_repeat and then reuse tags from rows
        // flagged YES for is_reuse. Each row must contain both is_repeat and is_reuse keys, since
        // toString on a missing value throws NullPointerException.
        tempList.addAll(itemList.stream()
            .filter(r -> YesOrNoEnum.YES.getCode().toString().equals(r.get("is_repeat").toString()) && null != r.get(
                "repeat_tag")).map(r -> r.get("repeat_tag").toString()).collect(Collectors.toList()));
        tempList.addAll(itemList.stream()
            .filter(r -> YesOrNoEnum.YES.getCode().toString().equals(r.get("is_reuse").toString()) && null != r.get(
                "reuse_tag")).map(r -> r.get("reuse_tag").toString()).collect(Collectors.toList()));

        // 解除后中间表都需要删除关联
        if (tempList.size() > 2) {
            String repeatTag = tempList.get(0);

            update.put("is_repeat", YesOrNoEnum.NO.getCode());
            update.put("repeat_tag", "");

            update.put("is_reuse", YesOrNoEnum.NO.getCode());
            update.put("reuse_tag", "");

            // Relation and reuse rows are deleted only when the update reports at least one
            // changed record. An update that matches nothing leaves them in place.
            Integer updateCount = ticketService.updateTicketByParam(ticketId, ticketCode, update);
            if (updateCount > 0) {
                // 删除中间表
                billTicketRelationService.deleteBillTicketRelation(ticketId, ticketCode);
                billTicketReuseService.deleteBillTicketReuse(ticketId, ticketCode);
            }
        } else {
            itemList.forEach(r -> {
                update.put("is_repeat", YesOrNoEnum.NO.getCode());
                update.put("repeat_tag", "");

                update.put("is_reuse", YesOrNoEnum.NO.getCode());
                update.put("reuse_tag", "");

                // Each row must carry id and ticket_code. The id goes through Long.valueOf on its
                // string form, so a non-numeric id throws NumberFormatException and stops the
                // loop.
                Long subId = Long.valueOf(r.get("id").toString());
                String subtTicketCode = r.get("ticket_code").toString();
                Integer updateCount = ticketService.updateTicketByParam(subId, subtTicketCode, update);
                if (updateCount > 0) {
                    // 删除中间表
                    billTicketRelationService.deleteBillTicketRelation(subId, subtTicketCode);
                    billTicketReuseService.deleteBillTicketReuse(subId, subtTicketCode);
                }
            });
        }
        // Runs after either branch, so the exception and warning state of the listed tickets is
        // recomputed once the flags are cleared.
        sendTicketExceptionAndWarn(itemList, billCode, null);
    }

    @Override
    public String getRepeatBillCode(Long tenantId, Integer isRepeat, String repeatTag, Long ticketId) {
        if (null == isRepeat || YesOrNoEnum.NO.getCode().equals(isRepeat) || StringHelp
            .safeIsEmpty(repeatTag)) {
            return null;
        }
        // 查询重复集合重复标记对应的中间表集合
        List<BillTicketRelationEntity> relations = billTicketRelationService
            .selectBillTicketRelation(repeatTag).stream().filter(relation ->
                ValidatorUtil.isNotEmpty(relation.getBillCode()))
            .collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(relations)) {
            return null;
        }

        // 查询重复票据对应的单据，且billCode不为空
        List<String> billCodes = relations.stream()
            .map(BillTicketRelationEntity::getBillCode)
            .filter(ValidatorUtil::isNotEmpty).distinct()
            .collect(Collectors.toList());

        // 剔除当前票对应的中间数据
        BillTicketRelationEntity self = relations.stream()
            .filter(relation -> relation.getTicketId().equals(ticketId))
            .findFirst()
            .orElse(null);
        if (self == null) {
            return null;
        }

        // Removing the ticket's own relation leaves only the other holders of the tag, so the
        // message never names the current bill through its own ticket.
        relations.remove(self);
        if (ValidatorUtil.isEmpty(relations)) {
            return null;
        }

        // 查询重复票据对应的单据状态，返回map对象：key: billCode value: baseBillEntity
        Map<String, BaseBillEntity> billMap = baseBillService.selectBillDataByBillCodes(tenantId, billCodes)
            .stream()
            .collect(Collectors.toMap(BaseBillEntity::getBillCode, Function.identity()));
        if (ValidatorUtil.isEmpty(billMap)) {
            return null;
        }

        // Scan-stage statuses are to-be-submitted and returned. Audit-stage statuses are locked
        // and submitted.
        List<Integer> scanBillDataStatus = Arrays.asList(BillDataStatusEnum.TO_BE_SUBMIT.getCode(),
            BillDataStatusEnum.BEEN_RETURNED.getCode());
        List<Integer> auditBillDataStatus = Arrays.asList(BillDataStatusEnum.BENN_LOCKED.getCode(),
            BillDataStatusEnum.BEEN_SUBMITTED.getCode());
        BaseBillEntity selfBill = billMap.get(self.getBillCode());

        // 查询重复发票的同单据类型的发票，过滤重复
        if (scanBillDataStatus.contains(selfBill.getBillDataStatus())) {
            relations = relations.stream().filter(relationEntity -> selfBill.getBillTypeCode()
                .equals(billMap.get(relationEntity.getBillCode()).getBillTypeCode())).collect(Collectors.toList());
        }

        if (auditBillDataStatus.contains(selfBill.getBillDataStatus())) {
            relations = relations.stream()
                .filter(relationEntity -> auditBillDataStatus
                    .contains(billMap.get(relationEntity.getBillCode()).getBillDataStatus()))
                .filter(relationEntity -> selfBill.getBillTypeCode()
                    .equals(billMap.get(relationEntity.getBillCode()).getBillTypeCode())).collect(Collectors.toList());
        }

        // Each remaining relation adds one segment with its bill code and that bill's creator,
        // ending in ';'. If the filters leave nothing, the result is an empty string rather than
        // null.
        StringBuffer buffer = new StringBuffer();
        relations.forEach(r -> {
            buffer.append("发票同单据号：").append(r.getBillCode())
                .append("、扫描人：").append(billMap.get(r.getBillCode()).getBillCreateUser()).append(" 重复;");
        });
        return buffer.toString();
    }

    /**
     * 连号计算时，计算集合去除其单据和自身
     */
    @Override
    public String checkConsecutiveNumber(Long tenantId, JSONObject ticketJson) {
        // Defaults to true when the key is absent. Every recalculation message this method sends
        // carries isPushJoin false.
        Boolean isPushJoin = ValidatorUtil.isNotEmpty(ticketJson.getBoolean("isPushJoin")) ? ticketJson.getBoolean(
            "isPushJoin") : true;
        StringBuilder message = new StringBuilder();
        String ticketCode = ticketJson.getString("ticket_code");
        String billCode = ticketJson.getString("bill_code");

        // Returns an empty message when there is no bill code or bill, when the bill is neither an
        // expense bill nor an account bill, or when its row says it is not a business expense.
        if (ValidatorUtil.isEmpty(billCode)) {
            return "";
        }

        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (ValidatorUtil.isEmpty(baseBillEntity)) {
            return "";
        }
        String billPurchaserTaxNo = baseBillEntity.getPurchaserTaxNo();

        if (!EntityEnum.EXPENSES_BILL.getCode().equals(baseBillEntity.getBillTypeCode()) && !EntityEnum.ACCOUNT_BILL
            .getCode().equals(baseBillEntity.getBillTypeCode())) {
            return "";
        }

        // Only the first row is read, so an empty result throws IndexOutOfBoundsException. Row
        // values are compared with the string form of the codes, so a row value matches only if it
        // is stored as a String.
        List<Map<String, Object>> mapList = baseBillService
            .selectBillByBillCode(tenantId, billCode, baseBillEntity.getBillTypeCode());
        if (YesOrNoEnum.NO.getCode().toString().equals(mapList.get(0).get("is_business_expenses"))) {
            return "";
        }

        // Only invoice and machine-invoice ticket codes are checked. Any other ticket code returns
        // an empty message.
        if (EntityEnum.TICKET_INVOICE.getCode().equals(ticketCode) || EntityEnum.TICKET_MACHINE.getCode()
            .equals(ticketCode)) {
            // 发票、机打发票 待提交、已退回 需要跟同个发票代码下号码大一或者小一的进行比较
            if (BillDataStatusEnum.TO_BE_SUBMIT.getCode().toString().equals(mapList.get(0).get("bill_data_status"))
                || BillDataStatusEnum.BEEN_RETURNED.getCode().toString()
                .equals(mapList.get(0).get("bill_data_status"))) {
                // A missing number, code or date, or a non-numeric number, returns an empty
                // message.
                String invoiceNo = ticketJson.getString("invoice_no");
                String invoiceCode = ticketJson.getString("invoice_code");
                Long invoiceDate = ticketJson.getLong("invoice_date");
                if (ValidatorUtil.isEmpty(invoiceNo) || ValidatorUtil.isEmpty(invoiceCode) || ValidatorUtil
                    .isEmpty(invoiceDate)) {
                    return "";
                }
                if (!ValidatorUtil.isNumber(invoiceNo)) {
                    return "";
                }
                // Neighbours are the numbers one below and one above, formatted to the original
                // length with zero padding so they match stored strings. Example: "00012345" gives
                // "00012344" and "00012346". Because the maximum integer digits are capped,
                // "99999999" plus one formats as "00000000", and "00000000" minus one formats as
                // "-00000001".
                BigDecimal intInvoiceNo = new BigDecimal(invoiceNo);
                BigDecimal intUpInvoiceNo = intInvoiceNo.subtract(BigDecimal.ONE);
                BigDecimal intDownInvoiceNo = intInvoiceNo.add(BigDecimal.ONE);

                NumberFormat nf = NumberFormat.getInstance();
                nf.setGroupingUsed(false);
                nf.setMaximumIntegerDigits(invoiceNo.length());
                nf.setMinimumIntegerDigits(invoiceNo.length());
                String upInvoiceNo = nf.format(intUpInvoiceNo);
                String downInvoiceNo = nf.format(intDownInvoiceNo);

                // A null status list lets neighbours from bills in any status through, as long as
                // the bill is a business expense.
                List<Map<String, Object>> upInvoiceNoMaps = findJoinTicketList(tenantId, upInvoiceNo, downInvoiceNo,
                    invoiceCode, ticketCode, invoiceDate, billCode, baseBillEntity.getBillTypeCode(), null);

                List<Tuple2<String, String>> billCodeList = Lists.newArrayList();
                if (ValidatorUtil.isNotEmpty(upInvoiceNoMaps) && upInvoiceNoMaps.size() > 0) {
                    billCodeList.addAll(upInvoiceNoMaps.stream().map(map -> {
                        return new Tuple2<>(StringHelp.safeToString(map.get("bill_code")),
                            StringHelp.safeToString(map.get("scan_user_name")));
                    }).collect(Collectors.toList()));

                    // 同购方连号时进行打标
                    upInvoiceNoMaps.stream().forEach(temp -> {
                        BaseBillEntity joinBill = baseBillService
                            .selectBaseBillByCode(tenantId, temp.get("bill_code").toString());
                        if (ValidatorUtil.isNotEmpty(joinBill) && billPurchaserTaxNo
                            .equals(joinBill.getPurchaserTaxNo())) {
                            message.append("发票连号：").append("与【单据号：").append(joinBill.getBillCode())
                                .append("，提单人：").append(joinBill.getBillCreateUser()).append("】连号;");
                        }
                    });

                    // Each neighbour ticket is sent to checkTicketExceWarnQueue through a direct
                    // exchange. The message carries its own id and ticket code, a tenantCode
                    // header resolved from tenantId, and isPushJoin false.
                    if (Boolean.TRUE.equals(isPushJoin)) {
                        Map<String, Object> headers = new HashMap<>();
                        headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(tenantId));

                        upInvoiceNoMaps.forEach(map -> {
                            Map<String, Object> paramMap = Maps.newHashMap();
                            paramMap.put("ticketId", map.get("id"));
                            paramMap.put("ticketCode", map.get("ticket_code"));
                            paramMap.put("source", "连号关联发起重算");
                            paramMap.put("isPushJoin", false);
                            rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap, headers);
                        });
                    }
                }
            }

            // Audit stage repeats the scan-stage steps, but the search only accepts neighbours
            // whose bills are locked or submitted.
            if (BillDataStatusEnum.BENN_LOCKED.getCode().toString().equals(mapList.get(0).get("bill_data_status"))
                || BillDataStatusEnum.BEEN_SUBMITTED.getCode().toString()
                .equals(mapList.get(0).get("bill_data_status"))) {
                String invoiceNo = ticketJson.getString("invoice_no");
                String invoiceCode = ticketJson.getString("invoice_code");
                Long invoiceDate = ticketJson.getLong("invoice_date");
                if (ValidatorUtil.isEmpty(invoiceNo) || ValidatorUtil.isEmpty(invoiceCode) || ValidatorUtil
                    .isEmpty(invoiceDate)) {
                    return "";
                }
                if (!ValidatorUtil.isNumber(invoiceNo)) {
                    return "";
                }
                BigDecimal intInvoiceNo = new BigDecimal(invoiceNo);
                BigDecimal intUpInvoiceNo = intInvoiceNo.subtract(BigDecimal.ONE);
                BigDecimal intDownInvoiceNo = intInvoiceNo.add(BigDecimal.ONE);

                NumberFormat nf = NumberFormat.getInstance();
                nf.setGroupingUsed(false);
                nf.setMaximumIntegerDigits(invoiceNo.length());
                nf.setMinimumIntegerDigits(invoiceNo.length());
                String upInvoiceNo = nf.format(intUpInvoiceNo);
                String downInvoiceNo = nf.format(intDownInvoiceNo);

                List<Map<String, Object>> upInvoiceNoMaps = findJoinTicketList(tenantId, upInvoiceNo, downInvoiceNo,
                    invoiceCode, ticketCode, invoiceDate, billCode, baseBillEntity.getBillTypeCode(),
                    Arrays.asList(BillDataStatusEnum.BENN_LOCKED.getCode().toString(),
                        BillDataStatusEnum.BEEN_SUBMITTED.getCode().toString()));

                List<Tuple2<String, String>> billCodeList = Lists.newArrayList();
                if (ValidatorUtil.isNotEmpty(upInvoiceNoMaps) && upInvoiceNoMaps.size() > 0) {
                    billCodeList.addAll(upInvoiceNoMaps.stream().map(map -> {
                        return new Tuple2<>(StringHelp.safeToString(map.get("bill_code")),
                            StringHelp.safeToString(map.get("scan_user_name")));
                    }).collect(Collectors.toList()));

                    // 同购方连号时进行打标
                    upInvoiceNoMaps.stream().forEach(temp -> {
                        BaseBillEntity joinBill = baseBillService
                            .selectBaseBillByCode(tenantId, temp.get("bill_code").toString());
                        if (ValidatorUtil.isNotEmpty(joinBill) && billPurchaserTaxNo
                            .equals(joinBill.getPurchaserTaxNo())) {
                            message.append("发票连号：").append("与【单据号：").append(joinBill.getBillCode())
                                .append("，提单人：").append(joinBill.getBillCreateUser()).append("】连号;");
                        }
                    });

                    if (Boolean.TRUE.equals(isPushJoin)) {
                        Map<String, Object> headers = new HashMap<>();
                        headers.put("tenantCode", multiOQSUtil.getTenantCodeByTenantId(tenantId));

                        upInvoiceNoMaps.forEach(map -> {
                            Map<String, Object> paramMap = Maps.newHashMap();
                            paramMap.put("ticketId", map.get("id"));
                            paramMap.put("ticketCode", map.get("ticket_code"));
                            paramMap.put("source", "连号关联发起重算");
                            paramMap.put("isPushJoin", false);
                            rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueue", paramMap, headers);
                        });
                    }
                }
            }
        }
        return message.toString();
    }

    /**
     * Queries tickets of the same tenant, invoice code, invoice date and bill entity type whose
     * number is one of the two neighbours and whose bill code differs from the current bill's.
     * Each hit is then kept only if its bill row is a business expense and, when billDataStatus is
     * non-empty, its status string is in that list. This costs one bill query per hit.
     */
    private List<Map<String, Object>> findJoinTicketList(Long tenantId, String upInvoiceNo, String downInvoiceNo,
        String invoiceCode, String ticketCode, Long invoiceDate, String billCode, String billTypeCode,
        List<String> billDataStatus) {
        RequestBuilder requestBuilder = new RequestBuilder()
            .field("tenant_id", ConditionOp.eq, tenantId)
            .field("invoice_no", ConditionOp.in, Arrays.asList(upInvoiceNo, downInvoiceNo))
            .field("invoice_code", ConditionOp.eq, invoiceCode).field("invoice_date", ConditionOp.eq, invoiceDate)
            .field("bill_entity_code", ConditionOp.eq, billTypeCode)
            .field("bill_code", ConditionOp.ne, billCode);

        ConditionQueryRequest queryRequest = requestBuilder.build();

        List<Map<String, Object>> list = ticketService.selectByCondition(ticketCode, queryRequest);
        List<Map<String, Object>> maps = list.stream().filter(map -> {
            String nowBillCode = StringHelp.safeToString(map.get("bill_code"));
            List<Map<String, Object>> nowBillList = baseBillService
                .selectBillByBillCode(tenantId, nowBillCode, billTypeCode);
            if (ValidatorUtil.isNotEmpty(nowBillList) && nowBillList.size() > 0 && ValidatorUtil
                .isNotEmpty(nowBillList.get(0))) {
                if (ValidatorUtil.isEmpty(billDataStatus) && YesOrNoEnum.YES.getCode().toString()
                    .equals(nowBillList.get(0).get("is_business_expenses"))) {
                    return true;
                }

                // bill_data_status must be present on the bill row, since toString is called on
                // it.
                if (ValidatorUtil.isNotEmpty(billDataStatus) && YesOrNoEnum.YES.getCode().toString()
                    .equals(nowBillList.get(0).get("is_business_expenses")) && billDataStatus
                    .contains(nowBillList.get(0).get("bill_data_status").toString())) {
                    return true;
                }
            }
            return false;
        }).collect(Collectors.toList());

        return maps;
    }

    /**
     * 法人主数据对比
     */
    @Override
    public void checkLegalPerson(Long tenantId, String ticketCode, JSONObject entityJson,
        Map<String, ConfigDictionaryItem> dictionaryMap, StringBuffer exceBuffer, StringBuffer warnBuffer) {

        // A tenant setting that defaults to false. When it is off, nothing is appended to either
        // buffer.
        boolean isSupport = configSettingsService.select(tenantId, "ticket_is_check_legalperson", Boolean.class, false);
        if (!isSupport) {
            return;
        }

        // When the caller passes no dictionary, one is built from the ticket_check_content items
        // keyed by item code. On duplicate codes the first item wins.
        Map<String, ConfigDictionaryItem> newDictionaryMap = dictionaryMap;
        if (null == dictionaryMap) {
            List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService
                .selectItems(tenantId, "ticket_check_content");

            newDictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(
                ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        }

        // The dictionary key is the entity's invoice-type field, not the ticketCode parameter.
        // Invoice types with no entry, or with legal checking off, append nothing.
        String newTicketCode = entityJson.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        if (null != newDictionaryMap && newDictionaryMap.get(newTicketCode) != null) {
            ConfigDictionaryItem dictionaryItem = newDictionaryMap.get(newTicketCode);
            boolean isCheckLegal = dictionaryItem.isCheckLegal();

            if (!isCheckLegal) {
                return;
            }

            String taxNum = "";
            if (entityJson.get("purchaser_tax_no") != null) {
                taxNum = entityJson.get("purchaser_tax_no").toString();
            }
            String taxNumName = "";
            if (entityJson.get("purchaser_name") != null) {
                taxNumName = entityJson.get("purchaser_name").toString();
            }
            // 判断是否个人发票
            boolean isPersonalInvoice = false;
            if (!InvoiceTypeEnum.SE_INVOICE.getCode()
                .equals(StringHelp.safeToString(entityJson.getString("invoice_type")))
                && !InvoiceTypeEnum.S_INVOICE.getCode()
                .equals(StringHelp.safeToString(entityJson.getString("invoice_type")))
                && ValidatorUtil.isEmpty(taxNum)) {
                isPersonalInvoice = true;
            }
            // A personal invoice whose purchaser name contains 公司 gets one exception and an empty
            // name gets another. Both return at once, so later checks never see these cases.
            if (isPersonalInvoice && ValidatorUtil.isNotEmpty(taxNumName) && taxNumName.contains("公司")) {
                exceBuffer.append("购方税号为空，不允许提交;");
                return;
            }
            if (isPersonalInvoice && ValidatorUtil.isEmpty(taxNumName)) {
                exceBuffer.append("法人主数据检测异常[税号或名称为空];");
                return;
            }

            // The purchaser comparison against the bill runs only when the entity has a bill code
            // and a tax number. It appends to exceBuffer without stopping the checks that follow.
            if (ValidatorUtil.isNotEmpty(entityJson.getString("bill_code")) && ValidatorUtil.isNotEmpty(taxNum)) {
                checkBillAndTicketPurchaser(tenantId, entityJson, taxNum, taxNumName, exceBuffer);
            }

            // A personal invoice on a bill whose entity code is purchaseBill also gets an
            // exception.
            if (isPersonalInvoice && (ValidatorUtil.isNotEmpty(taxNumName) && !taxNumName.contains("公司") ||
                ValidatorUtil.isEmpty(taxNumName)) && "purchaseBill".equals(entityJson.getString("bill_entity_code"))) {
                exceBuffer.append("采购类内不可存在个人发票，请核实;");
            }

            // Personal invoices stop here. Otherwise the verification result, or a generic message
            // if verification throws, goes to the exception buffer when legalLevel is YES and to
            // the warning buffer when it is NO. Any other level drops it.
            try {
                if (isPersonalInvoice) {
                    return;
                }

                String checkLegalPersonTaxName = verifyUtils
                    .checkCompanyNameForNewOld(tenantId, taxNum, taxNumName, dictionaryItem.isCheckCompanyName(), "");
                if (!ValidatorUtil.isEmpty(checkLegalPersonTaxName)) {
                    if (YesOrNoEnum.YES.getCode().equals(dictionaryItem.getLegalLevel())) {
                        exceBuffer.append(checkLegalPersonTaxName);
                    } else if (YesOrNoEnum.NO.getCode().equals(dictionaryItem.getLegalLevel())) {
                        warnBuffer.append(checkLegalPersonTaxName);
                    }
                }
            } catch (Exception e) {
                logger.error("法人主数据检测异常", e);
                if (YesOrNoEnum.YES.getCode().equals(dictionaryItem.getLegalLevel())) {
                    exceBuffer.append("法人主数据检测异常;");
                } else if (YesOrNoEnum.NO.getCode().equals(dictionaryItem.getLegalLevel())) {
                    warnBuffer.append("法人主数据检测异常;");
                }
            }
        }

    }

    /**
     * 提交校验
     */
    @Override
    public Tuple2<Boolean, String> checkCommit(Long tenantId, String billCode) {
        // The gates run in a fixed order and the first failure returns false with its message.
        // They check, in turn: unfinished file transformations, unfinished image recognition,
        // unfinished ticket calculation, a missing bill, incomplete bill calculation, a disallowed
        // status, a returned bill that was not re-pushed, and exception tickets. True is returned
        // only when every gate passes.
        Integer noFinishTransformCount = imageFileService.noFinishTransformCount(tenantId, billCode);
        if (noFinishTransformCount > 0) {
            logger.info("billCode:{}下的影像文件未完成转换", billCode);
            return new Tuple2<>(false, billCode + "下的影像文件未完成转换");
        }

        Integer noFinishRecCount = imageService.noFinishRecImageCount(tenantId, billCode);
        if (noFinishRecCount > 0) {
            logger.info("billCode:{}下的影像未完成计算", billCode);
            return new Tuple2<>(false, billCode + "下的影像未完成计算");
        }

        Integer noFinishCalculateTicket = ticketService.noFinishCalculateTicket(tenantId, billCode);
        if (noFinishCalculateTicket > 0) {
            logger.info("billCode:{}下的单证未完成计算", billCode);
            return new Tuple2<>(false, billCode + "下的单证未完成计算");
        }

        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (ValidatorUtil.isEmpty(baseBillEntity)) {
            logger.info("billCode:{} baseBillEntity is not found", billCode);
            return new Tuple2<>(false, "未查询到该单据号:" + billCode);
        }

        if (!CalculateStatusEnum.CALCULATE_COMPLETE.getCode().equals(baseBillEntity.getCalculateStatus())) {
            logger.info("billCode:{}未完成计算", billCode);
            return new Tuple2<>(false, billCode + "未完成计算");
        }
        // Only to-be-submitted, returned or pending-hang bills may be submitted.
        if (!BillDataStatusEnum.TO_BE_SUBMIT.getCode().equals(baseBillEntity.getBillDataStatus()) &&
            !BillDataStatusEnum.BEEN_RETURNED.getCode().equals(baseBillEntity.getBillDataStatus()) &&
            !BillDataStatusEnum.PENDING_HANG.getCode().equals(baseBillEntity.getBillDataStatus())) {
            logger.info("billCode:{}非待提交、已退回、或暂挂起状态不可提交", billCode);
            return new Tuple2<>(false, billCode + "非待提交、已退回、或暂挂起状态不可提交");
        }
        // A returned bill whose isPushBill is NO is held until the handler resubmits it.
        if (BillDataStatusEnum.BEEN_RETURNED.getCode().equals(baseBillEntity.getBillDataStatus())
            && YesOrNoEnum.NO.getCode().equals(baseBillEntity.getIsPushBill())) {
            return new Tuple2<>(false, billCode + "请等待经办人重新提交单据后，再次尝试操作");
        }
        // Counts exception tickets using the loaded entity's tenant and bill code. A count of one
        // or more blocks submission.
        int count = ticketService
            .exceptionTicketCountByBillCode(baseBillEntity.getTenantId(), baseBillEntity.getBillCode());

        if (count >= 1) {
            return new Tuple2<>(false, billCode + "单证存在异常,不可提交");
        }

        return new Tuple2<>(true, billCode + "非待提交、已退回、或暂挂起状态不可提交");
    }

    /**
     * Checks only expensesBill bills that have both a purchaser tax number and a name; anything
     * else returns without appending. The tax number must match exactly before the names are
     * compared.
     */
    public void checkBillAndTicketPurchaser(Long tenantId, JSONObject entityJson, String taxNum, String taxNumName,
        StringBuffer exceBuffer) {
        BaseBillEntity baseBillEntity = baseBillService
            .selectBaseBillByCode(tenantId, entityJson.getString("bill_code"));
        if (ValidatorUtil.isEmpty(baseBillEntity)) {
            return;
        }

        if (!"expensesBill".equals(baseBillEntity.getBillTypeCode())) {
            return;
        }
        if (ValidatorUtil.isEmpty(baseBillEntity.getPurchaserTaxNo()) || ValidatorUtil
            .isEmpty(baseBillEntity.getPurchaserName())) {
            return;
        }

        // 先判斷taxNum是否一致，再判斷companyName是否一致
        if (!baseBillEntity.getPurchaserTaxNo().equals(taxNum)) {
            exceBuffer.append(PURCHASER_NOT_MATCHED);
            return;
        }

        // Names are compared after StringHelp.replaceBlank and after turning full-width
        // parentheses into ASCII ones. Example: "Acme（Ltd）" and "Acme(Ltd)" become equal, so no
        // message is added.
        String billPurchaserName = StringHelp.replaceBlank(baseBillEntity.getPurchaserName()).replaceAll("（", "(")
            .replaceAll("）", ")");
        String blankTaxNumName = StringHelp.replaceBlank(taxNumName).replaceAll("（", "(").replaceAll("）", ")");

        if (billPurchaserName.equals(blankTaxNumName)) {
            return;
        }

        // When the normalized names differ, the bill's own tax number and name are passed to the
        // company service's multiple-name match. A true result accepts the invoice, and otherwise
        // the mismatch message is appended.
        if (companyService.matchMultipleCompanyName(tenantId, baseBillEntity.getPurchaserTaxNo(),
            baseBillEntity.getPurchaserName())) {
            return;
        }
        exceBuffer.append(PURCHASER_NOT_MATCHED);
    }
}
