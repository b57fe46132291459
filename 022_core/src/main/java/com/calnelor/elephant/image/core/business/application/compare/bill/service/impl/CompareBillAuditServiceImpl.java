/*
 * Runs the audit comparison between a bill's main data and its audit copy, which share one bill
 * code, and records the outcome. Each side's images and tickets are loaded into a shared
 * CompareBillContext and grouped into invoice, non-invoice and attachment lists in image order.
 * The two sides are then paired so that a matched ticket or a missing placeholder sits at the same
 * index on both sides. The ticket maps are changed in place with flags such as missingFlag,
 * ticketAuditFlag, compareExceptionFlag and differentFields, and these flags are counted into an
 * exception total that decides pass or fail. processBillCompare feeds that result into updates of
 * both bills, a notice, a queue message and the audit tickets' compare status.
 */
package com.calnelor.elephant.image.core.business.application.compare.bill.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.NameUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.compare.domain.CompareConfig;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketCompareConfig;
import com.calnelor.elephant.image.core.business.application.compare.bill.domain.CompareBillAuditDetailVO;
import com.calnelor.elephant.image.core.business.application.compare.bill.domain.CompareBillContext;
import com.calnelor.elephant.image.core.business.application.compare.bill.domain.CompareBillDataResult;
import com.calnelor.elephant.image.core.business.application.compare.bill.service.CompareBillAuditService;
import com.calnelor.elephant.image.core.business.application.config.common.domain.CompareScanConfig;
import com.calnelor.elephant.image.core.business.application.config.common.enums.NoticeTypeEnum;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.util.MultiOQSUtil;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.bill.BillNoticeContext;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.general.utils.StringUtil;
import com.calnelor.imagesaas.dict.AuditStatus;
import com.calnelor.imagesaas.dict.BackFlag;
import com.calnelor.imagesaas.dict.InvoiceStatus;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service bean whose dependencies are all field-injected; the class holds no state of its
 * own between calls, so each request rebuilds its comparison context from the services.
 */
@Service
public class CompareBillAuditServiceImpl implements CompareBillAuditService {

    private static final Logger log = LoggerFactory.getLogger(CompareBillAuditServiceImpl.class);

    @Autowired
    private ImageService imageService;

    @Autowired
    private TicketService ticketService;

    @Autowired
    private CompareImageService compareImageService;

    @Autowired
    private CompareTicketService compareTicketService;

    @Autowired
    private ConfigDictionaryService configDictionaryService;

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private CompareBaseBillService compareBaseBillService;

    /**
     * Used only to publish the syncBillTicket message after an automatic audit decision.
     */
    @Autowired
    private MQUtils rabbitmqUtils;

    /**
     * Supplies the tenant code placed in the queue message headers.
     */
    @Autowired
    private MultiOQSUtil multiOQSUtil;

    /**
     * Picks a notifier by NoticeTypeEnum; this class only ever asks for the COMPARE one.
     */
    @Autowired
    private BillNoticeContext billNoticeContext;

    @Autowired
    private ConfigService configService;

    /**
     * 稽核比对校验
     * @param tenantId
     * @param billCode
     * @return
     */
    private BaseBillEntity check(Long tenantId,String billCode){
        //主数据校验
        BaseBillEntity mainBill = baseBillService.selectBaseBillByCode(tenantId, billCode);
        // Both copies must exist. The main bill is only checked for presence, while the audit copy
        // is returned because callers read its audit fields.
        if(mainBill == null){
            throw new ElephantException("稽核比对失败：主数据单据不存在");
        }
        BaseBillEntity compareBill = compareBaseBillService.selectBaseBillByCode(tenantId, billCode);
        if(compareBill == null){
            throw new ElephantException("稽核比对失败：稽核数据单据不存在");
        }
        return compareBill;
    }

    /**
     * 稽核详情
     * @param tenantId
     * @param billCode
     * @return
     */
    @Override
    public CompareBillAuditDetailVO getCompareBillAuditDetail(Long tenantId, String billCode){
        // Fails with ElephantException before any ticket data is loaded; the returned audit copy
        // supplies the auditStatus shown in the result.
        BaseBillEntity compareBillEntity = check(tenantId, billCode);
        //公共数据准备
        CompareBillContext context = this.prepareCompareData(tenantId, billCode);
        //主数据 发票焦点图 非发票焦点图 附件数据构造
        Map<String, List<Map<String, Object>>> mainBillTicketMap = context.getMainBillTicketMap();
        // Each list keeps only tickets whose image is in the bill's image list, ordered as those
        // images are.
        List<Map<String,Object>> mainBillSortedTicketInvoiceList = this.bulidSortedTicket(context.getMainBillImageList(), mainBillTicketMap.get(EntityMeta.TicketInvoice.code()));
        // Non-invoice tickets are grouped under the literal key noneTicketInvoice on both sides,
        // whereas the invoice and attachment groups use different EntityMeta codes for main and
        // audit data.
        List<Map<String,Object>> mainBillSortedNoneTicketInvoiceList = this.bulidSortedTicket(context.getMainBillImageList(), mainBillTicketMap.get("noneTicketInvoice"));
        List<Map<String,Object>> mainBillSortedTicketAttachmentList = this.bulidSortedTicket(context.getMainBillImageList(), mainBillTicketMap.get(EntityMeta.TicketAttachment.code()));
        //比对数据 发票焦点图 非发票焦点图 附件数据构造
        Map<String, List<Map<String, Object>>> compareBillTicketMap = context.getCompareBillTicketMap();
        // The audit side is keyed by the Compare* EntityMeta codes and ordered by the audit copy's
        // own images.
        List<Map<String,Object>> compareBillSortedTicketInvoiceList = this.bulidSortedTicket(context.getCompareBillImageList(), compareBillTicketMap.get(EntityMeta.CompareTicketInvoice.code()));
        List<Map<String,Object>> compareBillSortedNoneTicketInvoiceList =this.bulidSortedTicket(context.getCompareBillImageList(), compareBillTicketMap.get("noneTicketInvoice"));
        List<Map<String,Object>> compareBillSortedTicketAttachmentList =this.bulidSortedTicket(context.getCompareBillImageList(), compareBillTicketMap.get(EntityMeta.CompareTicketAttachment.code()));
        //比对数据
        this.compareTicketData(mainBillSortedTicketInvoiceList, compareBillSortedTicketInvoiceList, context);
        // Order matters here: each call changes both lists in place, inserting placeholders and
        // moving matched audit tickets so that indexes line up. The result objects built below
        // hold these same lists.
        this.compareTicketData(mainBillSortedNoneTicketInvoiceList, compareBillSortedNoneTicketInvoiceList, context);
        // Attachments are not matched by content; the two lists are only padded to equal length so
        // that they pair by position.
        this.compareTicketAttachment(mainBillSortedTicketAttachmentList, compareBillSortedTicketAttachmentList, context);
        //构造详情返回结果
        CompareBillAuditDetailVO compareBillAuditDetailVO = new CompareBillAuditDetailVO();
        compareBillAuditDetailVO.setBillCode(billCode);
        //稽核状态赋值 0未稽核 1稽核通过 2稽核不通过
        compareBillAuditDetailVO.setAuditStatus(compareBillEntity.getAuditStatus());
        //主数据
        CompareBillDataResult mainBill = this.buildCompareBillDataResult(context.getMainBillTicketCount(), mainBillSortedTicketInvoiceList, mainBillSortedNoneTicketInvoiceList, mainBillSortedTicketAttachmentList);
        //比对数据
        CompareBillDataResult compareBill = this.buildCompareBillDataResult(context.getCompareBillTicketCount(), compareBillSortedTicketInvoiceList, compareBillSortedNoneTicketInvoiceList, compareBillSortedTicketAttachmentList);
        // The ticketCount objects carry the raw group sizes counted before pairing.
        // handleCompareResult later adds per-group missing and different counts.
        compareBillAuditDetailVO.setMainBill(mainBill);
        compareBillAuditDetailVO.setCompareBill(compareBill);
        //处理稽核详情返回结果
        this.handleCompareResult(compareBillAuditDetailVO, context);
        // compareStatus and exceptionCount are set only by handleCompareResult, so the object is
        // complete only after that call.
        return compareBillAuditDetailVO;
    }

