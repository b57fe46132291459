/*
 * Applies an asynchronous verification result to one stored ticket and its detail rows. excuate is
 * the entry point: it maps the result code to a VerifyResultEnum. On success with a payload,
 * saveSuccessData turns the payload into a field map, replaces the detail rows and may store a
 * preview image. The verify data goes out through verifyRepository; the ticket is then reloaded
 * for the modify flag, PDF check, organization lookup and, for invoices under the multipurpose
 * setting, used and balance amounts, and written back once. validator, run first, checks the
 * payload and takes a Redis lock; isTimeOut fails tickets whose result took too long. Tenant
 * dictionary items steer field mapping, repeat lookup and custom remarks.
 */
package com.calnelor.elephant.image.core.business.application.collect.verify.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.api.client.util.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.FileUtils;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.help.NameUtils;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketVerifyInfo;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketDetailService;
import com.calnelor.elephant.image.core.business.application.collect.verify.repository.VerifyRepository;
import com.calnelor.elephant.image.core.business.application.collect.verify.service.VerifyResultService;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.elephant.image.core.business.enums.RelEnum;
import com.calnelor.elephant.image.core.business.enums.VerifyResultEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.VerifyResultResponse;
import com.calnelor.elephant.image.core.business.infrastructure.port.FileService;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.business.util.TextRateUtil;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.elephant.image.core.facade.application.edit.TicketEditFacade;
import com.calnelor.elephant.image.core.util.ImageOrgUtils;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.dict.IsPublic;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.imagesaas.metadata.EntityMeta.CompareImage;
import com.calnelor.imagesaas.metadata.EntityMeta.CompareTicketPlane;
import com.calnelor.imagesaas.metadata.EntityMeta.ConfigSettings;
import com.calnelor.imagesaas.metadata.EntityMeta.Image;
import com.calnelor.imagesaas.metadata.EntityMeta.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta.TicketInvoice;
import com.calnelor.imagesaas.metadata.EntityMeta.TicketInvoiceDetail;
import com.calnelor.imagesaas.metadata.EntityMeta.TicketPlane;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Service;

@Primary
@Dispatch(isDefault = true)
@Service
public class VerifyResultServiceImpl implements VerifyResultService {

    private static final Logger log = LoggerFactory.getLogger(VerifyResultServiceImpl.class);

    /**
     * Gives tenant dictionary items; this class reads the verify_result_field, ticket_repeat_field
     * and ticket_check_content dictionaries, each keyed by item code.
     */
    @Autowired
    private ConfigDictionaryService configDictionaryService;

    @Autowired
    private MQUtils rabbitmqUtils;

    @Autowired
    private TicketDetailService ticketDetailService;

    /**
     * Generic read and write of any entity by entity code and id; used for tickets, images and
     * compare images.
     */
    @Autowired
    private PlainEntityServiceWrapper plainEntityServiceWrapper;

    @Autowired
    private ConfigSettingsService configSettingsService;

    @Autowired
    private RedisUtils redisUtils;

    /**
     * Writes the verify outcome, and the timeout failure in isTimeOut, onto the ticket.
     */
    @Autowired
    private VerifyRepository verifyRepository;

    @Autowired
    private TicketEditFacade ticketEditFacade;

    @Autowired
    private TicketService ticketService;

    @Autowired
    private ImageOrgUtils imageOrgUtils;

    @Autowired
    private FileService fileService;

    @Autowired
    private TicketFacade ticketFacade;

