package com.calnelor.elephant.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.help.NameUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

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
    private com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService newTicketService;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Every path returns an empty string. The only effect is the queue messages sent for the
     * neighbouring invoice numbers.
     */
    public String checkConsecutiveNumber(Long tenantId, JSONObject ticketJson) {
        Long id = ticketJson.getLong(EntityMeta.Ticket.ID.code());
        if (id == null) {
            return "";
        }
        Map<String, Object> ticketMap = ticketService.selectByTicketCode(EntityMeta.Ticket.code(), id);
        if (ticketMap == null) {
            return "";
        }
        JSONObject ticket = new JSONObject(ticketMap);
        String exceptionKey = ticket.getString(EntityMeta.Ticket.EXCEPTION_KEY.code());
        String warningKey = ticket.getString(EntityMeta.Ticket.WARNING_KEY.code());
        // String.valueOf turns a null key into "null", so a ticket with no exception or warning
        // key falls through to the early return without a null check.
        if (!String.valueOf(exceptionKey).contains("consecutive_check") && !String.valueOf(warningKey).contains("consecutive_check")) {
            return "";
        }
        String billCode = ticketJson.getString(EntityMeta.Ticket.BILL_CODE.code());
        String invoiceNo = ticketJson.getString(EntityMeta.Ticket.INVOICE_NO.code());
        String invoiceCode = ticketJson.getString(EntityMeta.Ticket.INVOICE_CODE.code());
        if(ValidatorUtil.isEmpty(invoiceNo) || ValidatorUtil.isEmpty(invoiceCode) || ValidatorUtil.isEmpty(billCode) || !ValidatorUtil.isNumber(invoiceNo)){
            return "";
        }
        // BigDecimal keeps arithmetic exact for digit strings of any length, which a long could
        // overflow. isNumber is checked just above, so the constructor gets a numeric string.
        BigDecimal intInvoiceNo = new BigDecimal(invoiceNo);
        BigDecimal intUpInvoiceNo = intInvoiceNo.subtract(BigDecimal.ONE);
        BigDecimal intDownInvoiceNo = intInvoiceNo.add(BigDecimal.ONE);
        logger.info("连号查询，发票号码：{},前：{}，后：{}", invoiceNo, intUpInvoiceNo, intDownInvoiceNo);
        // The formatter pads each neighbour back to the input's width so leading zeros survive.
        // For example "00012345" gives "00012344" and "00012346". Because the maximum digit count
        // is also that width, the carry from "99999999" + 1 keeps only the low eight digits,
        // giving "00000000".
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        nf.setMaximumIntegerDigits(invoiceNo.length());    //设置整数部分所允许的最大数字
        nf.setMinimumIntegerDigits(invoiceNo.length());    //设置整数部分所允许的最小数字
        String upInvoiceNo = nf.format(intUpInvoiceNo);
        String downInvoiceNo = nf.format(intDownInvoiceNo);
        String ticketCode = ticket.getString(EntityMeta.Ticket.TICKET_CODE.code());
        // Neighbours must match tenant, invoice code and bill code, so consecutive numbers under
        // another code or bill are not linked.
        RequestBuilder requestBuilder = new RequestBuilder()
                .field(EntityMeta.Ticket.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Ticket.INVOICE_NO.code(), ConditionOp.in, Arrays.asList(upInvoiceNo, downInvoiceNo))
                .field(EntityMeta.Ticket.INVOICE_CODE.code(), ConditionOp.eq, invoiceCode)
                .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, billCode);
        ConditionQueryRequest queryRequest = requestBuilder.build();
        List<Map<String, Object>> upInvoiceNoMaps = ticketService.selectByCondition(ticketCode, queryRequest);
        if (ValidatorUtil.isEmpty(upInvoiceNoMaps)) {
            return "";
        }
        // 默认推送连号
        Boolean isPushJoin = ValidatorUtil.isNotEmpty(ticketJson.getBoolean(("isPushJoin"))) ? ticketJson.getBoolean("isPushJoin") : true;
        if (Boolean.valueOf(isPushJoin)) {
            String invQueueName = "checkTicketExceWarnQueue";
            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode", ticketJson.getString(EntityMeta.Ticket.TENANT_CODE.code()));
            upInvoiceNoMaps.forEach(map -> {
                Map<String, Object> paramMap = com.google.common.collect.Maps.newHashMap();
                paramMap.put("ticketId", map.get(EntityMeta.Ticket.ID.code()));
                paramMap.put("ticketCode", map.get(EntityMeta.Ticket.TICKET_CODE.code()));
                paramMap.put("source", "连号关联发起重算");
                // Each pushed neighbour carries isPushJoin=false. When that message comes back
                // into this check, line 114 reads false and sends nothing, so the fan-out stops
                // after one hop.
                paramMap.put("isPushJoin", false);
                rabbitmqUtils.sendByDirectExchange(invQueueName, paramMap, headers);
            });
        }
        return "";
    }

    /**
     * 对改良字段从原票中取，没有就从单据取
     * @param ticketImageId 升级原图片ID
     * @param updateImageId 升级新图片ID
     */
    @Override
    public void setAnnexOrgId(Long tenantId,String billCode, Long ticketImageId, Long updateImageId) {
        List<TicketEntity> updateList = ticketService.selectBaseTicketByImageID(updateImageId);
        if (ValidatorUtil.isEmpty(updateList)) {
            return;
        }
        JSONObject orgUpdate = new JSONObject();
        // A null or non-positive original image id skips the original-ticket lookup.
        if (ValidatorUtil.isNotEmpty(ticketImageId) && 0 < ticketImageId) {
            List<TicketEntity> ticketEntities = ticketService.selectBaseTicketByImageID(ticketImageId);
            if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(ticketEntities)) {
                TicketEntity ticket = ticketEntities.get(0);
                orgUpdate.put(EntityMeta.Ticket.ORG_ID.code(), ticket.getOrgId());
                orgUpdate.put(EntityMeta.Ticket.ORG_CODE.code(), ticket.getOrgCode());
                orgUpdate.put(EntityMeta.Ticket.ORG_NAME.code(), ticket.getOrgName());
                orgUpdate.put(EntityMeta.Ticket.PURCHASER_TAX_NO.code(), ticket.getPurchaserTaxNo());
                orgUpdate.put(EntityMeta.Ticket.PURCHASER_NAME.code(), ticket.getPurchaserName());
            }
        }
        // The bill header is used only when the original ticket supplied nothing, so the two
        // sources are never mixed.
        if (orgUpdate.isEmpty() && ValidatorUtil.isNotEmpty(billCode)) { //没取到原图片结果走，单据主表取
            BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId,billCode);
            if (null != baseBillEntity) {
                orgUpdate.put(EntityMeta.Ticket.ORG_ID.code(), baseBillEntity.getOrgId());
                orgUpdate.put(EntityMeta.Ticket.ORG_CODE.code(), baseBillEntity.getOrgCode());
                orgUpdate.put(EntityMeta.Ticket.ORG_NAME.code(), baseBillEntity.getOrgName());
                orgUpdate.put(EntityMeta.Ticket.PURCHASER_TAX_NO.code(), baseBillEntity.getPurchaserTaxNo());
                orgUpdate.put(EntityMeta.Ticket.PURCHASER_NAME.code(), baseBillEntity.getPurchaserName());
            }
        }
        if (!orgUpdate.isEmpty()) {
            // Only the first ticket on the upgraded image is updated, and the image itself gets
            // the same org and purchaser fields.
            ticketService.updateTicketByParam(updateList.get(0).getId(), "ticket", orgUpdate);
            imageService.updateByParam(updateImageId, orgUpdate);
        }
    }


    @Override
    public List<Map> syncBillTicket(Long tenantId, String billCode, String billTypeCode) {
        List<Map> mapList =  Lists.newArrayList();
        // A billTypeCode starting with "compare" switches the ticket entity to CompareTicket. It
        // is also stripped from the type when the billEntityCode tag is built.
        boolean isCompare = org.apache.commons.lang3.StringUtils.startsWith(billTypeCode, "compare");

        List<Map<String, Object>> billMap = baseBillService.selectBillByBillCode(tenantId, billCode, billTypeCode);
        if(ValidatorUtil.isEmpty(billMap)){
            logger.error("syncBillTicket未查询到该单据！");
            // This returns null rather than an empty list when the bill is not found, so callers
            // must check for null.
            return null;
        }

        Map messageMap = Maps.newHashMap();

        List<ConfigDictionaryItem> dictionaryItemList =  configDictionaryService.selectItems(tenantId, "sync_bill_ticket");
        // If item codes repeat, the first item wins instead of toMap throwing.
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));

        AtomicInteger pageNo = new AtomicInteger();
        Integer pageSize = 200;
        if(dictionaryMap.containsKey("pageSize")){
            // A non-numeric dictionary value makes Integer.valueOf throw here.
            pageSize = Integer.valueOf(dictionaryMap.get("pageSize").getItemValue());
        }

        JSONObject billInfo = getBillInfo(billMap, billTypeCode, dictionaryMap, isCompare);

        RequestBuilder ticketRequest = new RequestBuilder()
                .field(EntityMeta.Ticket.BILL_CODE.code(), ConditionOp.eq, billCode)
                .field(EntityMeta.Ticket.TICKET_CODE.code(), ConditionOp.ni, EntityMeta.CompareTicketMany.code(), EntityMeta.TicketMany.code(), EntityMeta.CompareTicketVirtual.code(), EntityMeta.TicketVirtual.code());

        String entityCode = isCompare ? EntityMeta.CompareTicket.code() : EntityMeta.Ticket.code();
        List<Ticket> tickets = newTicketService.selectTicketByParams(tenantId, ticketRequest, entityCode);

        // This is ceiling division, so 450 tickets with pageSize 200 give 3 pages. With no tickets
        // there is still one page, so the bill info is pushed with an empty invoice list. pageSize
        // must be a positive integer.
        int totalPage = tickets.size() > 0 ? (tickets.size() + pageSize - 1) / pageSize : 1;
        List<Long> imageIds = tickets.stream().map(Ticket::getImageId).collect(Collectors.toList());

        Map<String, String> tags = Maps.newHashMap();
        tags.put("tenantId", String.valueOf(tenantId));
        tags.put("isPublic", StringHelp.safeToString(billMap.get(0).get("is_public")));
        tags.put("billEntityCode", NameUtils.firstLowerName(org.apache.commons.lang3.StringUtils.replace(billTypeCode, "compare","")));
        tags.put("billDataStatus", StringHelp.safeToString(billMap.get(0).get("bill_data_status")));
        tags.put("extStatus", StringHelp.safeToString(billMap.get(0).get("ext_status")));
        tags.put("payLoadId", billCode);
        tags.put("tenantCode", StringHelp.safeToString(billMap.get(0).get("tenant_code")));
        tags.put("systemOrig", StringHelp.safeToString(billMap.get(0).get("system_orig")));
        tags.put("auditStatus", StringHelp.safeToString(billMap.get(0).get(EntityMeta.BaseBill.AUDIT_STATUS.code())));
        tags.put("purchaserTenantCode", MapUtils.getString(billMap.get(0), EntityMeta.BaseBill.PURCHASER_TENANT_CODE.code()));

        // All pages of one sync share this pushTime, so a receiver can group the pages of the same
        // run.
        Long pushTime = System.currentTimeMillis();
        // pageNo starts at 0 and is incremented before the comparison, so pages run 1 to
        // totalPage.
        while (pageNo.incrementAndGet() <= totalPage) {

            // Image ids keep the ticket query's order, and each page takes its slice, for example
            // page 2 with size 200 skips 200.
            List<Long> pageImageIds = imageIds.stream().skip((pageNo.get() - 1) * pageSize).limit(pageSize).collect(Collectors.toList());

            Set<String> ticketBackRemark = new HashSet<>();
            List<Map> ticketMaps = packageSyncTicket(tenantId, pageImageIds, isCompare, map -> {
                Object invoiceDetails = map.remove("invoiceDetails");
                map.put("invoiceDetail", invoiceDetails);
                Map<String, Object> invoiceMain = MapUtils.getMap(map, "invoiceMain");
                ticketBackRemark.add(MapUtils.getString(invoiceMain, NameUtils.firstLowerName(EntityMeta.Ticket.BACK_REMARK.code())));
            });

            // 所有票面的退回原因数据，汇总至单据层面，均带入每页发票数据中
            billInfo.put("ticketBackRemark", org.apache.commons.lang3.StringUtils.join(ticketBackRemark, "；"));

            List<Map<String, Object>> invoiceInfo = ticketMaps.stream().map(a-> {
                String message = MapUtils.getString(a, "message");
                return JSON.parseObject(message);
            }).collect(Collectors.toList());

            messageMap.put("billInfo", billInfo);
            messageMap.put("invoiceInfo",invoiceInfo);
            messageMap.put("pageNo", pageNo.get());
            messageMap.put("totalPage", totalPage);
            messageMap.put("pageSize", pageSize);
            messageMap.put("pushTime", pushTime);
            String message = JSON.toJSONString(messageMap);

            Map pushMap = Maps.newHashMap();
            pushMap.put("tenantId", tenantId);
            pushMap.put("requestName", "image.syncBillTicket");
            pushMap.put("description", "同步单据单证");
            pushMap.put("tags", tags);
            pushMap.put("message", message);
            mapList.add(pushMap);
        }
        return mapList;
    }


    @Override
    public List<Map> packageSyncTicket(Long tenantId, Long imageId, boolean isCompare) {
        // No per-ticket callback is passed, so the maps are returned without the invoiceDetails
        // rename done in the sync.
        return packageSyncTicket(tenantId, Arrays.asList(imageId), isCompare, null);
    }
}