    /**
     * 稽核详情返回单据图片 发票 附件信息构造
     * @param ticketCount
     * @param ticketInvoiceList
     * @param noneTicketInvoiceList
     * @param attachmentList
     * @return
     */
    private CompareBillDataResult buildCompareBillDataResult(JSONObject ticketCount
            , List<Map<String,Object>> ticketInvoiceList
            , List<Map<String,Object>> noneTicketInvoiceList
            , List<Map<String,Object>> attachmentList){
        // Assembles one side's group sizes and its three ticket lists into a result object.
        return CompareBillDataResult.builder()
                .ticketCount(ticketCount)
                .ticketInvoiceList(ticketInvoiceList)
                .noneTicketInvoiceList(noneTicketInvoiceList)
                .attachmentList(attachmentList).build();
    }

    /**
     * 返回稽核比对需要的公共参数封装
     * @param tenantId
     * @param billCode
     * @return
     */
    private CompareBillContext prepareCompareData(Long tenantId, String billCode) {
        // Gathers everything both sides share before pairing begins.
        CompareBillContext context = new CompareBillContext();
        //发票类型对应包含关键字段数据准备
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId,"ticket_repeat_field");
        // Dictionary ticket_repeat_field maps a ticket code to a comma-separated list of key field
        // names used for matching. When two items share a code, the first one wins. A ticket code
        // with no item is left out of the pairing entirely.
        Map<String, ConfigDictionaryItem> ticketRepeatDictionaryMap = dictionaryItemList.stream()
                .collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        //发票类型对应规则配置数据准备
        Map<String, TicketCompareConfig> ticketCompareConfigMap = compareTicketService.queryTicketCompareConfig(tenantId);
        //主数据准备
        List<ImageEntity> mainBillImageList = imageService.selectImageByBillCode(tenantId, billCode);
        // For the main data, the images give the display order and file URLs, and the ticket map
        // groups ticket rows under the invoice, non-invoice and attachment keys.
        Map<String, List<Map<String, Object>>> mainBillTicketMap = ticketService.queryTicketMap(tenantId, billCode);
        //统计各类型发票数据的个数（发票焦点图、非发票焦点图、附件）
        JSONObject mainBillTicketCount = this.buildTicketCountData(mainBillTicketMap);
        //比对数据准备
        List<ImageEntity> compareBillImageList = compareImageService.selectImageByBillCode(tenantId, billCode);
        // Audit data is read through the compare services with the same tenant and bill code.
        Map<String, List<Map<String, Object>>> compareBillTicketMap = compareTicketService.queryTicketMap(tenantId, billCode);
        //统计各类型发票数据的个数
        JSONObject compareBillTicketCount = this.buildTicketCountData(compareBillTicketMap);
        //稽核比对配置
        CompareConfig compareConfig = Optional.ofNullable(configService.selectDictObj(tenantId, DictEnum.COMPARE_CONFIG.getCode(), CompareConfig.class)).orElse(new CompareConfig());
        //封装返回结果
        context.setTicketRepeatDictionaryMap(ticketRepeatDictionaryMap);
        context.setTicketCompareConfigMap(ticketCompareConfigMap);
        context.setMainBillImageList(mainBillImageList);
        context.setMainBillTicketMap(mainBillTicketMap);
        context.setMainBillTicketCount(mainBillTicketCount);
        context.setCompareBillImageList(compareBillImageList);
        context.setCompareBillTicketMap(compareBillTicketMap);
        context.setCompareBillTicketCount(compareBillTicketCount);
        // compareConfig is never null here because of the Optional fallback above; a missing
        // COMPARE_CONFIG entry yields a fresh CompareConfig with its default flags.
        context.setCompareConfig(compareConfig);
        return context;
    }

    /**
     * 执行单据比对
     * @param tenantId
     * @param userId
     * @param userName
     * @param billCode
     * @return
     */
    @Override
    public Integer processBillCompare(Long tenantId, Long userId, String userName,String billCode) {
        // Builds the full comparison first. This throws when either bill is missing, before
        // anything is written.
        CompareBillAuditDetailVO compareBillAuditDetailVO = this.getCompareBillAuditDetail(tenantId, billCode);
        //比对结果 0:比对不通过，1：比对通过
        Integer compareStatus = compareBillAuditDetailVO.getCompareStatus();
        // The audit copy is reloaded to get its id, back flag and bill type for the update.
        BaseBillEntity baseBillEntity = compareBaseBillService.selectBaseBillByCode(tenantId, billCode);
        JSONObject jsonObject = new JSONObject();
        // compare_status is always written, even when no automatic audit decision applies.
        jsonObject.put("compare_status",compareStatus);
        //稽核比对配置
        CompareConfig compareConfig = Optional.ofNullable(configService.selectDictObj(tenantId, DictEnum.COMPARE_CONFIG.getCode(), CompareConfig.class)).orElse(new CompareConfig());
        //全部稽核通过 匹配配置 稽核通过 稽核通过 不全部稽核通过 匹配配置 稽核不通过 稽核不通过
        boolean autoComparePass = compareConfig.isAutoComparePass()&&compareStatus.intValue()==1;
        // An automatic decision happens only when the config flag for that outcome is on. For
        // example, autoComparePass=true, autoCompareFail=false and compareStatus 0 set neither
        // flag, so only compare_status is updated and the bill is left for manual audit.
        boolean autoCompareFail = compareConfig.isAutoCompareFail()&&compareStatus.intValue()==0;
        // auditStatus and auditRemark fall to the failure values whenever autoComparePass is
        // false. They are only used inside branches that require one of the two flags.
        String auditStatus = autoComparePass ?AuditStatus._1.getCode() : AuditStatus._2.getCode();
        String auditRemark = autoComparePass ? "自动稽核通过" : "自动稽核不通过";
        if(autoComparePass||autoCompareFail){
            jsonObject.put("audit_status",auditStatus);//单据稽核状态,0:未稽核,1:稽核通过,2:稽核不通过
            jsonObject.put("audit_remark",auditRemark);//单据稽核理由
            jsonObject.put(EntityMeta.BaseBill.AUDIT_TIME.code(),System.currentTimeMillis());
            jsonObject.put(EntityMeta.BaseBill.AUDIT_USER_ID.code(),userId);
            jsonObject.put(EntityMeta.BaseBill.AUDIT_USER_NAME.code(),userName);
            // A bill carrying back flag _1 is moved to _2 once it is audited automatically.
            if(BackFlag._1.getCode().equals(baseBillEntity.getBackFlag())){
                jsonObject.put(EntityMeta.BaseBill.BACK_FLAG.code(),BackFlag._2.getCode());
            }
            log.info("自动稽核 单据:{} 比对异常数:{} 稽核结果:{}",compareBillAuditDetailVO.getBillCode(),compareBillAuditDetailVO.getExceptionCount(),compareStatus);
        }
        // rows gates all follow-up work: if the audit copy's update changes no row, the main bill,
        // the notice and the queue message are all left untouched.
        int rows =compareBaseBillService.updateByBillIdSelective(baseBillEntity.getId(),jsonObject);
        if(rows>0){
            if(autoComparePass||autoCompareFail){
                // The main bill is reloaded rather than reused from check and gets the same audit
                // fields. Its audit time comes from a separate currentTimeMillis call, so it can
                // differ slightly from the copy's.
                BaseBillEntity mainBaseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
                if(mainBaseBillEntity!=null){
                    //自动稽核后同步更新主数据稽核状态
                    JSONObject modifyObject = new JSONObject();
                    modifyObject.put("audit_status",auditStatus);//单据稽核状态,0:未稽核,1:稽核通过,2:稽核不通过
                    modifyObject.put("audit_remark",auditRemark);//单据稽核理由
                    modifyObject.put(EntityMeta.BaseBill.AUDIT_TIME.code(),System.currentTimeMillis());
                    modifyObject.put(EntityMeta.BaseBill.AUDIT_USER_ID.code(),userId);
                    modifyObject.put(EntityMeta.BaseBill.AUDIT_USER_NAME.code(),userName);
                    baseBillService.updateByBillIdSelective(mainBaseBillEntity.getId(),modifyObject);
                }
                // Sends the COMPARE notice for just this bill code.
                billNoticeContext.choose(NoticeTypeEnum.COMPARE).batchSend(tenantId, Collections.singletonList(billCode),null);

                CompareScanConfig compareScanConfig = Optional.ofNullable(configService.selectDictObj(tenantId, DictEnum.COMPARE_SCAN_CONFIG.getCode(), CompareScanConfig.class)).orElse(new CompareScanConfig());
                // The bill type comes from the audit copy when CompareScanConfig.bizOrder is set,
                // and otherwise from the main bill reloaded above.
                String billTypeCode = compareScanConfig.isBizOrder() ? baseBillEntity.getBillTypeCode() : mainBaseBillEntity.getBillTypeCode();

                Map<String,Object> pushMap = Maps.newHashMap();
                pushMap.put("source","单据提交");
                pushMap.put("tenantId",tenantId);
                pushMap.put("billCode",billCode);
                pushMap.put("billTypeCode",billTypeCode);
                Map<String,Object> headers = new HashMap<>();
                headers.put("tenantCode",multiOQSUtil.getTenantCodeByTenantId(tenantId));
                // Publishes the tenant, bill code and bill type to syncBillTicket through a direct
                // exchange, with the tenant code as a message header.
                rabbitmqUtils.sendByDirectExchange("syncBillTicket",pushMap,headers);
            }
        }
        // Runs whatever rows and the audit outcome are, marking each audit ticket of the bill as
        // compared.
        this.afterBillCompare(tenantId,billCode);
        // Returns the number of audit-copy rows updated, not the compare status.
        return rows;
    }

    /**
     * 将稽核数据单据的稽核结果同步到主单，返回同步的字段
     */
    @Override
    public JSONObject syncSendCompareBillAuditResultInfo(Long tenantId, String billCode) {
        // check ensures the main bill exists before it is read again here. The five audit fields
        // are put into the map exactly as read from the audit copy, nulls included.
        BaseBillEntity compareBill = this.check(tenantId, billCode);
        BaseBillEntity mainBill = baseBillService.selectBaseBillByCode(tenantId, billCode);
        JSONObject modifyObject = new JSONObject();
        modifyObject.put("audit_status", compareBill.getAuditStatus());
        modifyObject.put("audit_remark", compareBill.getAuditRemark());
        // Audit time is sent as epoch milliseconds, the same form processBillCompare writes; a
        // null time stays null.
        modifyObject.put(EntityMeta.BaseBill.AUDIT_TIME.code(), compareBill.getAuditTime() == null ? null : compareBill.getAuditTime().getTime());
        modifyObject.put(EntityMeta.BaseBill.AUDIT_USER_ID.code(), compareBill.getAuditUserId());
        modifyObject.put(EntityMeta.BaseBill.AUDIT_USER_NAME.code(), compareBill.getAuditUserName());
        baseBillService.updateByBillIdSelective(mainBill.getId(), modifyObject);
        return modifyObject;
    }

    /**
     * Marks each audit-side ticket of the bill with compareStatus YES, one update per ticket,
     * using a fresh entity that carries only the id and that status.
     */
    private void afterBillCompare(Long tenantId,String billCode){
        List<TicketEntity> compareTicketList = compareTicketService.selectBaseTicketByBillCodes(tenantId, Arrays.asList(billCode));
        compareTicketList.forEach(item->{
            TicketEntity modifyTicketEntity = new TicketEntity();
            modifyTicketEntity.setId(item.getId());
            //设置发票比对状态 0:未比对 1：已比对
            modifyTicketEntity.setCompareStatus(YesOrNoEnum.YES.getCode());
            compareTicketService.updateBaseTicket(modifyTicketEntity);
        });
    }

    /**
     * 统计各类型发票数据的个数
     * 发票焦点图 非发票焦点图 附件的个数
     * @param billTicketMap
     * @return
     */
    private JSONObject buildTicketCountData(Map<String, List<Map<String, Object>>> billTicketMap){
        // Serves both sides because it accepts both the main and the Compare* keys; a group absent
        // from the map counts as 0 and other keys are ignored. Example: an invoice list of 3 and a
        // noneTicketInvoice list of 1 give ticketInvoiceCount 3, noneTicketInvoiceCount 1 and
        // attachmentCount 0.
        JSONObject jsonObject = new JSONObject();
        Integer ticketInvoiceCount = Constants.NUMBER_ZERO;
        Integer noneTicketInvoiceCount = Constants.NUMBER_ZERO;
        Integer attachmentCount = Constants.NUMBER_ZERO;
        for(Map.Entry<String,List<Map<String,Object>>> entry: billTicketMap.entrySet()){
            if(EntityMeta.TicketInvoice.code().equals(entry.getKey())||EntityMeta.CompareTicketInvoice.code().equals(entry.getKey())){
                ticketInvoiceCount= entry.getValue().size();
            }else if(EntityMeta.TicketAttachment.code().equals(entry.getKey())||EntityMeta.CompareTicketAttachment.code().equals(entry.getKey())){
                attachmentCount = entry.getValue().size();
            }else if("noneTicketInvoice".equals(entry.getKey())){
                noneTicketInvoiceCount = entry.getValue().size();
            }
        }
        jsonObject.put("ticketInvoiceCount",ticketInvoiceCount);
        jsonObject.put("noneTicketInvoiceCount",noneTicketInvoiceCount);
        jsonObject.put("attachmentCount",attachmentCount);
        return jsonObject;
    }

    /**
     * 构造有序发票数据集合
     * @param billImageList
     * @param billTicketList
     * @return
     */
    private List<Map<String,Object>> bulidSortedTicket(List<ImageEntity> billImageList,List<Map<String,Object>> billTicketList){
        // Returns a new list but reuses the ticket maps themselves, so the flags written here
        // travel with them into every later step.
        List<Map<String, Object>> billSortedTicketList = new ArrayList<>();
        if(ValidatorUtil.isEmpty(billTicketList)) {
            return billSortedTicketList;
        }
        // Keyed by the ticket's image id, which is parsed from its string form. When two tickets
        // share an image, the later one replaces the earlier, and only the later one survives.
        Map<Long,Map<String,Object>> imageIdAndTicketMap = new HashMap<>();
        for(Map<String,Object> ticketMap: billTicketList){
            Long imageId = StringHelp.safeStringToLong((String)ticketMap.get(EntityMeta.Ticket.IMAGE_ID.code()));
            imageIdAndTicketMap.put(imageId, ticketMap);
        }
        // Iterating the images rather than the tickets sets the output order to the image order; a
        // ticket whose image is not in the list is dropped.
        for(ImageEntity imageEntity : billImageList){
            Map<String, Object> ticketMap = imageIdAndTicketMap.get(imageEntity.getId());
            if(ticketMap == null){
                continue;
            }
            // Each kept ticket starts as not exceptional and gains its image's file URL; the
            // initial-value field is removed from the map.
            ticketMap.put("fileUrl", imageEntity.getFileUrlHandle());
            ticketMap.put("compareExceptionFlag", YesOrNoEnum.NO.getCode());
            ticketMap.remove(EntityMeta.Ticket.TICKET_INITIAL_VALUE.code());
            billSortedTicketList.add(ticketMap);
        }
        return billSortedTicketList;
    }

    /**
     * 发票信息比对
     * @param srcTicketList
     * @param targetTicketList
     * @param compareBillContext
     */
    private void compareTicketData(List<Map<String,Object>> srcTicketList, List<Map<String,Object>> targetTicketList,CompareBillContext compareBillContext){
        // Pairs main-data tickets (src) with audit tickets (target) in two passes that change both
        // lists. The first pass walks src by index and makes target[i] either its match or a
        // missing placeholder. The second pass walks target and appends a placeholder to src for
        // each audit ticket that has no main-data match. Only tickets whose ticket code has a
        // ticket_repeat_field item take part; the rest stay where they are.
        CompareConfig compareConfig = compareBillContext.getCompareConfig();
        // Holds the invoice keys (code_no) of special-invoice tickets already matched. With
        // ignoreSheet on, a later ticket with the same key is treated as another sheet of the same
        // invoice and is excluded from audit.
        Set<String> srcInvoices = new HashSet<>();
        for(int i=0; i<srcTicketList.size(); i++){
            Map<String,Object> srcTicketMap = srcTicketList.get(i);
            String ticketCode = StringHelp.safeToString(srcTicketMap.get(EntityMeta.Ticket.TICKET_CODE.code()));
            //发票类型对应包含关键字段进行下一步查找
            ConfigDictionaryItem configDictionaryItem = compareBillContext.getTicketRepeatDictionaryMap().get(ticketCode);
            if (configDictionaryItem != null) {
                String invoiceType = StringHelp.safeToString(srcTicketMap.get(EntityMeta.Ticket.INVOICE_TYPE.code()));
                //发票类型对应规则配置 不存在 ticketAuditFlag 0-不稽核判断
                Map<String, TicketCompareConfig> ticketCompareConfigMap = compareBillContext.getTicketCompareConfigMap();
                TicketCompareConfig ticketCompareConfig = ticketCompareConfigMap.get(invoiceType);
                // ticketAuditFlag NO keeps a ticket out of the missing and different counts. It is
                // set here because the ticket's invoice type has no compare rule.
                if(ticketCompareConfig==null){
                    srcTicketMap.put("ticketAuditFlag",YesOrNoEnum.NO.getCode());
                }
                //作废发票可配置参与稽核
                String invoiceStatus = StringHelp.safeToString(srcTicketMap.get(EntityMeta.Ticket.INVOICE_STATUS.code()));
                // Void tickets (status _2) are excluded unless includeVoid is on.
                if(!compareConfig.isIncludeVoid()&&InvoiceStatus._2.getCode().equals(invoiceStatus)){
                    srcTicketMap.put("ticketAuditFlag",YesOrNoEnum.NO.getCode());
                }
                //红票（状态3、5或含税金额为负）可配置参与稽核
                BigDecimal amountWithTax = StringHelp.safeStringToBigDecimal(StringHelp.safeToString(srcTicketMap.get(EntityMeta.Ticket.AMOUNT_WITH_TAX.code())));
                // Red tickets are those with status _3 or _5, plus any ticket whose amount with
                // tax is below zero. For example, an amount of -100.00 counts as red whatever its
                // status, and is excluded when includeRed is off.
                if(!compareConfig.isIncludeRed()&&(Arrays.asList(InvoiceStatus._3.getCode(),InvoiceStatus._5.getCode()).contains(invoiceStatus)||BigDecimal.ZERO.compareTo(amountWithTax)>0)){
                    srcTicketMap.put("ticketAuditFlag",YesOrNoEnum.NO.getCode());
                }
                String invoiceCode = MapUtils.getString(srcTicketMap,EntityMeta.Ticket.INVOICE_CODE.code());
                String invoiceNo = MapUtils.getString(srcTicketMap,EntityMeta.Ticket.INVOICE_NO.code());
                // StringUtils.join treats null parts as empty, so code C1 with no number gives key
                // C1_. The key is checked before this ticket's own key is recorded, so the first
                // sheet of an invoice is still audited.
                String invoiceKey = StringUtils.join(invoiceCode,"_",invoiceNo);
                //配置发票专票多个sheet页对应一份
                if(compareConfig.isIgnoreSheet()&&StringUtils.containsIgnoreCase(ticketCode,EntityMeta.TicketInvoice.code())&&srcInvoices.contains(invoiceKey)){
                    srcTicketMap.put("ticketAuditFlag",YesOrNoEnum.NO.getCode());
                }
                //发票类型对应包含关键字段
                List<String> configRepeatFields = Arrays.stream(configDictionaryItem.getItemValue().split(",")).collect(Collectors.toList());
                // Searches target only from index i onward, because the indexes below i already
                // hold this pass's matches or placeholders.
                Map<String, Object> matchTicket = this.selectMatchTicket(srcTicketMap, targetTicketList, i, ticketCode,configRepeatFields);
                if(matchTicket!=null){
                    //删除匹配到的数据(比对数据和未匹配到的比对数据均插入同一位置)
                    targetTicketList.remove(matchTicket);
                    //发票关键字段比对
                    List<String> diffentFields = compareTicketService.compareTicketField(srcTicketMap, matchTicket, compareBillContext.getTicketCompareConfigMap());
                    //不同字段插入key:differentFields value:List<String>不同字段集合
                    matchTicket.put("differentFields",diffentFields);
                    // The match was found at or after i, so after it is removed, index i is still
                    // valid; reinserting it there makes target[i] pair with src[i].
                    // differentFields lists the key fields that compareTicketField reports as
                    // unequal, and this pass writes it onto audit tickets only.
                    targetTicketList.add(i,matchTicket);
                    //专票存入集合
                    if(StringUtils.containsIgnoreCase(ticketCode,EntityMeta.TicketInvoice.code())){
                        // Only matched special-invoice tickets record their key; unmatched ones do
                        // not.
                        srcInvoices.add(invoiceKey);
                    }
                }
                //缺失发票数据填充
                if(matchTicket==null){
                    // A placeholder counts as an exception by default. The same exclusion rules as
                    // above clear both its audit and exception flags, so a ticket that would not
                    // be audited is not counted as missing.
                    Map<String,Object> missingTicket = this.bulidMissingTicket();
                    if(ticketCompareConfig==null){
                        missingTicket.put("ticketAuditFlag",YesOrNoEnum.NO.getCode());
                        missingTicket.put("compareExceptionFlag",YesOrNoEnum.NO.getCode());
                    }
                    if(!compareConfig.isIncludeVoid()&&InvoiceStatus._2.getCode().equals(invoiceStatus)){
                        missingTicket.put("ticketAuditFlag",YesOrNoEnum.NO.getCode());
                        missingTicket.put("compareExceptionFlag",YesOrNoEnum.NO.getCode());
                    }
                    if(!compareConfig.isIncludeRed()&&(Arrays.asList(InvoiceStatus._3.getCode(),InvoiceStatus._5.getCode()).contains(invoiceStatus)||BigDecimal.ZERO.compareTo(amountWithTax)>0)){
                        missingTicket.put("ticketAuditFlag",YesOrNoEnum.NO.getCode());
                        missingTicket.put("compareExceptionFlag",YesOrNoEnum.NO.getCode());
                    }
                    //配置发票专票多个sheet页对应一份
                    if(compareConfig.isIgnoreSheet()&&StringUtils.containsIgnoreCase(ticketCode,EntityMeta.TicketInvoice.code())&&srcInvoices.contains(invoiceKey)){
                        missingTicket.put("ticketAuditFlag",YesOrNoEnum.NO.getCode());
                        missingTicket.put("compareExceptionFlag",YesOrNoEnum.NO.getCode());
                    }
                    // Inserting at i, or at the end when the list is shorter, keeps the alignment
                    // for the next source index.
                    targetTicketList.add(Math.min(i, targetTicketList.size()), missingTicket);
                }
            }
        }
        // Second pass, from the audit side. Matches are only searched for here, not moved. The
        // exclusion rules are applied to the audit tickets themselves, which the first pass never
        // flagged.
        Set<String> targetInvoices = new HashSet<>();
        for(int i=0; i<targetTicketList.size(); i++){
            Map<String,Object> targetTicketMap = targetTicketList.get(i);
            // Placeholders inserted by the first pass carry missingFlag and no ticket fields, so
            // they are skipped.
            if("1".equals(StringHelp.safeToString(targetTicketMap.get("missingFlag")))){
                continue;
            }
            String ticketCode = StringHelp.safeToString(targetTicketMap.get(EntityMeta.Ticket.TICKET_CODE.code()));
            ConfigDictionaryItem configDictionaryItem = compareBillContext.getTicketRepeatDictionaryMap().get(ticketCode);
            if (configDictionaryItem != null) {
                String invoiceType = StringHelp.safeToString(targetTicketMap.get(EntityMeta.Ticket.INVOICE_TYPE.code()));
                Map<String, TicketCompareConfig> ticketCompareConfigMap = compareBillContext.getTicketCompareConfigMap();
                TicketCompareConfig ticketCompareConfig = ticketCompareConfigMap.get(invoiceType);
                //发票类型对应规则配置 不存在 ticketAuditFlag 0-不稽核判断
                if (ticketCompareConfig == null) {
                    targetTicketMap.put("ticketAuditFlag", YesOrNoEnum.NO.getCode());
                }
                //作废发票可配置参与稽核
                String invoiceStatus = StringHelp.safeToString(targetTicketMap.get(EntityMeta.Ticket.INVOICE_STATUS.code()));
                if (!compareConfig.isIncludeVoid() && InvoiceStatus._2.getCode().equals(invoiceStatus)) {
                    targetTicketMap.put("ticketAuditFlag", YesOrNoEnum.NO.getCode());
                }
                //红票（状态3、5或含税金额为负）可配置参与稽核
                BigDecimal amountWithTax = StringHelp.safeStringToBigDecimal(StringHelp.safeToString(targetTicketMap.get(EntityMeta.Ticket.AMOUNT_WITH_TAX.code())));
                if (!compareConfig.isIncludeRed() && (Arrays.asList(InvoiceStatus._3.getCode(), InvoiceStatus._5.getCode()).contains(invoiceStatus) || BigDecimal.ZERO.compareTo(amountWithTax) > 0)) {
                    targetTicketMap.put("ticketAuditFlag", YesOrNoEnum.NO.getCode());
                }
                String invoiceCode = MapUtils.getString(targetTicketMap, EntityMeta.Ticket.INVOICE_CODE.code());
                String invoiceNo = MapUtils.getString(targetTicketMap, EntityMeta.Ticket.INVOICE_NO.code());
                String invoiceKey = StringUtils.join(invoiceCode, "_", invoiceNo);
                //配置发票专票多个sheet页对应一份
                if (compareConfig.isIgnoreSheet() && StringUtils.containsIgnoreCase(ticketCode, EntityMeta.TicketInvoice.code()) && targetInvoices.contains(invoiceKey)) {
                    targetTicketMap.put("ticketAuditFlag", YesOrNoEnum.NO.getCode());
                }
                //发票类型对应包含关键字段
                List<String> configRepeatFields = Arrays.stream(configDictionaryItem.getItemValue().split(",")).collect(Collectors.toList());
                // The search in src starts at i because, after the first pass, each matched pair
                // shares the same index.
                Map<String, Object> matchTicket = this.selectMatchTicket(targetTicketMap, srcTicketList, i, ticketCode, configRepeatFields);
                if (matchTicket != null && StringUtils.containsIgnoreCase(ticketCode, EntityMeta.TicketInvoice.code())) {
                    targetInvoices.add(invoiceKey);
                }
                //缺失发票数据填充
                if (matchTicket == null) {
                    Map<String, Object> missingTicket = this.bulidMissingTicket();
                    if (ticketCompareConfig == null) {
                        missingTicket.put("ticketAuditFlag", YesOrNoEnum.NO.getCode());
                        missingTicket.put("compareExceptionFlag", YesOrNoEnum.NO.getCode());
                    }
                    if (!compareConfig.isIncludeVoid() && InvoiceStatus._2.getCode().equals(invoiceStatus)) {
                        missingTicket.put("ticketAuditFlag", YesOrNoEnum.NO.getCode());
                        missingTicket.put("compareExceptionFlag", YesOrNoEnum.NO.getCode());
                    }
                    if (!compareConfig.isIncludeRed() && (Arrays.asList(InvoiceStatus._3.getCode(), InvoiceStatus._5.getCode()).contains(invoiceStatus) || BigDecimal.ZERO.compareTo(amountWithTax) > 0)) {
                        missingTicket.put("ticketAuditFlag", YesOrNoEnum.NO.getCode());
                        missingTicket.put("compareExceptionFlag", YesOrNoEnum.NO.getCode());
                    }
                    //配置发票专票多个sheet页对应一份
                    if (compareConfig.isIgnoreSheet() && StringUtils.containsIgnoreCase(ticketCode, EntityMeta.TicketInvoice.code()) && targetInvoices.contains(invoiceKey)) {
                        missingTicket.put("ticketAuditFlag", YesOrNoEnum.NO.getCode());
                        missingTicket.put("compareExceptionFlag", YesOrNoEnum.NO.getCode());
                    }
                    // The placeholder is appended to the end of src. The loop bound reads target's
                    // size, so this does not lengthen the pass, and the main-side missing count
                    // later picks the placeholder up.
                    srcTicketList.add(missingTicket);
                }
            }
        }
    }

    /**
     * 附件信息比对
     * @param srcTicketList
     * @param targetTicketList
     * @param compareBillContext
     */
    private void compareTicketAttachment(List<Map<String,Object>> srcTicketList, List<Map<String,Object>> targetTicketList,CompareBillContext compareBillContext){
        // Nothing to do when neither side has attachments.
        if(ValidatorUtil.isEmpty(srcTicketList) && ValidatorUtil.isEmpty(targetTicketList)) {
            return;
        }
        //fj附件配置 字典存在参与稽核 null.ticketAuditFlag 0- 不参与稽核
        TicketCompareConfig ticketAttachmentConfig = compareBillContext.getTicketCompareConfigMap().get(InvoiceType.FJ.getCode());
        // A positive num means the main side has more attachments. Example: 3 main and 1 audit
        // give num 2, and two placeholders bring the audit list to 3. With an FJ rule, the main
        // entries at indexes 1 and 2 are flagged as exceptions.
        int num = srcTicketList.size() - targetTicketList.size();
        if(num > 0){
            for(int i=0; i<num; i++){
                targetTicketList.add(this.bulidMissingTicket());
                if(ticketAttachmentConfig!=null){
                    srcTicketList.get(targetTicketList.size()-1).put("compareExceptionFlag", YesOrNoEnum.YES.getCode());
                }
            }
        }
        // Mirror case: placeholders go to the main list, and with an FJ rule the unpaired audit
        // entries are flagged.
        if(num < 0){
            for(int i=0; i<Math.abs(num); i++){
                srcTicketList.add(this.bulidMissingTicket());
                if(ticketAttachmentConfig!=null){
                    targetTicketList.get(srcTicketList.size() - 1).put("compareExceptionFlag", YesOrNoEnum.YES.getCode());
                }
            }
        }
        // Without an FJ rule, each attachment entry, placeholders included, is excluded from audit
        // and cleared of exception. handleCompareResult matches this by zeroing the attachment
        // missing counts.
        srcTicketList.forEach(x -> {
            //字典存在参与稽核 null.ticketAuditFlag 0- 不参与稽核
            if(ticketAttachmentConfig==null){
                x.put("ticketAuditFlag",YesOrNoEnum.NO.getCode());
                x.put("compareExceptionFlag",YesOrNoEnum.NO.getCode());
            }
        });
        targetTicketList.forEach(x -> {
            //字典存在参与稽核 null.ticketAuditFlag 0- 不参与稽核
            if(ticketAttachmentConfig==null){
                x.put("ticketAuditFlag",YesOrNoEnum.NO.getCode());
                x.put("compareExceptionFlag",YesOrNoEnum.NO.getCode());
            }
        });
    }

    /**
     * 从 targetTicketList 中找相似数据
     * @param srcTicketMap
     * @param targetTicketList
     * @param idx
     * @return
     */
    private Map<String, Object> selectMatchTicket(Map<String,Object> srcTicketMap, List<Map<String,Object>> targetTicketList, Integer idx,String ticketCode,List<String> configRepeatFields){
        // Returns the first entry at or after idx that whetherTicketMatch accepts, or null. An idx
        // equal to the size also yields null, because the loop does not run.
        if(ValidatorUtil.isEmpty(targetTicketList)){
            return null;
        }
        if(idx>targetTicketList.size()){
            return null;
        }
        for(int i=idx; i<targetTicketList.size(); i++){
            Map<String, Object> itemTicketMap = targetTicketList.get(i);
            boolean matchFlag = this.whetherTicketMatch(srcTicketMap, itemTicketMap,ticketCode,configRepeatFields);
            if(matchFlag){
                return itemTicketMap;
            }
        }
        return null;
    }

    /**
     * 发票信息是否相似
     * @param srcTicketMap
     * @param targetTicketMap
     * @return
     */
    private boolean whetherTicketMatch(Map<String, Object> srcTicketMap, Map<String, Object> targetTicketMap,String ticketCode,List<String> configRepeatFields) {
        // Derives the ticket code the counterpart must carry on the other side. A code not
        // starting with compare is prefixed with compare_ and passed through NameUtils.cameName
        // and firstLowerName. A code starting with compare has that prefix split off and its first
        // letter lowered. The target's ticket code must equal the result.
        String newTicketCode = NameUtils.firstLowerName(NameUtils.cameName("compare_" + ticketCode));
        if(ticketCode.startsWith("compare")){
            List<String> compare = Splitter.on("compare").splitToList(ticketCode);
            newTicketCode = StringUtil.toLowerCaseFirstOne(compare.get(1));
        }
        if(!newTicketCode.equals(StringHelp.safeToString(targetTicketMap.get(EntityMeta.Ticket.TICKET_CODE.code())))){
            return false;
        }
        //发票类型对应包含关键字段
        for (String field : configRepeatFields) {
            // Each configured key field must be non-empty on both sides and equal as text, so any
            // formatting difference counts as a mismatch. An empty value on either side rejects
            // the match.
            String srcTicketVal = StringHelp.safeToString(srcTicketMap.get(field));
            String targetTicketVal = StringHelp.safeToString(targetTicketMap.get(field));
            if (!ValidatorUtil.isEmpty(srcTicketVal) && !ValidatorUtil.isEmpty(targetTicketVal)) {
                if (!srcTicketVal.equals(targetTicketVal)) {
                    return false;
                }
            }else {
                return false;
            }
        }
        return true;
    }

    /**
     * 缺失发票构造数据
     * @return
     */
    private Map<String, Object> bulidMissingTicket(){
        // Placeholder for a ticket present on only one side. It carries no ticket fields, only
        // missingFlag and compareExceptionFlag, both YES, so by default it counts as missing.
        Map<String,Object> missingTicket = new HashMap<>();
        missingTicket.put("missingFlag", YesOrNoEnum.YES.getCode());
        missingTicket.put("compareExceptionFlag", YesOrNoEnum.YES.getCode());
        return missingTicket;
    }

    /**
     * 处理稽核结果
     * @param compareBillAuditDetailVO
     * @param compareBillContext
     */
    private void handleCompareResult(CompareBillAuditDetailVO compareBillAuditDetailVO, CompareBillContext compareBillContext){

        // Counts missing placeholders on all six lists, and tickets with differing fields on the
        // two audit lists, since compareTicketData writes differentFields only onto audit tickets.
        TicketCompareConfig ticketAttachmentConfig = compareBillContext.getTicketCompareConfigMap().get(InvoiceType.FJ.getCode());

        CompareBillDataResult mainBill = compareBillAuditDetailVO.getMainBill();
        CompareBillDataResult compareBill = compareBillAuditDetailVO.getCompareBill();

        List<Map<String,Object>> mainBillTicketInvoiceList = mainBill.getTicketInvoiceList();
        List<Map<String,Object>> mainBillNoneTicketInvoiceList = mainBill.getNoneTicketInvoiceList();
        List<Map<String,Object>> mainBillAttachmentList = mainBill.getAttachmentList();

        List<Map<String,Object>> compareBillTicketInvoiceList = compareBill.getTicketInvoiceList();
        List<Map<String,Object>> compareBillNoneTicketInvoiceList = compareBill.getNoneTicketInvoiceList();
        List<Map<String,Object>> compareBillAttachmentList = compareBill.getAttachmentList();

        Integer mainTicketInvoiceMissingCount = this.calculateMissingTicketCount(mainBillTicketInvoiceList);
        Integer mainNoneTicketInvoiceMissingCount = this.calculateMissingTicketCount(mainBillNoneTicketInvoiceList);
        Integer mainAttachmentMissingCount = this.calculateMissingTicketCount(mainBillAttachmentList);

        Integer compareTicketInvoiceMissingCount = this.calculateMissingTicketCount(compareBillTicketInvoiceList);
        Integer ticketInvoiceDifferentCount = this.calculateDifferentTicketCount(compareBillTicketInvoiceList);
        Integer compareNoneTicketInvoiceMissingCount = this.calculateMissingTicketCount(compareBillNoneTicketInvoiceList);
        Integer noneTicketInvoiceDifferentCount = this.calculateDifferentTicketCount(compareBillNoneTicketInvoiceList);
        Integer compareAttachmentMissingCount = this.calculateMissingTicketCount(compareBillAttachmentList);

        // Without an FJ rule, attachment placeholders do not count, even though
        // compareTicketAttachment still created them.
        if(ticketAttachmentConfig==null){
            mainAttachmentMissingCount = Constants.NUMBER_ZERO;
            compareAttachmentMissingCount = Constants.NUMBER_ZERO;
        }

        // Example: 1 missing main invoice, 2 audit invoices with differing fields and nothing else
        // give an exceptionCount of 3, so compareStatus becomes 0.
        Integer exceptionCount = mainTicketInvoiceMissingCount + mainNoneTicketInvoiceMissingCount + mainAttachmentMissingCount + compareTicketInvoiceMissingCount + ticketInvoiceDifferentCount
                + compareNoneTicketInvoiceMissingCount + noneTicketInvoiceDifferentCount + compareAttachmentMissingCount;

        compareBillAuditDetailVO.setExceptionCount(exceptionCount);

        JSONObject mainTicketInvoiceCount = new JSONObject();
        mainTicketInvoiceCount.put("missingCount", mainTicketInvoiceMissingCount);
        // There is one different count per group, so the same value is reported on the main and
        // the audit side; attachments always report 0.
        mainTicketInvoiceCount.put("differentCount", ticketInvoiceDifferentCount);
        mainBill.setTicketInvoiceCount(mainTicketInvoiceCount);

        JSONObject mainNoneTicketInvoiceCount = new JSONObject();
        mainNoneTicketInvoiceCount.put("missingCount", mainNoneTicketInvoiceMissingCount);
        mainNoneTicketInvoiceCount.put("differentCount", noneTicketInvoiceDifferentCount);
        mainBill.setNoneTicketInvoiceCount(mainNoneTicketInvoiceCount);

        JSONObject mainAttachmentCount = new JSONObject();
        mainAttachmentCount.put("missingCount", mainAttachmentMissingCount);
        mainAttachmentCount.put("differentCount", Constants.NUMBER_ZERO);
        mainBill.setAttachmentCount(mainAttachmentCount);

        JSONObject compareTicketInvoiceCount = new JSONObject();
        compareTicketInvoiceCount.put("missingCount", compareTicketInvoiceMissingCount);
        compareTicketInvoiceCount.put("differentCount", ticketInvoiceDifferentCount);
        compareBill.setTicketInvoiceCount(compareTicketInvoiceCount);

        JSONObject compareNoneTicketInvoiceCount = new JSONObject();
        compareNoneTicketInvoiceCount.put("missingCount", compareNoneTicketInvoiceMissingCount);
        compareNoneTicketInvoiceCount.put("differentCount", noneTicketInvoiceDifferentCount);
        compareBill.setNoneTicketInvoiceCount(compareNoneTicketInvoiceCount);

        JSONObject compareAttachmentCount = new JSONObject();
        compareAttachmentCount.put("missingCount", compareAttachmentMissingCount);
        compareAttachmentCount.put("differentCount", Constants.NUMBER_ZERO);
        compareBill.setAttachmentCount(compareAttachmentCount);

        // Must come after setExceptionCount, because the result is computed from that value.
        compareBillAuditDetailVO.setCompareStatus(this.calculateFinalCompareResult(compareBillAuditDetailVO, compareBillContext));

    }

    /**
     * 计算缺失发票个数
     * @param ticketList
     * @return
     */
    private Integer calculateMissingTicketCount(List<Map<String,Object>> ticketList){
        // Counts placeholders still subject to audit: missingFlag "1" and a ticketAuditFlag other
        // than "0". As a side effect, real tickets without missingFlag get it set to NO for the
        // response; the check below uses the value read beforehand.
        Integer num = Constants.NUMBER_ZERO;
        if(ValidatorUtil.isEmpty(ticketList)){
            return num;
        }
        for(Map<String,Object> ticketMap : ticketList){
            String missingFlag = StringHelp.safeToString(ticketMap.get("missingFlag"));
            String ticketAuditFlag = StringHelp.safeToString(ticketMap.get("ticketAuditFlag"));
            if(StringUtils.isBlank(missingFlag)){
                ticketMap.put("missingFlag", YesOrNoEnum.NO.getCode());
            }
            if("1".equals(missingFlag)&&!"0".equals(ticketAuditFlag)){
                num += Constants.NUMBER_ONE;
            }
        }
        return num;
    }

    /**
     * 计算不同发票个数
     * @param ticketList
     * @return
     */
    private Integer calculateDifferentTicketCount(List<Map<String,Object>> ticketList){
        Integer num = Constants.NUMBER_ZERO;
        if(ValidatorUtil.isEmpty(ticketList)){
            return num;
        }
        for(Map<String,Object> ticketMap : ticketList){
            // differentFields is cast to a list of strings. A ticket counts when that list is
            // non-empty and the ticket is not excluded from audit.
            List<String> differentFields = (List<String>) ticketMap.get("differentFields");
            String ticketAuditFlag = StringHelp.safeToString(ticketMap.get("ticketAuditFlag"));
            if(ValidatorUtil.isNotEmpty(differentFields)&&!"0".equals(ticketAuditFlag)){
                num += Constants.NUMBER_ONE;
            }
        }
        return num;
    }

    /**
     * 处理稽核详情返回结果
     * @param compareBillAuditDetailVO
     * @param compareBillContext
     * @return
     */
    private Integer calculateFinalCompareResult(CompareBillAuditDetailVO compareBillAuditDetailVO, CompareBillContext compareBillContext){
        //0:比对不通过 1：比对通过
        Integer compareStatus = Constants.NUMBER_ZERO;
        // Pass (1) only when exceptionCount is 0; any positive count gives 0.
        Integer exceptionCount = compareBillAuditDetailVO.getExceptionCount();
        if(exceptionCount>Constants.NUMBER_ZERO){
            return compareStatus;
        }
        compareStatus = Constants.NUMBER_ONE;
        return compareStatus;
    }
}