    /**
     * Needs a result code that VerifyResultEnum knows: a null enum would throw on getCheckStatus,
     * and validator rejects such codes before this runs.
     */
    @Override
    public void excuate(Long tenantId, JSONObject ticketData, VerifyResultResponse verifyResult) {
        VerifyResultEnum resultEnum = VerifyResultEnum.fromCode(verifyResult.getCode());
        Long ticketId = ticketData.getLong(Ticket.ID.code());
        String ticketCode = ticketData.getString(Ticket.TICKET_CODE.code());
        Long imageId = ticketData.getLong(Ticket.IMAGE_ID.code());

        // Stays empty unless the check succeeded and a payload came back, so a failed check writes
        // only status, remark and solution.
        JSONObject updateMap = new JSONObject();
        if (CheckStatusEnum.SUCCESS.getCode().equals(resultEnum.getCheckStatus())
            && ValidatorUtil.isNotEmpty(verifyResult.getResult())) {
            updateMap = this.saveSuccessData(tenantId, ticketData, ticketId, ticketCode, verifyResult.getResult());
            // Carries the ticket's current initial value along with the mapped result fields in
            // the verify update.
            updateMap.put(Ticket.TICKET_INITIAL_VALUE.code(), ticketData.getString(Ticket.TICKET_INITIAL_VALUE.code()));
        }

        // If no row was updated the method stops here, so the modify flag, org info and amounts
        // are left untouched.
        Integer count = verifyRepository.updateVerifyResult(this.toTicketVerifyInfo(tenantId, ticketId, ticketCode, resultEnum, updateMap, ticketData));
        if (count == 0) {
            log.info("更新验真结构数据失败，单证ID:{}", ticketId);
            return;
        }


        // Reloads the ticket after the verify write so the steps below work on the values just
        // stored, not on the incoming ticketData.
        Map<String,Object> ticketMap = plainEntityServiceWrapper.findOne(ticketCode, ticketId);
        JSONObject ticket = new JSONObject(ticketMap);

        // This map is the one written at the end; the amount fields below are added to it so that
        // one update stores everything.
        Map<String,Object> update = ticketEditFacade.modifyFlag(ticket.getString(Ticket.TICKET_INITIAL_VALUE.code()), ticket);

        ticketFacade.pdfVerify(ticketMap);

        // The purchaser tax number comes from the mapped result, so it is null when the check
        // failed or returned no payload.
        this.setOrgInfo(ticketData, tenantId, ticketCode, imageId, new JSONObject(update), updateMap.getString(Ticket.PURCHASER_TAX_NO.code()));

        // The setting falls back to NO when the tenant has not set it, which skips all the amount
        // handling below.
        Integer isMultipurposeTicket = configSettingsService.select(tenantId, ConfigSettings.IS_MULTIPURPOSE_TICKET.code(), Integer.class, YesOrNoEnum.NO.getCode());
        if (YesOrNoEnum.YES.getCode().equals(isMultipurposeTicket) && TicketInvoice.code().equals(ticketCode)) {
            if (CheckStatusEnum.SUCCESS.getCode().equals(resultEnum.getCheckStatus()) && ValidatorUtil.isNotEmpty(updateMap.get(Ticket.AMOUNT_WITH_TAX.code()))) {
                //发票验真成功
                List<Map<String, Object>> mapList = this.getRepeatTicket(tenantId, ticketData).stream().filter(map -> !YesNo._1.getCode().equals(MapUtils.getString(map, Ticket.EXCEPTION_STATUS.code()))).collect(Collectors.toList());

                // With at most one remaining repeat, this ticket takes the whole amount. Example:
                // amount with tax 100 and IS_PUBLIC equal to the _0 code gives used 0 and balance
                // 100; any other IS_PUBLIC value gives used 100 and balance 0.
                if (ValidatorUtil.isEmpty(mapList) || mapList.size() == 1) {
                    update.put(Ticket.USED_AMOUNT.code(), 0);
                    update.put(Ticket.BALANCE_AMOUNT.code(), updateMap.get(Ticket.AMOUNT_WITH_TAX.code()));

                    if (!IsPublic._0.getCode().equals(ticketData.getString(Ticket.IS_PUBLIC.code()))) {
                        update.put(Ticket.USED_AMOUNT.code(), updateMap.get(Ticket.AMOUNT_WITH_TAX.code()));
                        update.put(Ticket.BALANCE_AMOUNT.code(), 0);
                    }
                } else {
                    // With several repeats, the first entry in getRepeatTicket's order gives the
                    // balance. Used is reset to 0 only when that entry is a different ticket;
                    // otherwise it keeps whatever the modify-flag map holds.
                    Map<String, Object> ticketInvoiceMap = mapList.get(0);
                    if (!Long.valueOf(ticketInvoiceMap.get(Ticket.ID.code()).toString()).equals(ticketId)) {
                        update.put(Ticket.USED_AMOUNT.code(), 0);
                    }
                    update.put(Ticket.BALANCE_AMOUNT.code(), ticketInvoiceMap.get(Ticket.BALANCE_AMOUNT.code()));
                }
            } else if (CheckStatusEnum.FAILED.getCode().equals(resultEnum.getCheckStatus())) {
                // A failed check zeroes both amounts, so a failed invoice shows neither usage nor
                // balance.
                update.put(Ticket.USED_AMOUNT.code(), 0);
                update.put(Ticket.BALANCE_AMOUNT.code(), 0);
            }
        }

        // A zero count is only logged; the verify data written earlier stays in place.
        count = plainEntityServiceWrapper.updateById(ticketCode, ticketId, update);
        if (count == 0) {
            log.info("更新修改标记失败，单证ID:{}", ticketId);
            return;
        }

    }

