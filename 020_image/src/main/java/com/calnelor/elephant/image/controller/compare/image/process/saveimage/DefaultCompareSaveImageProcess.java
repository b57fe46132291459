/*
 * Handles a batch upload of scanned images for the compare flow. check rejects the whole request
 * unless it is public and every image carries its category, source, file paths and types. process
 * then groups images under the cover image (the one with a bill code) that precedes them, looks up
 * matching bills, drops groups that fail a chain of filters, saves the rest and reports what was
 * dropped. The grouped map built by dtoMap is the shared state: each filter removes rejected
 * groups from it in place, so saveImages and toBill only see the survivors. Covers become
 * bill-type images that produce bill recognition records, and in the business-order flow the
 * order's electric invoices are synced as well.
 */
package com.calnelor.elephant.image.controller.compare.image.process.saveimage;

import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.common.WebsocketNoticeTypeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.enums.ticket.ExceptionStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.NameUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.system.paas.NotificationUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.client.model.SaveImageRequest;
import com.calnelor.elephant.image.core.business.application.collect.compare.domain.SyncBizOrderBean;
import com.calnelor.elephant.image.core.business.application.collect.compare.service.SyncCompareService;
import com.calnelor.elephant.image.core.business.application.config.common.domain.CompareScanConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.consts.Constants;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder.BizOrderMapper;
import com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder.BizOrderV2VO;
import com.calnelor.elephant.image.core.business.infrastructure.port.BizOrderService;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.expand.bean.BillRecogBean;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.CalculateStatus;
import com.calnelor.imagesaas.dict.InvoiceStatus;
import com.calnelor.imagesaas.dict.ReceiveStatus;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 影像保存默认拦截器
 *
 */
@Dispatch(isDefault = true)
@Service
public class DefaultCompareSaveImageProcess extends AbstractProcess<SaveImageRequest, List<Long>> {

    /**
     * Suffix added to a bill code key in dtoMap when the same code is scanned again in one batch;
     * scanFilter finds keys containing it and drops those groups.
     */
    protected static final String REPEAT_BILL = "[REPEAT_BILL]";

    /**
     * Saves all built image entities in one call at the end of saveImages and returns their ids.
     */
    @Autowired
    protected CompareImageService imageService;

    /**
     * Bill lookup used by billMap when isCompare is true; that map drives the filters, including
     * repeatFilter's check for an existing imageId.
     */
    @Autowired
    protected CompareBaseBillService baseBillService;

    /**
     * Sends the batch summary to the uploading user whenever a filter produced text.
     */
    @Autowired
    protected NotificationUtils notificationUtils;

    /**
     * Provides the tenant setting bill_code_regex_split, which dtoMap uses to cut bill codes out
     * of the scanned text.
     */
    @Autowired
    protected ConfigSettingsService configSettingsService;

    @Autowired
    protected ConfigDictionaryService configDictionaryService;

    /**
     * Stores the recognition info built for each cover image and resets the level of its bill
     * code.
     */
    @Autowired
    protected CompareBillImageTicketService billImageTicketService;

    /**
     * Carries the invoice check messages from toElectricTicket and the websocket notices from
     * toBill.
     */
    @Autowired
    protected RabbitmqUtils rabbitmqUtils;

    @Autowired
    protected BeanDispatcher beanDispatcher;

    /**
     * Bill lookup used by billMap when isCompare is false; it builds the main bill map unless the
     * tenant's scan config turns on the business-order flow.
     */
    @Autowired
    private BaseBillService mainBaseBillService;

    /**
     * Source of the tenant's CompareScanConfig and of the list of fields that scanned codes are
     * matched against.
     */
    @Autowired
    private ConfigService configService;

    /**
     * Business-order queries, used only when the scan config's bizOrder flag is on; the mapper
     * turns the results into bills and invoice tickets.
     */
    @Autowired
    private BizOrderService bizOrderService;

    @Autowired
    private BizOrderMapper bizOrderMapper;

