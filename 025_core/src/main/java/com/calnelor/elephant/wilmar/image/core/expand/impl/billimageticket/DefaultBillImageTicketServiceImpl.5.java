package com.calnelor.elephant.wilmar.image.core.expand.impl.billimageticket;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.system.paas.CompanyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.wilmar.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.BillTicketRelationService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.BillTicketReuseService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillTicketReuseEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;

import io.vavr.Tuple2;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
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
    protected TicketService ticketService;

    @Autowired
    protected ConfigSettingsService configSettingsService;

    @Autowired
    protected ConfigDictionaryService configDictionaryService;

    @Autowired
    protected BillTicketRelationService billTicketRelationService;

    @Autowired
    protected BillTicketReuseService billTicketReuseService;

    @Autowired
    protected CompanyUtils companyUtils;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void checkTicketReuse(Long tenantId, List<Long> ticketIds) {
        //查看配置,是否支持复用
        boolean isSupport = configSettingsService.select(tenantId,
                "ticket_is_support_reuse", Boolean.class, Boolean.valueOf(false));
        // Reuse is off unless the tenant sets ticket_is_support_reuse; the default is false.
        if(!isSupport){
            return;
        }

        Map<String, Object> paramMap = Maps.newHashMap();

        //查询发票子表，判断哪些发票需要进行处理
        List<TicketEntity> ticketList = ticketService.selectBaseTicket(tenantId, ticketIds);
        if (CollectionUtils.isEmpty(ticketList)) {
            return;
        }
        //查看重复字段配置
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
        // When several dictionary items share one item code, the first one wins; the merge
        // function keeps toMap from throwing on duplicates.
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList
                .stream()
                .collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));

        // A return inside this lambda only skips the current ticket; the outer loop goes on with
        // the next one.
        ticketList.forEach(item -> {
            //根据origin_ticket_code获取主表数据
            Map<String, Object> ticketMap = ticketService.selectByParentTicketID("ticket", item.getTicketCode(), item.getId());
            // Tickets with no sub-table row, or whose ticket code has no repeat-field config, are
            // skipped without any change.
            if (null != ticketMap && dictionaryMap.containsKey(item.getTicketCode())) {
                String configField = dictionaryMap.get(item.getTicketCode()).getItemValue();
                //查询重复关联的发票信息
                List<Map<String, Object>> itemList = ticketService.getRepeatHookedTicketData(item.getTicketCode(),
                        tenantId,
                        ticketMap,
                        configField,
                        false);
                if (CollectionUtils.isEmpty(itemList)) {
                    return;
                }
                List<Map<String, Object>> hookedList = Lists.newArrayList();
                List<Map<String, Object>> unReuseList = Lists.newArrayList();
                List<Map<String, Object>> reuseList = Lists.newArrayList();
                itemList.forEach(r -> {
                    //原本已经打了复用标签,必须保留
                    if(YesOrNoEnum.YES.getCode().toString().equals(r.get("is_reuse").toString())){
                        reuseList.add(r);
                    }else if(YesOrNoEnum.YES.getCode().toString().equals(r.get("is_hooked").toString())){
                        //已关联的单证
                        hookedList.add(r);
                    }else{
                        unReuseList.add(r);
                    }
                });

                //已有复用标签时,至少两份才保留复用
                if(!CollectionUtils.isEmpty(reuseList)){
                    // A reuse group needs at least two members. With two or more, the hooked rows
                    // join the same group; a single leftover reused row is moved to unReuseList so
                    // its tag is removed.
                    if(reuseList.size()>=2){
                        //已经复用的两份也是必须的
                        reuseList.addAll(hookedList);
                    }else {
                        //否则全部转到unReuse
                        unReuseList.addAll(reuseList);
                        reuseList.clear();
                    }
                }else{
                    //没有复用时,处理已关联且重复的单证
                    List<String> billCodes = hookedList.stream()
                            .filter(r -> YesOrNoEnum.YES.getCode().toString().equals(r.get("is_repeat").toString()))
                            .map(r -> r.get("bill_code").toString())
                            .distinct()
                            .collect(Collectors.toList());
                    if(!CollectionUtils.isEmpty(billCodes)){
                        //如果存在锁定/已提交,那么全部为可复用
                        Integer lookCount = baseBillService.countBillCodeByExtStatus(tenantId,
                                billCodes, Arrays.asList(BillDataStatusEnum.BENN_LOCKED.getCode(), BillDataStatusEnum.BEEN_SUBMITTED.getCode()));
                        // If any hooked, repeated bill is already locked or submitted, all hooked
                        // rows become reused, not just the repeated ones.
                        if (lookCount > 0) {
                            reuseList.addAll(hookedList);
                        }
                    }
                }
                if(!CollectionUtils.isEmpty(reuseList)){
                    //挂上标签
                    String uuId =  UUID.randomUUID().toString();
                    // paramMap is created once per call and shared by every ticket in the loop, so
                    // keys put here stay in it for later tickets and for the clearing step below.
                    paramMap.put("is_reuse", YesOrNoEnum.YES.getCode());
                    paramMap.put("reuse_tag", uuId);
                    paramMap.put("is_repeat", YesOrNoEnum.NO.getCode());
                    paramMap.put("repeat_tag", "");
                    reuseList.forEach(r -> {
                        Long subId = Long.valueOf(r.get("id").toString());
                        String ticketCode = r.get("ticket_code").toString();
                        Integer updateCount = ticketService.updateTicketByParam(subId, ticketCode, paramMap);
                        // The reuse record is inserted and the bill–ticket relation removed only
                        // when the row update hit at least one row, so a row that vanished in
                        // between leaves no orphan reuse record.
                        if(updateCount>0){
                            //发票发起复用，剪开关联关系,配置表关联关系
                            BillTicketReuseEntity entity = billTicketReuseService.setBillTicketReuseEntity(subId, ticketCode,
                                    uuId, tenantId,
                                    r.get("bill_code").toString(), r.get("create_user_name").toString());
                            billTicketReuseService.insertBillTicketReuse(entity);
                            billTicketRelationService.deleteBillTicketRelation(subId, ticketCode);
                        }
                    });
                }
                //去除标签
                if(!CollectionUtils.isEmpty(unReuseList)){
                    paramMap.put("is_reuse", YesOrNoEnum.NO.getCode());
                    paramMap.put("reuse_tag", "");
                    // Every row in itemList is cleared here, including the ones tagged as reused
                    // just above; this runs whenever unReuseList is non-empty. paramMap still
                    // carries is_repeat and repeat_tag from the reuse branch when that branch ran,
                    // so those fields are written again.
                    itemList.forEach(r ->{
                        Long subId = Long.valueOf(r.get("id").toString());
                        String ticketCode = r.get("ticket_code").toString();
                        Integer updateCount = ticketService.updateTicketByParam(subId, ticketCode, paramMap);
                        if(updateCount>0){
                            //将复用关联关系剪开
                            billTicketReuseService.deleteBillTicketReuse(subId, ticketCode);
                        }
                    });
                }
                return;
            }
        });
    }

    @Override
    public void checkTicketRepeatAndReuse(Long tenantId, List<Long> imageIds, OperateEnum operateEnum, String billCode) {
        //根据imageIds查询发票
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId,
                imageIds);
        // An empty result is taken as failed recognition, so only the bill totals are
        // recalculated, and only when a bill code is given.
        if(CollectionUtils.isEmpty(ticketEntityList)){
            //为空时认为识别失败了
            if(ValidatorUtil.isNotEmpty(billCode)){
                updateRecogBillInfo(tenantId, billCode);
            }
            return;
        }
       handleTicketRepeatAndReuse(tenantId, ticketEntityList, operateEnum);
    }

    @Override
    public void checkTicketRepeatAndReuse(Long tenantId, Long ticketId, OperateEnum operateEnum, String billCode) {
        //根据发票ticketId查询发票详情
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicket(tenantId, Arrays.asList(ticketId));
        if(CollectionUtils.isEmpty(ticketEntityList)){
            //为空时认为识别失败了
            if(!StringHelp.safeIsEmpty(billCode)){
                updateRecogBillInfo(tenantId, billCode);
            }
            return;
        }
        handleTicketRepeatAndReuse(tenantId, ticketEntityList, operateEnum);
    }

    private void handleTicketRepeatAndReuse(Long tenantId, List<TicketEntity> ticketEntityList, OperateEnum operateEnum){
        //根据发票获取主信息
        //获取需要去判定的字段配置(每个配置项，都代表一个发票类型中需要去验证重复的字段)
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_repeat_field");
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList
                .stream()
                .collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) ->k1));
        //是否开启复用
        configSettingsService.select(tenantId, "ticket_is_support_reuse", Boolean.class,
                Boolean.valueOf(false)).booleanValue();
        //根据发票类型获取子发票表信息
       ticketEntityList.stream().map(item -> {
           long start = System.currentTimeMillis();
           Map<String, Object> ticketMap = ticketService.selectByParentTicketID("ticket", item.getTicketCode(), item.getId());

           //原票据子表是空的,认为是异常单证
           if (null == ticketMap) {
               return start;
           }


           Long ticketId = Long.valueOf(ticketMap.get("id").toString());
           //不需要做重复/复用验证
           if (!dictionaryMap.containsKey(item.getTicketCode()) && operateEnum != OperateEnum.DELETE) {
               JSONObject updateJson = checkTicketExceAndWarn(tenantId, new JSONObject(ticketMap));
               Integer count = ticketService.updateTicketByParam(ticketId, item.getTicketCode(), updateJson);
               if(count>0){
                   //对业务单异常字段进行计算
                   updateImageExceWarnData(tenantId, item.getImageId());
               }
               //重新计算单据相关数据
               if(ValidatorUtil.isNotEmpty(item.getBillCode())){
                   updateRecogBillInfo(tenantId, item.getBillCode());
               }
               return start ;
           }
           //获取重复字段数据
           ConfigDictionaryItem configDictionaryItem = dictionaryMap.get(item.getTicketCode());
           String configField = "";
           if(configDictionaryItem != null){
               configField = configDictionaryItem.getItemValue();
           }

           //查询重复关联的发票信息
           List<Map<String, Object>> itemList = ticketService.getRepeatHookedTicketData(item.getTicketCode(),
                   tenantId,
                   ticketMap,
                   configField,
                   false);

           // With no repeat or hooked matches, a non-DELETE operation only recalculates
           // exceptions. A DELETE still reaches the switch, even with an empty itemList.
           if (CollectionUtils.isEmpty(itemList) &&
           operateEnum != OperateEnum.DELETE) {
               JSONObject updateJson = checkTicketExceAndWarn(tenantId, new JSONObject(ticketMap));
               Integer count = ticketService.updateTicketByParam(ticketId, item.getTicketCode(), updateJson);
               if(count>0){
                   //对业务单异常字段进行计算
                   updateImageExceWarnData(tenantId, item.getImageId());
               }
               //重新计算单据相关数据
               if(ValidatorUtil.isNotEmpty(item.getBillCode())){
                   updateRecogBillInfo(tenantId, item.getBillCode());
               }
               return start ;
           }

           //执行打"重复"标签
           switch (operateEnum) {
               case INSERT:
                   try{
                       // The try block only keeps a logging failure, such as an empty list, from
                       // stopping the repeat tagging.
                       logger.info("新增算重复逻辑:{}", ticketEntityList.get(0).getId());
                   }catch (Exception ex){

                   }
                   insertOperateTicketRepeat(itemList, tenantId, ticketId, item.getTicketCode());
                   break;
               // HOOK and UN_HOOK do not change repeat tags; they only refresh the exception and
               // warning fields and the bill totals.
               case HOOK:
               case UN_HOOK:
                   //关联和取关,重新计算发票字段
                   JSONObject updateJson = checkTicketExceAndWarn(tenantId, new JSONObject(ticketMap));
                   Integer count = ticketService.updateTicketByParam(ticketId, item.getTicketCode(), updateJson);
                   if(count>0){
                       //对业务单异常字段进行计算
                       updateImageExceWarnData(tenantId, item.getImageId());
                   }
                   //重新计算单据相关数据
                   if(ValidatorUtil.isNotEmpty(item.getBillCode())){
                       updateRecogBillInfo(tenantId, item.getBillCode());
                   }
                   break;
               case DELETE:
                   unHookDeleteRepeatAndReuse(itemList, ticketId, item.getTicketCode(), operateEnum);
                   break;
               default:
                   break;
           }
           return start;
       }).collect(Collectors.toList());
    }

    @Override
    public Tuple2<String, String> generateSerialNumber(Long tenantId, Long billId, Integer[] exceWarnNum) {
        StringBuilder number = new StringBuilder();

        BaseBillEntity baseBillEntity = baseBillService.selectBillDataByBillId(billId);
        if(null==baseBillEntity){
            return new Tuple2("", "未查询到该单据");
        }
        String companyNo = "";
        String purchaserName = "";
        Long orgId = 0L;
        String billCode = baseBillEntity.getBillCode();
        //主票据子表
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId, billCode);

        if (ValidatorUtil.isEmpty(ticketEntityList)) {
            return new Tuple2("", "未查询到该单据下的单证");
        }
        //取第一张增票、形式发票或普通发票
        TicketEntity ticketEntity = new TicketEntity();
        // The first ticket of type ticketInvoice, ticketForm or ticketOther decides the prefix.
        // Other ticket types in the bill are ignored when one of these is present.
        for(TicketEntity entity : ticketEntityList){
            if("ticketInvoice".equals(entity.getTicketCode())
                    ||"ticketForm".equals(entity.getTicketCode())
                    ||"ticketOther".equals(entity.getTicketCode())){
                ticketEntity = entity;
                break;
            }
        }
        // If no ticket matched, ticketEntity is still the empty placeholder, whose code matches
        // none of the three, so the call fails here.
        if (!("ticketInvoice".equals(ticketEntity.getTicketCode())
                ||"ticketForm".equals(ticketEntity.getTicketCode())
                ||"ticketOther".equals(ticketEntity.getTicketCode()))) {
            return new Tuple2("", "单据下存在非增票、形式发票或普通发票无法生成流水号,不可提交");
        }
        Map<String, Object> map = ticketService.selectByParentTicketID("ticket", ticketEntity.getTicketCode(), ticketEntity.getId());

        //判断是否存在公司编码、公司名称，根据主票据子表信息查询关系表
        if (ValidatorUtil.isNotEmpty(baseBillEntity.getPurchaserNo())) {
            companyNo = baseBillEntity.getPurchaserNo();
            purchaserName = baseBillEntity.getPurchaserName();
            orgId = baseBillEntity.getOrgId();
        }else {
            JSONObject companyInfo = companyUtils.getCompanyNo(tenantId, String.valueOf(map.get("purchaser_tax_no0")));
            if (ValidatorUtil.isEmpty(companyInfo)) {
                return new Tuple2("", "购销方关系不存在，暂未生成流水号");
            }
            if (ValidatorUtil.isNotEmpty(companyInfo.getString("companyNo"))) {
                companyNo = companyInfo.getString("companyNo");
            }
            if(ValidatorUtil.isNotEmpty(companyInfo.getString("companyName"))){
                purchaserName = companyInfo.getString("companyName");
            }
            if (ValidatorUtil.isNotEmpty(companyInfo.getLong("orgId"))) {
                orgId = companyInfo.getLong("orgId");
            }
            if (ValidatorUtil.isEmpty(companyNo)) {
                return new Tuple2("", "购销方关系不存在，暂未生成流水号");
            }
        }

        //业务单类型：采购单、银行对账单生成流水号
        String prefix = "";
        String YMD = DateHelp.getYMD(new Date());
        if("purchaseBill".equals(baseBillEntity.getBillTypeCode())){
            //采购单规则
            //专票―INA,普票―INB
            if("ticketInvoice".equals(ticketEntity.getTicketCode())){
                // For purchase bills, special invoices (S, SE) give INA and common invoices (C,
                // CE, CJ) give INB. Any other invoice type fails the call.
                if(InvoiceTypeEnum.S_INVOICE.getCode().equals(map.get("invoice_type"))
                        || InvoiceTypeEnum.SE_INVOICE.getCode().equals(map.get("invoice_type"))){
                    prefix = "INA";
                }else if(InvoiceTypeEnum.C_INVOICE.getCode().equals(map.get("invoice_type"))
                        || InvoiceTypeEnum.CE_INVOICE.getCode().equals(map.get("invoice_type"))
                        || InvoiceTypeEnum.CJ_INVOICE.getCode().equals(map.get("invoice_type"))){
                    prefix = "INB";
                }else{
                    return new Tuple2("", "单据下存在非专普票无法生成流水号,不可提交");
                }
            }else if("ticketForm".equals(ticketEntity.getTicketCode())){
                prefix = "INC";
            }else if("ticketOther".equals(ticketEntity.getTicketCode())){
                prefix = "IND";
            }else {
                return new Tuple2("", "单据下存在非增票、形式发票或普通发票,无法生成流水号,不可提交");
            }
        }else if("bankBill".equals(baseBillEntity.getBillTypeCode())){
            //银行对账单规则: 仅专票(s)―IBK
            if(!"ticketInvoice".equals(ticketEntity.getTicketCode())){
                return new Tuple2("", "单据下存在非增票无法生成流水号，不可提交");
            }
            if(!"s".equals(map.get("invoice_type"))){
                return new Tuple2("", "单据下存在非专票无法生成流水号，不可提交");
            }
            prefix = "IBK";
        }else {
            //其他单据无流水号
            return new Tuple2("", "非采购类、银行类单据不生成流水号");
        }
        // The serial number is prefix + YMD date + 6 random characters + company number. For
        // example INA, the date, ABC123 and C001 give INA<date>ABC123C001.
        number.append(prefix).append(YMD).append(StringHelp.getRandomCode(6));

        //公司编码，调用关系获取
        number.append(companyNo);

        //更新单据表-单据状态改为：已锁定、单据流水号、业务公司
        JSONObject updateJson = new JSONObject();
        // The status changes to locked only when the bill already has a status and is not locked
        // yet; an empty status is left untouched.
        if(ValidatorUtil.isNotEmpty(baseBillEntity.getBillDataStatus())){
            if (!BillDataStatusEnum.BENN_LOCKED.getCode().equals(baseBillEntity.getBillDataStatus())) {
                updateJson.put("bill_data_status", BillDataStatusEnum.BENN_LOCKED.getCode());
                updateJson.put("bill_data_time", System.currentTimeMillis());
            }
        }
        String serialNumber = baseBillEntity.getSerialNumber();
        // An existing serial number is never overwritten, so repeated calls return the first
        // number. The logged number may therefore differ from the one returned.
        if(ValidatorUtil.isEmpty(serialNumber)){
            updateJson.put("serial_number", number.toString());
            serialNumber = number.toString();
        }
        updateJson.put("purchaser_no", companyNo);
        updateJson.put("purchaser_name", ValidatorUtil.isEmpty(purchaserName)?"":purchaserName);
        updateJson.put("org_id", orgId);

        //重新赋值预警与异常警告信息
        recheckBillExceWarnNum(baseBillEntity, updateJson);

        Integer updateCount = baseBillService.updateByBillIdSelective(billId, updateJson);

        logger.info("业务单:{},生成流水号:{}", billCode, number.toString());
        // An update count of zero means nothing was stored, and the call reports failure with an
        // empty serial number.
        if(Integer.valueOf(0).equals(updateCount)) {
            return new Tuple2("", "生成流水号失败!!!");
        }
        return new Tuple2(serialNumber, "生成流水号成功!!!");
    }


    /**
     * 新增发票时算重复
     * @param itemList
     * @param tenantId
     */
    private void insertOperateTicketRepeat(List<Map<String, Object>> itemList,
                                           Long tenantId,
                                           Long ticketId,
                                           String ticketCode){

        JSONObject update = new JSONObject();
        String tempTag = UUID.randomUUID().toString();
        // With more than one match, the whole group is tagged. An existing repeat_tag of a
        // repeated row is reused so the group keeps one tag; otherwise a fresh UUID is used.
        if (itemList.size() > 1) {
            //重新设置标签
            List<String> repeatList = itemList.stream().filter(r -> YesOrNoEnum.YES.getCode().toString().equals(
                            r.get("is_repeat").toString()) && null!=r.get("repeat_tag"))
                    .map(r -> r.get("repeat_tag").toString()).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(repeatList)){
                tempTag = repeatList.get(0);
            }
            setTicketInfo(false, itemList, tenantId, tempTag);
        }else{
            // A single match is handled on its own; the list is non-empty here because INSERT with
            // an empty itemList returns earlier.
            onlyItemhookRepeatAndReuse(update, itemList.get(0), ticketId, ticketCode);
        }

        //发送当前发票的异常预警
        sendTicketExceptionAndWarn(itemList.stream().filter(map ->
                        ticketId.toString().equals(String.valueOf(map.get("id"))))
                .collect(Collectors.toList()), null);

    }

    private void hookRepeatAndReuse(List<Map<String, Object>> itemList,
                                    boolean isSupportReuse,
                                    Long tenantId,
                                    Long ticketId,
                                    String ticketCode,
                                    String billCode,
                                    String userName){
    }

}