    /**
     * Finds other tickets that repeat this one by the field list the tenant sets for this ticket
     * code.
     */
    @Override
    public List<Map<String, Object>> getRepeatTicket(Long tenantId, JSONObject invoiceMain) {

        String ticketCode = invoiceMain.getString("ticket_code");
        List<ConfigDictionaryItem> dictionaryItemList =
                configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
        Map<String, ConfigDictionaryItem> dictionaryMap =
                dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, item -> item, (k1, k2) -> k1));
        // No dictionary entry for the ticket code means repeat checking is off for it, and an
        // empty list is returned.
        if (!dictionaryMap.containsKey(ticketCode)) {
            return Lists.newArrayList();
        }
        ConfigDictionaryItem configDictionaryItem = dictionaryMap.get(ticketCode);
        String configField = configDictionaryItem.getItemValue();
        RequestBuilder builder = new RequestBuilder();
        // The dictionary item's value is passed on as the set of fields that define a repeat.
        return ticketService.getRepeatHookedTicketData(ticketCode, tenantId, invoiceMain, configField, builder, true);
    }

    /**
     * 保存成功数据
     *
     * @param tenantId
     * @param ticketData
     * @param ticketId
     * @param ticketCode
     * @param verifyResult
     * @return
     */
    private JSONObject saveSuccessData(Long tenantId, JSONObject ticketData, Long ticketId, String ticketCode, JSONObject verifyResult) {
        JSONObject updateMap = new JSONObject();
        String main = getMainKey(ticketCode);
        // A payload without the main block yields an empty map, and no details or preview are
        // processed.
        if (ValidatorUtil.isEmpty(verifyResult) || ValidatorUtil.isEmpty(verifyResult.get(main))) {
            return new JSONObject();
        }

        JSONObject invoiceMain = verifyResult.getJSONObject(main);

        List<ConfigDictionaryItem> dictionaryItemList =
                configDictionaryService.selectItems(tenantId, "verify_result_field");
        Map<String, ConfigDictionaryItem> dictionaryMap =
                dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, item -> item, (k1, k2) -> k1));

        if (null == dictionaryMap || dictionaryMap.get(ticketCode) == null) {
            // With no mapping for this ticket code, the raw main block is used as it is, and the
            // status puts below write into that same object.
            updateMap = invoiceMain;
        } else {
            EvaluationContext context = new StandardEvaluationContext();
            context.setVariable("ticket", ticketData);
            // With a mapping, the dictionary turns the main block's keys into ticket field codes.
            updateMap = configDictionaryService.getDictionaryJson(dictionaryMap, ticketCode, invoiceMain);
        }

        // A status equal to the YES code gives NORMAL, and "0" or "2" gives INVALID; other values
        // leave the invoice status unset.
        if (ValidatorUtil.isNotEmpty(invoiceMain.getString("status"))) {
            if (YesOrNoEnum.YES.getCode().toString().equals(invoiceMain.getString("status"))) {
                updateMap.put(EntityMeta.Ticket.INVOICE_STATUS.code(), InvoiceStatusEnum.NORMAL.getCode());
            }

            if ("0".equals(invoiceMain.getString("status")) || "2".equals(invoiceMain.getString("status"))) {
                updateMap.put(EntityMeta.Ticket.INVOICE_STATUS.code(), InvoiceStatusEnum.INVALID.getCode());
            }
        }

        // Runs after the status checks, so a red flag overrides any status set from status.
        if (ValidatorUtil.isNotEmpty(invoiceMain.getString("redFlag"))) {
            if ("1".equals(invoiceMain.getString("redFlag"))) {
                String invoiceNo = invoiceMain.getString("invoiceNo");
                // 部分被红冲
                if (StringUtils.isNotBlank(invoiceNo) && invoiceNo.length() == 20) {
                    updateMap.put(EntityMeta.Ticket.INVOICE_STATUS.code(), InvoiceStatusEnum.PART_BEEN_RED.getCode());
                } else {
                    updateMap.put(EntityMeta.Ticket.INVOICE_STATUS.code(), InvoiceStatusEnum.BEEN_RED.getCode());
                }
            }

            if ("2".equals(invoiceMain.getString("redFlag"))) {
                updateMap.put(EntityMeta.Ticket.INVOICE_STATUS.code(), 5);
            }
        }


        // Replaces the ticket's detail rows and returns the distinct tax rates collected from
        // them.
        List<String> taxRateList = this.excuateTicketDetail(tenantId, ticketId, ticketCode, verifyResult, dictionaryMap);

        // 主单证没有税率并且明细税率有值
        if (ValidatorUtil.isNotEmpty(taxRateList)) {
            // A rate on the main block wins; only when it is missing are the detail rates joined.
            // Example: details with 0.13, 0.06, 0.13 give "0.13,0.06".
            if (ValidatorUtil.isEmpty(invoiceMain.getString("taxRate"))) {
                updateMap.put(EntityMeta.Ticket.TAX_RATE.code(), taxRateList.stream().collect(Collectors.joining(",")));
            }
        }

        // Runs whether or not details were saved; the image is only touched when the main block
        // carries a preview URL.
        this.executeTicketImage(tenantId, ticketData, invoiceMain);

        return updateMap;
    }

    /**
     * 数据转换
     *
     * @param tenantId
     * @param ticketId
     * @param ticketCode
     * @param resultEnum
     * @param updateMap
     * @return
     */
    private TicketVerifyInfo toTicketVerifyInfo(Long tenantId, Long ticketId, String ticketCode, VerifyResultEnum resultEnum, JSONObject updateMap, JSONObject ticketData) {
        TicketVerifyInfo info = new TicketVerifyInfo();
        info.setTicketId(ticketId);
        info.setTicketCode(ticketCode);
        info.setCheckStatus(String.valueOf(resultEnum.getCheckStatus()));
        Tuple2<String, String> remarkSolution = handleVerifyRemark(tenantId, ticketData, resultEnum);
        info.setCheckRemark(remarkSolution._1());
        info.setCheckSolution(remarkSolution._2());
        info.setData(updateMap);
        return info;
    }

    /**
     * 返回验真结果的固定说明语或者自定义说明语
     *
     * @param tenantId
     * @param ticketData
     * @param resultEnum
     * @return
     */
    private Tuple2<String, String> handleVerifyRemark(Long tenantId, JSONObject ticketData, VerifyResultEnum resultEnum) {
        Long imageId = ticketData.getLong(Ticket.IMAGE_ID.code());
        String invoiceType = ticketData.getString(Ticket.INVOICE_TYPE.code());
        // 机票
        if (InvoiceType.P.getCode().equals(invoiceType)) {
            return Tuple.of(resultEnum.getFlightDesc(), resultEnum.getFlightSolution());
        }

        if (Arrays.asList(InvoiceType.CE.getCode(), InvoiceType.SE.getCode()).contains(invoiceType)
                && null != imageId) {
            // 查询图片信息
            Map<String, Object> imageMap = plainEntityServiceWrapper.findOne(Image.code(), imageId);

            // 是OFD类型返回OFD失败语
            if (ValidatorUtil.isNotEmpty(imageMap)
                    && ValidatorUtil.isNotEmpty(imageMap.get(Image.FILE_TYPE.code()))
                    && ".ofd".equalsIgnoreCase(imageMap.get(Image.FILE_TYPE.code()).toString())) {
                return Tuple.of(resultEnum.getOfdDesc(), resultEnum.getOfdSolution(ticketData));
            }

            // 非OFD类型，返回数电失败语
            return this.customRemark(tenantId, ticketData, resultEnum);
        }

        return this.customRemark(tenantId, ticketData, resultEnum);
    }

    /**
     * 验真结果明细处理
     *
     * @param tenantId
     * @param ticketId
     * @param ticketCode
     * @param jsonObject
     * @param dictionaryMap
     * @return
     */
    private List<String> excuateTicketDetail(Long tenantId, Long ticketId, String ticketCode, JSONObject jsonObject, Map<String, ConfigDictionaryItem> dictionaryMap) {
        // Plane tickets carry their rows under flightItems, all others under invoiceDetails.
        String detailCode = "flightMain".equals(getMainKey(ticketCode)) ? "flightItems" : "invoiceDetails";
        JSONArray jsonArray = jsonObject.getJSONArray(detailCode);
        if (ValidatorUtil.isEmpty(jsonObject) || ValidatorUtil.isEmpty(jsonArray)) {
            return null;
        }

        Integer countDetail = ticketDetailService.countTicketDetail(ticketId, ticketCode);
        if (null == countDetail) {
            return null;
        }
        // Existing rows are deleted first, so a repeated result replaces the details rather than
        // adding a second copy.
        if (countDetail > 0) {
            ticketDetailService.deleteTicketDetail(Arrays.asList(ticketId), ticketCode);
        }

        return saveDetail(ticketId, ticketCode, jsonArray, dictionaryMap);
    }

    /**
     * Inserts each detail item under the ticket code with "Detail" appended, after dictionary
     * mapping, and returns the distinct tax rates of the rows that were inserted.
     */
    private List<String> saveDetail(Long ticketId, String ticketCode, JSONArray jsonArray, Map<String, ConfigDictionaryItem> dictionaryMap) {
        List<String> taxRateList = com.google.common.collect.Lists.newArrayList();
        String detailCode = ticketCode + "Detail";
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject item = jsonArray.getJSONObject(i);

            if (null != dictionaryMap && dictionaryMap.get(detailCode) != null) {
                // 根据配置字典映射内容
                item = configDictionaryService.getDictionaryJson(dictionaryMap, detailCode, item);
            }

            // Removes empty values so they don't overwrite column defaults on insert.
            item.entrySet().removeIf(entry -> ValidatorUtil.isEmpty(entry.getValue()));

            // Links the row to its ticket both through ticket_id and through the relation column
            // named by RelEnum.TICKET_DETAIL.
            item.put("ticket_id", ticketId);
            item.put(RelEnum.TICKET_DETAIL.getRelId(), ticketId);

            try {
                // 兼容下划线和驼峰式字段
                BigDecimal unitePrice = ObjectUtils.firstNonNull(
                        item.getBigDecimal(TicketInvoiceDetail.UNIT_PRICE.code()),
                        item.getBigDecimal(NameUtils.firstLowerName(TicketInvoiceDetail.UNIT_PRICE.code()))
                );

                // Caps unit price at 15 decimal places, half up, and writes it under the
                // underscore key even if it was read from the camel-case key. Example:
                // 1.1234567890123456 becomes 1.123456789012346.
                if (unitePrice != null && unitePrice.scale() > 15) {
                    item.put(TicketInvoiceDetail.UNIT_PRICE.code(), unitePrice.setScale(15, RoundingMode.HALF_UP));
                }
            } catch (Exception e) {
                // A bad price value is only logged; the row is still inserted.
                log.error("修正单价精度异常", e);
            }

            // Reads the rate under either key style; TAX_RATE_FORMAT holds the rate as formatted
            // by TextRateUtil.
            String taxRate = ObjectUtils.firstNonNull(
                    item.getString(TicketInvoiceDetail.TAX_RATE.code()),
                    item.getString(NameUtils.firstLowerName(TicketInvoiceDetail.TAX_RATE.code()))
            );
            // 格式化税率
            item.put(TicketInvoiceDetail.TAX_RATE_FORMAT.code(), TextRateUtil.format(taxRate));
            Long detailId = ticketDetailService.insertTicketDetail(ticketCode, BeanUtils.convertJSON(item));
            // A rate is collected only when the insert returned an id and the item has a
            // camel-case taxRate; a rate already in the list is skipped.
            if (null != detailId) {
                if (ValidatorUtil.isNotEmpty(item.get("taxRate")) && !taxRateList.contains(taxRate)) {
                    taxRateList.add(taxRate);
                }
            }
        }
        return taxRateList;
    }

    /**
     * Plane and compare-plane tickets use the flightMain block; every other ticket code uses
     * invoiceMain.
     */
    private String getMainKey(String ticketCode) {
        return Arrays.asList(TicketPlane.code(), CompareTicketPlane.code()).contains(ticketCode) ? "flightMain" : "invoiceMain";
    }

    /**
     * Only result TXWRVC5002 can use tenant text from ticket_check_content, keyed by invoice type;
     * every other code takes the enum's invoice texts, with the ticket data passed to the
     * solution.
     */
    private Tuple2<String, String> customRemark(Long tenantId, JSONObject ticketData, VerifyResultEnum resultEnum) {
        if (!VerifyResultEnum.TXWRVC5002.getCode().equals(resultEnum.getCode())) {
            return Tuple.of(resultEnum.getInvoiceDesc(), resultEnum.getInvoiceSolution(ticketData));
        }

        List<ConfigDictionaryItem> dictionaryItemList =
                configDictionaryService.selectItems(tenantId, "ticket_check_content");
        Map<String, ConfigDictionaryItem> dictionaryMap =
                dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, item -> item, (k1, k2) -> k1));

        String invoiceType = ticketData.getString(Ticket.INVOICE_TYPE.code());
        if (null == dictionaryMap || dictionaryMap.get(invoiceType) == null) {
            return Tuple.of(resultEnum.getInvoiceDesc(), resultEnum.getInvoiceSolution());
        }

        ConfigDictionaryItem dictionaryItem = dictionaryMap.get(invoiceType);
        // A dictionary item with a verify remark gives both remark and solution; without one, the
        // enum defaults are used.
        if (ValidatorUtil.isNotEmpty(dictionaryItem.getVerifyRemark())) {
            return Tuple.of(dictionaryItem.getVerifyRemark(), dictionaryItem.getVerifySolution());
        }

        return Tuple.of(resultEnum.getInvoiceDesc(), resultEnum.getInvoiceSolution());
    }

    /**
     * Hands the pending update map and the purchaser tax number to imageOrgUtils.getOrgId.
     */
    public void setOrgInfo(JSONObject ticketData, Long tenantId, String ticketCode, Long imageId, JSONObject updateMap, String purchaserTaxNo) {
        imageOrgUtils.getOrgId(tenantId, updateMap, purchaserTaxNo);
    }

    @Override
    public String validator(VerifyResultResponse verifyResult, String lockKey) {
        //判断包体
        if (ValidatorUtil.isEmpty(verifyResult)) {
            return "验真结果数据为空";
        }

        //判断taskId
        if (ValidatorUtil.isEmpty(verifyResult.getTaskId())) {
            return "验真结果taskId为空";
        }

        //判断验真结果编码
        VerifyResultEnum resultEnum = VerifyResultEnum.fromCode(verifyResult.getCode());
        if (null == resultEnum) {
            return "没有找到对应验真结果返回code";
        }

        // A code that still means checking is rejected, because it is not a final result.
        if (CheckStatusEnum.CHECKING.getCode().equals(resultEnum.getCheckStatus())) {
            return "单证处于验真中";
        }

        // 判断redis锁
        try {
            // Checks run before the lock, so rejected results never take it. The lock key is also
            // its value, with a 10 * 1000 expiry.
            if (!redisUtils.tryGetDistributedLockException(lockKey, lockKey, 10 * 1000)) {
                return "redis locking";
            }

            return "";

        } catch (Exception e) {
            log.error("redis lock failed", e);
            return "redis lock failed";
        }
    }

    @Override
    public boolean isTimeOut(JSONObject ticketData) {
        int verifyToAnnexSeconds = configSettingsService.select(ticketData.getLong(Ticket.TENANT_ID.code()), ConfigSettings.VERIFY_TO_ANNEX_SECONDS.code(), Integer.class, 0);
        // A limit of zero or less, the default when unset, turns the timeout off.
        if (verifyToAnnexSeconds <= 0) {
            return false;
        }

        // Deadline is the check request time plus the limit. Example: request at 10:00:00 with 300
        // seconds, so any call after 10:05:00 marks the ticket failed.
        long timestamp = DateUtils.addSeconds(ticketData.getDate(Ticket.CHECK_REQUEST_TIME.code()), verifyToAnnexSeconds).getTime();
        if (System.currentTimeMillis() <= timestamp) {
            return false;
        }

        Long ticketId = ticketData.getLong(Ticket.ID.code());
        String ticketCode = ticketData.getString(Ticket.TICKET_CODE.code());

        Map<String, Object> updateMap = Maps.newHashMap();
        updateMap.put(Ticket.CHECK_STATUS.code(), CheckStatusEnum.FAILED.getCode());
        updateMap.put(Ticket.CHECK_REMARK.code(), "获取验真结果超时，请稍后重试.");
        // Only status and remark are written; amounts and details are left as they were.
        verifyRepository.updateTicketByParam(ticketId, ticketCode, updateMap);

        return true;
    }

    /**
     * 保存预览图
     *
     * @param tenantId
     * @param ticketData
     * @param invoiceMain
     */
    private void executeTicketImage(Long tenantId, JSONObject ticketData, JSONObject invoiceMain) {
        // ofdPreviewUrl is used first; ofdImageUrl only when the preview URL is blank.
        String previewUrl = StringUtils.firstNonBlank(invoiceMain.getString("ofdPreviewUrl"), invoiceMain.getString("ofdImageUrl"));

        if (StringUtils.isBlank(previewUrl)) {
            return;
        }

        String ticketCode = ticketData.getString(Ticket.TICKET_CODE.code());
        // fastjson's getLongValue returns 0 when the key is missing, so a ticket without an image
        // or scan user looks up id 0.
        Long imageId = ticketData.getLongValue(Ticket.IMAGE_ID.code());
        Long userId = ticketData.getLongValue(Ticket.SCAN_USER_ID.code());

        String fileSuffix = FileUtils.getFileSuffix(previewUrl);
        // File name is the image id followed by the URL's suffix, as FileUtils returns it.
        String fileName = imageId + fileSuffix;

        // Ticket codes starting with "compare" keep their images in the compare-image entity.
        String entityCode = StringUtils.startsWith(ticketCode, "compare") ? CompareImage.code() : Image.code();
        Map<String, Object> image = plainEntityServiceWrapper.findOne(entityCode, imageId);
        // Only images whose stored file type equals the XML code get a preview; all others are
        // left as they are.
        if (!FileTypeEnum.XML.getCode().equals(MapUtils.getString(image, Image.FILE_TYPE.code()))) {
            return;
        }
        try {
            // 上传文件
            Long fileKey = fileService.uploadFile(tenantId, userId, fileName, HttpUtils.doGetInputStream(previewUrl));
            if (ValidatorUtil.isEmpty(fileKey)) {
                return;
            }

            // 获取文件地址
            String url = fileService.getFileUrl(tenantId, userId, fileKey);
            if (ValidatorUtil.isEmpty(url)) {
                return;
            }

            Map<String, Object> imageUpdate = new HashMap<>();
            // Sets the handled URL and type while leaving the image's own file fields unchanged.
            imageUpdate.put(Image.FILE_URL_HANDLE.code(), url);
            imageUpdate.put(Image.FILE_TYPE_HANDLE.code(), fileSuffix);

            plainEntityServiceWrapper.updateById(entityCode, imageId, imageUpdate);
        } catch (Exception e) {
            log.error("存储预览图失败", e);
        }


    }

}