    /**
     * Syncs a business order's electric invoices and returns the ids of the tickets it stored.
     */
    @Autowired
    private SyncCompareService syncCompareService;


    /**
     * Rejects the whole request before processing. The entity list must be non-empty and the
     * request must carry the YES public code. Every image needs a category, a source, both file
     * paths, both file types and its own public flag, so a single bad image fails the batch.
     */
    @Override
    protected void check(SaveImageRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getEntities(), "操作对象不能为空");
        if (!YesOrNoEnum.YES.getCode().equals(request.getIsPublic())) {
            throw new ValidationException("只能上传公共影像");
        }

        for (ImageDTO entity : request.getEntities()) {
            checkEmpty(entity.getImageCategory(), "影像目录不能为空");
            checkEmpty(entity.getImageSource(), "来源不能为空");
            checkEmpty(entity.getFileUrl(), "原始文件路径不能为空");
            checkEmpty(entity.getFileUrlHandle(), "处理文件路径不能为空");
            checkEmpty(entity.getFileType(), "原始文件类型不能为空");
            checkEmpty(entity.getFileTypeHandle(), "处理文件类型不能为空");
            checkEmpty(entity.getIsPublic(), "是否公共上传不能为空");
        }
    }

    /**
     * Runs in a fixed order: group the images, look up bills, copy bill data onto the images,
     * filter, then save and summarize. The filters must come after the copy and before saveImages,
     * because they remove groups from dtoMap and billMap in place and only what is left gets
     * saved.
     */
    @Override
    protected CommonResponse<List<Long>> process(SaveImageRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        //扫描的单据数
        long billCount = request.getEntities().stream().filter(dto -> ValidatorUtil.isNotEmpty(dto.getBillCode()))
                .map(r -> r.getBillCode())
                .distinct()
                .count();
        // A missing scan config falls back to a new CompareScanConfig, so the bizOrder and
        // billCreate flags take that class's defaults.
        CompareScanConfig compareScanConfig = Optional.ofNullable(configService.selectDictObj(user.getTenantId(), DictEnum.COMPARE_SCAN_CONFIG.getCode(), CompareScanConfig.class))
                .orElse(new CompareScanConfig());
        //构建影像Map key:billCode
        Map<String, List<ImageDTO>> dtoMap = dtoMap(request);

        //构建单据Map
        Map<String, BaseBillEntity> billMap = billMap(dtoMap, true);

        //订单流程 获取其它相关单据信息
        Tuple2<Map<String, BaseBillEntity>, Map<String, List<Ticket>>> bizOrders = compareScanConfig.isBizOrder() ? bizOrders(user.getTenantCode(), dtoMap.keySet()) : new Tuple2<>(new HashMap<>(), new HashMap<>());

        //获取主表单据Map
        Map<String, BaseBillEntity> mainBillMap = compareScanConfig.isBizOrder() ? bizOrders._1() : billMap(dtoMap, false);

        // Copies the org fields and the bill's own bill code from the main bill onto each image of
        // a matched group. Groups with no main bill keep their scanned key; the "-" group of
        // images scanned before any cover is one of these. A bill can be matched through any
        // configured field, so an image's bill code may change here from the scanned value to the
        // bill's code, while its dtoMap key stays the scanned one.
        dtoMap.forEach((key, dtos) -> {
            dtos.forEach(dto -> {
                BaseBillEntity bill = mainBillMap.get(key);

                if (bill == null) {
                    // This return leaves only the lambda for the current image; the loop goes on
                    // with the next image.
                    return;
                }
                dto.setOrgId(bill.getOrgId());
                dto.setOrgCode(bill.getOrgCode());
                dto.setOrgName(bill.getOrgName());
                dto.setBillCode(bill.getBillCode());
                // Bill type codes that already start with compare are kept as they are; any other
                // code is prefixed with compare_ and passed through NameUtils.cameName and
                // firstLowerName to form the image's bill entity code.
                String billTypeCode = StringUtils.startsWith(bill.getBillTypeCode(), "compare") ? bill.getBillTypeCode() : NameUtils.firstLowerName(NameUtils.cameName("compare_" + bill.getBillTypeCode()));
                dto.setBillEntityCode(billTypeCode);
            });
        });

        //拦截器
        List<Tuple2<Integer, String>> billFilter = billFilter(dtoMap, billMap, mainBillMap);

        //发票集合
        Map<String, List<Ticket>> mainTicketList = compareScanConfig.isBizOrder() ? bizOrders._2() : new HashMap<>();

        // Saves only the groups still in dtoMap after filtering. Tickets are looked up by dtoMap
        // key, while bizOrders keys them by business order number.
        List<Long> imageIds = saveImages(dtoMap, mainBillMap, mainTicketList);

        // The summary uses billCount, which counts distinct raw codes from the request. It is
        // taken before regex splitting and grouping, so it can differ from the number of groups.
        String message = message(billFilter, billCount);
        return CommonResponse.ok(message, imageIds);
    }

    /**
     * Groups images by the cover they follow, in scan order. An entity with a bill code is a
     * cover: it becomes a bill-type image that needs no OCR and is marked recognized, and its code
     * becomes the current key. Entities without a code need OCR and are filed under the current
     * key, which starts as "-". For example, X1, a, X2, b, X1, c gives {X1:[X1,a], X2:[X2,b],
     * X1[REPEAT_BILL]:[X1,c]}. Each entity's bill code is then overwritten with its group key.
     */
    private Map<String, List<ImageDTO>> dtoMap(SaveImageRequest request) {
        Map<String, List<ImageDTO>> dtoMap = new LinkedHashMap<>();
        String billCode = "-";
        // A comma-separated list of patterns, read once per request.
        String regexSplit = configSettingsService.select(UserInfoHolder.get().getTenantId(), "bill_code_regex_split");
        for (ImageDTO entity : request.getEntities()) {

            //处理正则拆分单据号 仅支持对单据上传的解析
            if (ValidatorUtil.isNotEmpty(entity.getBillCode())) {
                billCode = entity.getBillCode();
                entity.setImageType(ImageTypeEnum.BILL.getCode());
                entity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
                entity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
                entity.setCalculateStatus(YesOrNoEnum.YES.getCode());
                entity.setSerialNumber(request.getSerialNumber());
                // Patterns are tried in order, and the first one that finds a match replaces the
                // code with capture group 1, so every pattern needs at least one group. Only
                // covers are split, and the matched part rather than the whole scanned text
                // becomes the key.
                if (ValidatorUtil.isNotEmpty(regexSplit)) {
                    for (String reg : regexSplit.split(",")) {
                        Pattern pattern = Pattern.compile(reg);
                        Matcher matcher = pattern.matcher(billCode);
                        if (matcher.find()) {
                            billCode = matcher.group(1);
                            break;
                        }
                    }
                }

                // The suffix is added once, based on the base code, so a third scan of the same
                // code joins the same repeat group instead of getting a new key.
                if (dtoMap.containsKey(billCode)) {
                    billCode = billCode + REPEAT_BILL;
                }
            } else {
                entity.setRequireOcrFlag(RequireOcrFlagEnum.NEED.getCode());
                entity.setRecStatus(RecStatusEnum.NOT_REC.getCode());
            }

            // Images scanned before any cover land under "-", and coverFilter later removes that
            // group.
            if (!dtoMap.containsKey(billCode)) {
                dtoMap.put(billCode, new ArrayList<>());
            }
            dtoMap.get(billCode).add(entity);
            entity.setBillCode(billCode);
        }
        return dtoMap;
    }

    /**
     * 订单流程
     */
    private Tuple2<Map<String, BaseBillEntity>, Map<String, List<Ticket>>> bizOrders(String tenantCode, Set<String> billCodes) {
        // Returns two empty maps when there are no codes or no orders are found, so the caller
        // never gets null.
        if (CollectionUtils.isEmpty(billCodes)) {
            return new Tuple2<>(new HashMap<>(), new HashMap<>());
        }
        List<BizOrderV2VO> result = bizOrderService.batchQuery(tenantCode, new ArrayList<>(billCodes));
        if (CollectionUtils.isEmpty(result)) {
            return new Tuple2<>(new HashMap<>(), new HashMap<>());
        }
        // Bills are keyed by their bill code; when two bills share a code, the first mapped bill
        // wins.
        Map<String, BaseBillEntity> billMap = bizOrderMapper.mapperBill(result)
                .stream()
                .collect(Collectors.toMap(BaseBillEntity::getBillCode, Function.identity(), (o1, o2) -> o1));

        // Tickets are keyed by business order number, and only orders with related invoices get an
        // entry; a duplicate order number keeps the first list.
        Map<String, List<Ticket>> ticketListMap = result
                .stream()
                .filter(bizOrder -> CollectionUtils.isNotEmpty(bizOrder.getRelatedInvoices()))
                .collect(Collectors.toMap(bizOrder -> bizOrder.getBizOrderNo(), bizOrder -> bizOrderMapper.mapperInvoice(bizOrder.getRelatedInvoices()), (o1, o2) -> o1));

        return new Tuple2<>(billMap, ticketListMap);
    }


    /**
     * Maps each scanned code to its bill by querying once per configured match field, each query
     * limited to the tenant and to all dtoMap keys. The key is read back from the bill's JSON
     * under the same field name, so a bill found through a field other than bill code is keyed by
     * that field's value. A later field overwrites an earlier match for the same key. Returns an
     * empty map when there are no non-empty keys.
     */
    private Map<String, BaseBillEntity> billMap(Map<String, List<ImageDTO>> dtoMap, boolean isCompare) {
        //取出bill_code有值的影像
        List<String> billCodes = dtoMap.keySet().stream().filter(billCode -> ValidatorUtil.isNotEmpty(billCode)).collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(billCodes)) {
            return new HashMap<>();
        }

        //获取对应查找字段
        Map<String, BaseBillEntity> billMap = new HashMap<>();
        long tenantId = UserInfoHolder.get().getTenantId();
        List<String> matchFields = configService.selectDict(tenantId, DictEnum.COMPARE_SCAN_MATCH_FIELDS.getCode(), String.class);
        for (String field : matchFields) {
            RequestBuilder builder = new RequestBuilder().field("tenant_id", ConditionOp.eq, tenantId).field(field, ConditionOp.in, billCodes);
            List<BaseBillEntity> bills = isCompare ? baseBillService.selectBillDataByRequestBuilder(builder) : mainBaseBillService.selectBillDataByRequestBuilder(builder);
            bills.forEach(bill -> {
                JSONObject jsonObject = BeanUtils.convertJSON(bill);
                String key = jsonObject.getString(field);
                billMap.put(key, bill);
            });

        }
        return billMap;
    }

    /**
     * Runs the four filters in order. Each one removes rejected groups from dtoMap, and some also
     * from billMap, and returns a count with message text. The order matters: repeat groups and
     * the "-" group are gone before notLockedFilter, which would otherwise look them up as bill
     * codes, and groups already rejected are not checked again by repeatFilter.
     */
    private List<Tuple2<Integer, String>> billFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap, Map<String, BaseBillEntity> mainBillMap) {
        List<Tuple2<Integer, String>> billFilter = new ArrayList<>();
        //处理重复单据;被拆分解析的单据在ImageDTO的billCode带有REPEAT_BILL
        billFilter.add(scanFilter(dtoMap, billMap));
        //处理空的bill
        billFilter.add(coverFilter(dtoMap, billMap));
        //云平台单据不存在不可上传或票易通单据不存在不可上传
        billFilter.add(notLockedFilter(dtoMap, billMap, mainBillMap));
        //已经有影像了 不能重复上传
        billFilter.add(repeatFilter(dtoMap, billMap));
        return billFilter;
    }


    /**
     * 处理重复单据;
     * 同批次重复扫描的单据号在后面增加REPEAT_BILL,如扫描：11,22,33,11;
     * 处理，对于存在的单据号只保留一次，之后：11,22,33,11REPEAT_BILL
     * 遇到REPEAT_BILL的单据号 识别移除操作
     */
    private Tuple2<Integer, String> scanFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
        // Counts repeat groups, not images: two repeat keys holding three images add 2 to the
        // intercepted count, while the message gives each group's image count. Removal walks a
        // copied key list, so dtoMap is not changed while it is being streamed.
        StringBuilder sb = new StringBuilder();
        List<String> billCodes = dtoMap.keySet().stream().filter(code -> ValidatorUtil.isNotEmpty(code))
                .filter(code -> code.contains(REPEAT_BILL)).collect(Collectors.toList());

        billCodes.forEach(code -> {
            String repeatBillCode = code.replace(REPEAT_BILL, "");
            sb.append("业务单号").append(repeatBillCode).append("挂接了").append(dtoMap.remove(code).size())
                    .append("张影像，与同批次扫描的单据重复;\n");
        });

        if (billCodes.size() > 0) {
            return new Tuple2<>(billCodes.size(), sb.toString());
        }

        return new Tuple2<>(0, "");
    }


    /**
     * 无封面的影像不可上传
     */
    private Tuple2<Integer, String> coverFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
        // Drops the "-" group. Its count stays 0, so the summary shows the message but these
        // images do not add to the intercepted bill count. count is always positive here, because
        // each group is created with one image.
        if (!dtoMap.containsKey("-")) {
            return new Tuple2<>(0, "");
        }
        int count = dtoMap.remove("-").size();
        if (count > 0) {
            return new Tuple2<>(0, String.format("共有%s张无封面的影像，不可上传，请检查是否有封面;\n", count));
        }
        return new Tuple2<>(0, "");
    }


    /**
     * 云平台单据不存在，限制上传；
     * 票易通单据不存在，限制上传
     */
    private Tuple2<Integer, String> notLockedFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap, Map<String, BaseBillEntity> mainBillMap) {

        // Checks each remaining code against mainBillMap, reading the scan config again. With
        // billCreate on, only a missing bill rejects the group. Otherwise a group is also rejected
        // when reserved2 is non-blank and not "2", which gives the invoicing message, or when
        // reserved3 is "0", which gives the voided message. Rejected codes leave both dtoMap and
        // billMap.
        if (ValidatorUtil.isEmpty(dtoMap)) {
            return new Tuple2<>(0, "");
        }

        List<String> billCodes = dtoMap.keySet().stream().filter(billCode -> ValidatorUtil.isNotEmpty(billCode)).collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(billCodes)) {
            return new Tuple2<>(0, "");
        }

        CompareScanConfig compareScanConfig = Optional.ofNullable(configService.selectDictObj(UserInfoHolder.get().getTenantId(), DictEnum.COMPARE_SCAN_CONFIG.getCode(), CompareScanConfig.class))
                .orElse(new CompareScanConfig());
        StringBuilder sb = new StringBuilder();

        // The removals happen inside map. The filter after it means count has to run the mapping
        // on every element instead of taking the list size.
        long failSize = billCodes.stream().map(billCode -> {
            BaseBillEntity baseBillEntity = mainBillMap.get(billCode);
            //云业务单据
            if (compareScanConfig.isBillCreate()) {
                if (baseBillEntity == null) {
                    sb.append("扫描单据，").append(billCode).append("未查询到原始单据，请核实经办人是否已提交单据;\n");
                    dtoMap.remove(billCode);
                    billMap.remove(billCode);
                    return true;
                }
                return false;
            }

            //票易通单据
            if (baseBillEntity == null) {
                sb.append("扫描单据，").append(billCode).append("未进入开票流程，票易通无此单据信息;\n");
                dtoMap.remove(billCode);
                billMap.remove(billCode);
                return true;
            }

            if (StringUtils.isNotBlank(baseBillEntity.getReserved2()) && !"2".equals(baseBillEntity.getReserved2())) {
                sb.append("扫描单据，").append(billCode).append("供应商未完成开票，请待供应商开票后再采集;\n");
                dtoMap.remove(billCode);
                billMap.remove(billCode);
                return true;
            }

            if ("0".equals(baseBillEntity.getReserved3())) {
                sb.append("扫描单据，").append(billCode).append("已作废，请不要采集;\n");
                dtoMap.remove(billCode);
                billMap.remove(billCode);
                return true;
            }

            return false;
        }).filter(flag -> flag).count();

        // The count is the number of rejected groups.
        return new Tuple2<>((int) failSize, sb.toString());
    }


    /**
     * 不可重复上传
     */
    private Tuple2<Integer, String> repeatFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {

        // Rejects groups whose compare bill already has an image id above zero, quoting that
        // bill's scan time and scanner. It goes by billMap keys and removes the same key from
        // dtoMap, so the two maps must share keys for a rejection to drop the images.
        if (ValidatorUtil.isEmpty(billMap)) {
            return new Tuple2<>(0, "");
        }

        List<String> billCodes = billMap.entrySet().stream().filter(entry -> entry.getValue().getImageId() != null && entry.getValue().getImageId() > 0)
                .map(entry -> entry.getKey()).collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(billCodes)) {
            return new Tuple2<>(0, "");
        }

        StringBuilder sb = new StringBuilder();

        billCodes.forEach(billCode -> {
            BaseBillEntity billEntity = billMap.get(billCode);
            sb.append("单据号");
            sb.append(billCode).append("在[扫描时间：").append(DateUtil.format(billEntity.getScanCreateTime(), "yyyy-MM-dd HH:mm:ss"))
                    .append("]被[扫描人：").append(billEntity.getScanUserName()).append("]采集过，请勿重复采集;\n");

            billMap.remove(billCode);
            dtoMap.remove(billCode);
        });

        return new Tuple2<>(billCodes.size(), sb.toString());
    }

    /**
     * Builds one ImageEntity per remaining image and, for each group, syncs that group's electric
     * invoices. It then saves all images in one call and hands the cover images to toBill. One
     * batch number, the current time in milliseconds as text, is shared by every image and ticket
     * of the request. Invoice sync runs inside the loop, before any image is saved.
     */
    private List<Long> saveImages(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> mainBillMap, Map<String, List<Ticket>> billTicketMap) {
        IAuthorizedUser user = UserInfoHolder.get();
        String batchNo = Long.toString(System.currentTimeMillis());
        List<ImageEntity> images = new ArrayList<>();

        dtoMap.forEach((key, dtos) -> {
            //影像
            dtos.forEach(dto -> {
                ImageEntity entity = new ImageEntity();
                BeanUtils.copyProperties(dto, entity);
                entity.setBatchNo(batchNo);
                // Every image gets the same fixed defaults: normal status, not unhooked, no
                // exception, not returned, an empty file order and "-" as the local path.
                entity.setFileOrder("");
                entity.setTenantId(user.getTenantId());
                entity.setStatus(ImageStatusEnum.NORMAL.getCode());
                entity.setIsManualUnhook(YesOrNoEnum.NO.getCode());
                entity.setExceptionStatus(ExceptionStatusEnum.NO.getCode());
                entity.setReturnStatus(ImageReturnStatusEnum.NO_BACK.getCode());
                entity.setFileUrlLocal("-");
                entity.setCreateUserCode(user.getUserCode());
                entity.setCreateUserId(user.getId());
                entity.setCreateUserName(user.getUsername());
                entity.setCreateTime(new Date());
                images.add(entity);
            });


            //发票
            if (!billTicketMap.containsKey(key)) {
                return;
            }
            //同步电子发票(排除状态为2的发票)
            List<Ticket> tickets = billTicketMap.get(key).stream()
                    .filter(ticket -> Constants.ELECTRIC_INVOICE_TYPE.contains(ticket.getInvoiceType()))
                    .filter(ticket -> !InvoiceStatus._2.getCode().equals(ticket.getInvoiceStatus()))
                    .map(ticket -> {
                        ticket.setBatchNo(batchNo);
                        return ticket;
            }).collect(Collectors.toList());

            if (CollectionUtils.isEmpty(tickets)) {
                return;
            }

            // lastFileOrder is the group's image count; a cover plus two pages gives "3".
            SyncBizOrderBean bean = SyncBizOrderBean.builder()
                    .tenantId(user.getTenantId())
                    .isCompare(true)
                    .lastFileOrder(Integer.toString(dtos.size()))
                    .userId(user.getId())
                    .userName(user.getUserName())
                    .userCode(user.getUserCode())
                    .build();

            // A group without a main bill still syncs its tickets, against an empty
            // BaseBillEntity.
            toElectricTicket(bean, Optional.ofNullable(mainBillMap.get(key)).orElse(new BaseBillEntity()), tickets);

        });

        // toBill runs after this call and reads each entity's id.
        List<Long> imageIds = imageService.saveImages(images);

        //单据类型的影像 生成单据识别信息
        List<ImageEntity> billImages = images.stream().filter(image -> ImageTypeEnum.BILL.getCode().equals(image.getImageType())).collect(Collectors.toList());
        toBill(billImages, mainBillMap, dtoMap);

        return imageIds;
    }

    /**
     * Sends one message per synced ticket id to the direct exchange route
     * checkTicketExceWarnQueueCompare, each with the tenant code header; an empty id list sends
     * nothing.
     */
    private void toElectricTicket(SyncBizOrderBean bean, BaseBillEntity billEntity, List<Ticket> tickets) {
        List<Long> ticketIds = syncCompareService.syncTicketByBizOrder(bean, billEntity, tickets);
        Map<String, Object> headers = new HashMap<>();
        headers.put("tenantCode", UserInfoHolder.get().getTenantCode());
        ticketIds.forEach(id -> {
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("ticketId", id);
            paramMap.put("ticketCode", EntityMeta.CompareTicketInvoice.code());
            paramMap.put("source", "同步电票");
            rabbitmqUtils.sendByDirectExchange("checkTicketExceWarnQueueCompare", paramMap, headers);
        });
    }

    /**
     * Sums the filter counts and joins their texts in filter order. If either is non-empty, the
     * text opens with the scanned bill total and adds the intercepted part only when the count is
     * positive; it is also sent to the current user as a notification. For example, 5 scanned with
     * one repeat group and one unknown bill gives "本批次共扫描单据5份，其中2份被拦截：" followed by both lines.
     * With nothing to report it returns "成功".
     */
    private String message(List<Tuple2<Integer, String>> billFilter, long billCount) {
        int count = 0;
        StringBuilder sb = new StringBuilder();

        for (Tuple2<Integer, String> filter : billFilter) {
            count += filter._1;
            sb.append(filter._2);
        }

        StringBuilder message = null;
        if (count > 0 || sb.length() > 0) {
            String title = "影像上传提醒";
            message = new StringBuilder("本批次共扫描单据").append(billCount).append("份");
            if (count > 0) {
                message.append("，其中").append(count).append("份").append("被拦截");
            }
            message.append("：\n").append(sb);
            notificationUtils.sendSingleMessage(UserInfoHolder.get().getTenantId(), Arrays.asList(UserInfoHolder.get().getId()), "影像上传提醒", message.toString());
        }

        return message != null ? message.toString() : "成功";
    }


    /**
     * Builds and stores recognition info for each cover image, then publishes a notice.
     * mainBillMap is rekeyed by each bill's own bill code because process rewrote the images' bill
     * codes to that value; when two bills share a code, the first wins.
     */
    protected void toBill(List<ImageEntity> billImages, Map<String, BaseBillEntity> mainBillMap, Map<String, List<ImageDTO>> dtoMap) {
        //没有单据影像，直接返回
        if (ValidatorUtil.isEmpty(billImages)) {
            return;
        }

        Map<String, BaseBillEntity> billCodeBillMap = mainBillMap.values().stream()
                .collect(Collectors.toMap(BaseBillEntity::getBillCode, Function.identity(), (o1, o2) -> o1));

        billImages.forEach(image -> {
            BillRecogBean bean = new BillRecogBean();
            bean.setImageId(image.getId());
            bean.setTenantId(image.getTenantId());
            bean.setBatchNo(image.getBatchNo());
            bean.setIsPublic(image.getIsPublic());
            bean.setScanUserId(image.getCreateUserId());
            bean.setScanUserName(image.getCreateUserName());
            bean.setBillTypeCode(image.getBillEntityCode());

            JSONObject discern = wrapperRecogInfo(image, billCodeBillMap.get(image.getBillCode()));
            //按影像数设置影像数量、接收状态和分单状态
            if (dtoMap.containsKey(image.getBillCode())) {
                // Image count, receive status and calculate status are set only when the image's
                // bill code is still a dtoMap key. One image gives _1 and _1, and more than one
                // gives _2 and _99.
                int imageCount = dtoMap.get(image.getBillCode()).size();
                discern.put(EntityMeta.BaseBill.IMAGE_COUNT.code(), imageCount);
                String receiveStatus = imageCount > 1 ? ReceiveStatus._2.toString() : ReceiveStatus._1.toString();
                discern.put(EntityMeta.BaseBill.RECEIVE_STATUS.code(), receiveStatus);
                String calculateStatus = imageCount > 1 ? CalculateStatus._99.toString() : CalculateStatus._1.toString();
                discern.put(EntityMeta.BaseBill.CALCULATE_STATUS.code(), calculateStatus);
            }

            discern.put("billOTOImage.id", image.getId());
            bean.setRecogInfo(discern);
            logger.info("发送单据，imageId:【{}】,bill_code：【{}】", image.getId(), image.getBillCode());

            // The recognition info is stored first, then the level of the bill code is reset, then
            // the websocket notice is published.
            billImageTicketService.insertOrUpdateBillRecogInfo(bean);
            billImageTicketService.resetLevel(image.getTenantId(), image.getBillCode());

            // The notice goes through the topic exchange route compareWebsocketNoticeQueue with
            // noticeType IMAGE_DISCERN and isBill true, and the image's tenant code as header.
            JSONObject mqMessage = new JSONObject();
            mqMessage.put("noticeType", WebsocketNoticeTypeEnum.IMAGE_DISCERN.getCode());
            mqMessage.put("tenantId", image.getTenantId());
            mqMessage.put("source", "imageSaveBill");
            mqMessage.put("createUserId", image.getCreateUserId());
            mqMessage.put("billCode", image.getBillCode());
            mqMessage.put("isBill", true);

            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode", image.getTenantCode());
            rabbitmqUtils.sendByTopicExchange("compareWebsocketNoticeQueue", mqMessage, headers);
        });
    }

    /**
     * Starts from all fields of the matched bill minus its id and adds the bill's data status
     * under the main bill data status key. It then sets bill code, creator code, system source and
     * serial number from the image; these are written last, so they win over bill fields of the
     * same name. Without a bill, only these four image fields are present.
     */
    protected JSONObject wrapperRecogInfo(ImageEntity image, BaseBillEntity baseBillEntity) {
        JSONObject discern = new JSONObject();
        if (baseBillEntity != null) {
            discern.putAll(BeanUtils.convertJSON(baseBillEntity));
            discern.remove(EntityMeta.BaseBill.ID.code());
            discern.put(EntityMeta.BaseBill.MAIN_BILL_DATA_STATUS.code(), baseBillEntity.getBillDataStatus());
        }
        discern.put("bill_code", image.getBillCode());
        discern.put("create_user_code", image.getCreateUserCode());
        discern.put("system_source", image.getImageSource());
        discern.put("serial_number", image.getSerialNumber());
        return discern;
    }

}
