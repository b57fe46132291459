package com.calnelor.elephant.image.core.expand.compare.impl.billimageticket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.NameUtils;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.system.entity.VerifyEntity;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.verify.service.VerifyResultService;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@Primary
public class DefaultCompareBillImageTicketServiceImpl implements CompareBillImageTicketService {

    @Autowired
    protected CompareBaseBillService baseBillService;

    @Autowired
    protected CompareImageService imageService;

    @Autowired
    protected CompareTicketService ticketService;

    @Autowired
    protected VerifyUtils verifyUtils;

    @Autowired
    protected ConfigDictionaryService configDictionaryService;

    @Autowired
    protected RedisUtils redisUtils;

    @Autowired
    private VerifyResultService verifyResultService;
    @Autowired
    protected ImageService mainImageService;

    @Autowired
    protected BaseBillService mainBaseBillService;



    protected final Logger logger = LoggerFactory.getLogger(getClass());


    @Override
    public String checkedVerifyNew(Long tenantId, Long ticketId, String ticketCode, Map<String, Object> entityMap, Long userId, String userName) {
        // Every path returns an empty task id except an accepted verification request.
        String taskId = "";
        if (null == entityMap) {
            return taskId;
        }
        //批量更新验真字段
        Map<String, Object> updateMap = Maps.newHashMap();
        // check_task_id is always written as an empty string unless the send succeeds, which
        // clears any task id left from an earlier attempt.
        updateMap.put("check_task_id",""); //默认该字段为空字符串
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
        // On a duplicate item code the first entry wins, so a repeated dictionary code does not
        // throw.
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        if (ValidatorUtil.isEmpty(entityMap.get(EntityMeta.Ticket.INVOICE_TYPE.code()))) {
            updateVerify(ticketId,ticketCode,updateMap,CheckStatusEnum.NOT_CHECK.getCode(),"当前单证类型不支持验真.");
            return taskId;
        }
        String newTicketCode = entityMap.get(EntityMeta.Ticket.INVOICE_TYPE.code()).toString();
        if (null != dictionaryMap && dictionaryMap.get(newTicketCode) != null) {
            ConfigDictionaryItem dictionaryItem = dictionaryMap.get(newTicketCode);
            if (!dictionaryItem.isCheckVerify()) {
                updateVerify(ticketId,ticketCode,updateMap,CheckStatusEnum.NOT_CHECK.getCode(),"当前单证类型不支持验真.");
                return taskId;
            }
            //组装验真数据
            JSONObject verifyJson = configDictionaryService.getDictionaryJson(dictionaryItem.getVerifyFields(), entityMap);
            //验证是否都为空
            if (null != verifyJson && verifyJson.size() != 0) {
                String response = verifyUtils.sendCompareVerifyRequest(tenantId, JSONObject.parseObject(verifyJson.toJSONString(),
                        VerifyEntity.class));
                if (StringHelp.safeIsEmpty(response)) {
                    updateVerify(ticketId,ticketCode,updateMap,CheckStatusEnum.FAILED.getCode(),"发送验真失败，服务未响应请稍后重试.");
                    return taskId;
                }
                JSONObject jsonObject = JSONObject.parseObject(response);
                if (null != jsonObject && jsonObject.getString("code") != null) {
                    // Only this response code counts as an accepted request. Its result field
                    // becomes the task id that is stored and returned, and any other code is
                    // recorded as FAILED with the service message.
                    if ("TXWRVC0001".equals(jsonObject.getString("code"))) {
                        updateMap.put("check_status", CheckStatusEnum.CHECKING.getCode());
                        updateMap.put("check_task_id", jsonObject.getString("result"));
                        taskId = jsonObject.getString("result");
                    } else {
                        updateMap.put("check_status", CheckStatusEnum.FAILED.getCode());
                    }
                    updateMap.put("check_remark", jsonObject.getString("message"));
                    updateMap.put("check_user_id", userId);
                    updateMap.put("check_user_name", userName);
                    updateMap.put("check_request_time", System.currentTimeMillis());
                } else {
                    updateMap.put("check_status", CheckStatusEnum.FAILED.getCode());
                    updateMap.put("check_remark", "发送验真失败：" + response);
                }
                ticketService.updateTicketByParam(ticketId, ticketCode, updateMap);
                return taskId;
            } else {
                //字段未配置
                //更新验真状态
                updateVerify(ticketId,ticketCode,updateMap,CheckStatusEnum.DEFAULT.getCode(),"当前单证类型验真字段未配置.");
                return taskId;
            }
        } else {
            updateVerify(ticketId,ticketCode,updateMap,CheckStatusEnum.NOT_CHECK.getCode(),"当前单证类型不支持验真.");
            return taskId;
        }
    }

    private void updateVerify(Long ticketId, String ticketCode,Map<String, Object> updateMap,Integer checkStatus, String checkRemark) {
        updateMap.put("check_status", checkStatus);
        updateMap.put("check_remark", checkRemark);
        ticketService.updateTicketByParam(ticketId, ticketCode, updateMap);
    }

    @Override
    public void handleTicketAddFlag(Map<String, Object> entityMap, String ticketCode, Long ticketID, TicketRecogBean recogBean) {
        // Only runs for new tickets with no id yet. The initial value snapshot keeps null fields
        // so later edits can be compared with all original keys.
        if (ticketID == null && entityMap != null) {
            //保存票据的时候，处理原始值
            entityMap.put("ticket_initial_value", JSON.toJSONString(entityMap, SerializerFeature.WriteMapNullValue));
            //不是公共模板
            if(YesOrNoEnum.NO.getCode().equals(recogBean.getIsPublic())){
                return;
            }
            String billCode = StringHelp.safeToString(entityMap.get("bill_code"));
            if (ValidatorUtil.isEmpty(billCode)) {
                return;
            }
            //查询稽核单据
            BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(recogBean.getTenantId(), billCode);
            // Any positive backType on the audit bill marks the new ticket as added.
            if (baseBillEntity != null && baseBillEntity.getBackType() != null && baseBillEntity.getBackType() > 0) {
                //回流过标识1
                entityMap.put("is_add", YesOrNoEnum.YES.getCode());
            }
        }

    }


    @Override
    public boolean deleteImages(Long tenantId, List<Long> imageIds) {
        boolean deleteFlag = imageService.deleteImages(tenantId, imageIds);
        return deleteFlag;
    }


    public void postHandle(Long tenantId, Long useId, String userName, String entityCode, Map<String, Object> entityMap) {
        processMatchAndSubmitBill(tenantId, useId, userName, entityCode, entityMap);

    }


    private void processMatchAndSubmitBill(Long tenantId, Long useId, String userName, String entityCode, Map<String, Object> entityMap) {
        // Logs the whole entity map before matching.
        logger.info("-----processMatchAndSubmitBill,entityMap:{}", JSON.toJSONString(entityMap));
        List<BaseBillEntity> billEntityList = matchBill(tenantId, entityCode, entityMap);
        submitAudit(tenantId, useId, userName, billEntityList);
    }


    @Override
    public List<BaseBillEntity> matchBill(Long tenantId, String entityCode, Map<String, Object> entityMap) {
        List<BaseBillEntity> billEntityList = new ArrayList<>();
        // Attachments are never matched to a bill.
        if (EntityMeta.CompareTicketAttachment.code().equals(entityCode)) {
            return billEntityList;
        }
        String billCode = StringHelp.safeToString(entityMap.get(EntityMeta.CompareTicket.BILL_CODE.code()));
        // A ticket that already has a bill code is already hooked and is not matched again.
        if (ValidatorUtil.isNotEmpty(billCode)) {
            return billEntityList;
        }
        //单据下的主数据、副数据的匹配规则统一为：一张主数据匹配一张副数据
        String ticketCode = NameUtils.firstLowerName(entityCode.replaceAll("compare", ""));
        entityMap.put("ticket_code", ticketCode);
        List<Map<String, Object>> itemList = verifyResultService.getRepeatTicket(tenantId, new JSONObject(entityMap));
        //剔除未挂接
        itemList.removeIf(entry -> ValidatorUtil.isEmpty(entry.get(EntityMeta.Ticket.BILL_CODE.code())));
        if (ValidatorUtil.isEmpty(itemList)) {
            return billEntityList;
        }
        // The second lookup runs on the compare entity code itself, so it finds compare tickets
        // already saved. Their bill codes seed billNos, and findTicket skips those bills.
        entityMap.put("ticket_code", entityCode);
        List<Map<String, Object>> compareItemList = verifyResultService.getRepeatTicket(tenantId, new JSONObject(entityMap));
        //查询出的重复发票中已经存在的单据编号
        List<String> billNos = compareItemList.stream().filter(entry -> ValidatorUtil.isNotEmpty(entry.get(EntityMeta.CompareTicket.BILL_CODE.code()))).map(r -> StringHelp.safeToString(r.get(EntityMeta.CompareTicket.BILL_CODE.code()))).collect(Collectors.toList());

        // More compare tickets than hooked main tickets means every main ticket already has its
        // counterpart, so nothing is matched.
        if (compareItemList.size() > itemList.size()) {
            return billEntityList;
        }

        // Creates one copy per main ticket that has no compare counterpart yet. With 3 hooked main
        // tickets and 1 existing compare ticket, this copies 2 and then relinks the current ticket
        // as the third.
        for (int i = 0; i < itemList.size() - compareItemList.size(); i++) {
            //复制数据
            BaseBillEntity matchBill = findAndCopyData(tenantId, billNos, itemList, entityMap);
            billEntityList.add(matchBill);
        }
        //修改自身票据
        BaseBillEntity matchBill = findAndUpdateSelf(tenantId, billNos, itemList, entityMap);
        billEntityList.add(matchBill);
        return billEntityList;

    }


    /**
     * @apiNote 复制数据并匹配单据
     */
    public BaseBillEntity findAndCopyData(Long tenantId, List<String> billNos, List<Map<String, Object>> itemList, Map<String, Object> entityMap) {
        Map<String, Object> matchTicketMap = findTicket(billNos, itemList);
        String imageId = StringHelp.safeToString(matchTicketMap.get(EntityMeta.Ticket.IMAGE_ID.code()));
        String billCode = StringHelp.safeToString(matchTicketMap.get(EntityMeta.Ticket.BILL_CODE.code()));
        ImageEntity imageEntity = mainImageService.selectOne(Long.valueOf(imageId));
        // Clearing the id lets saveImages insert a new compare image instead of reusing the main
        // image's id.
        imageEntity.setId(null);
        Long id = imageService.saveImages(Arrays.asList(imageEntity)).get(0);
        // The id is dropped so insertInheritTicketByCode inserts a new compare ticket. The copy
        // takes the current ticket's scan time and an empty repeat tag, and is flagged as a copy.
        matchTicketMap.remove(EntityMeta.CompareTicket.ID.code());
        matchTicketMap.put(EntityMeta.CompareTicket.IMAGE_ID.code(), id);
        matchTicketMap.put(EntityMeta.CompareTicket.SCAN_TIME.code(), MapUtils.getLongValue(entityMap, EntityMeta.Ticket.SCAN_TIME.code()));
        matchTicketMap.put(EntityMeta.CompareTicket.REPEAT_TAG.code(), "");
        //复制票据
        String ticketCode = NameUtils.firstLowerName(NameUtils.cameName("compare_" + StringHelp.safeToString(matchTicketMap.get(EntityMeta.Ticket.TICKET_CODE.code()))));
        matchTicketMap.put(EntityMeta.CompareTicket.TICKET_CODE.code(), ticketCode);
        matchTicketMap.put(EntityMeta.Ticket.COPY_FLAG.code(), true);
        ticketService.insertInheritTicketByCode(ticketCode, matchTicketMap);


        //复制主单据
        String lockKey = String.format("image:matchCompareBill:%s:%s", tenantId, billCode);
        boolean getLock = false;
        try {
            // Lock key is per tenant and bill code, so concurrent matches to the same main bill
            // create at most one compare bill. The arguments are a 5000 ms expiry, 3 tries and a
            // 1000 ms wait.
            getLock = redisUtils.tryGetDistributedLockException(lockKey, lockKey, 5 * 1000, 3, 1000);
        } catch (Exception e) {
            logger.error("redis获取锁失败:" + lockKey, e);
        }

        BaseBillEntity matchBill = null;
        try {
            BaseBillEntity compareBaseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
            matchBill = compareBaseBillEntity;
            // A bill is only created when the lock was taken and no compare bill exists yet. If
            // the lock fails, an existing compare bill is still returned, but a missing one is not
            // created and null is returned.
            if (getLock && compareBaseBillEntity == null) {
                BaseBillEntity baseBillEntity = mainBaseBillService.selectBaseBillByCode(tenantId, billCode);
                baseBillEntity.setId(null);
                // Keeps the main bill's data status in mainBillDataStatus before the copy is reset
                // to the to-be-submitted state.
                baseBillEntity.setMainBillDataStatus(baseBillEntity.getBillDataStatus());
                baseBillEntity.setBillDataStatus(BillDataStatusEnum.TO_BE_SUBMIT.getCode());
                baseBillEntity.setScanUserId(MapUtils.getLong(entityMap, EntityMeta.Ticket.SCAN_USER_ID.code()));
                baseBillEntity.setScanUserName(MapUtils.getString(entityMap, EntityMeta.Ticket.SCAN_USER_NAME.code()));
                baseBillEntity.setScanCreateTime(new Date(MapUtils.getLongValue(entityMap, EntityMeta.Ticket.SCAN_TIME.code())));
                // The compare bill type is "compare_" plus the main bill type, camel-cased with a
                // lower first letter. This matches how the ticket code is built above.
                String billTypeCode = NameUtils.firstLowerName(NameUtils.cameName("compare_" + baseBillEntity.getBillTypeCode()));
                baseBillEntity.setBillTypeCode(billTypeCode);
                Long billId = baseBillService.insertBillData(billTypeCode, BeanUtils.convertJSON(baseBillEntity));
                matchBill = baseBillEntity;
                matchBill.setId(billId);
            }
        } catch (Exception e) {
            logger.error("创建稽核单据异常", e);
        } finally {
            // Release runs even when the lock was not acquired. The lock value equals the key, so
            // release is tried on the same key/value pair either way.
            try {
                redisUtils.releaseDistributedLock(lockKey, lockKey);
            } catch (Exception e) {
                logger.error("redis释放锁失败:" + lockKey, e);
            }
        }

        resetLevel(tenantId, billCode);

        return matchBill;
    }

    /**
     * @apiNote 修改自身票据
     */
    public BaseBillEntity findAndUpdateSelf(Long tenantId, List<String> billNos, List<Map<String, Object>> itemList, Map<String, Object> entityMap) {
        // Unlike findAndCopyData, this checks for a null match because every bill may already be
        // claimed.
        Map<String, Object> matchTicketMap = findTicket(billNos, itemList);
        if (matchTicketMap == null) {
            return null;
        }
        String billCode = StringHelp.safeToString(matchTicketMap.get(EntityMeta.Ticket.BILL_CODE.code()));
        String imageId = StringHelp.safeToString(entityMap.get(EntityMeta.Ticket.IMAGE_ID.code()));
        JSONObject modifyImage = new JSONObject();
        modifyImage.put(EntityMeta.CompareImage.BILL_CODE.code(), billCode);
        // Hooks the current ticket's own image and ticket to the matched bill, copying the used
        // and balance amounts from the matched main ticket.
        imageService.updateByParam(Long.valueOf(imageId), modifyImage);
        TicketEntity modifyTicketEntity = new TicketEntity();
        modifyTicketEntity.setId(StringHelp.safeStringToLong(StringHelp.safeToString(entityMap.get(EntityMeta.CompareTicket.ID.code()))));
        modifyTicketEntity.setBillCode(billCode);
        modifyTicketEntity.setIsHooked(YesOrNoEnum.YES.getCode());
        modifyTicketEntity.setUsedAmount(StringHelp.safeStringToBigDecimal(StringHelp.safeToString(matchTicketMap.get(EntityMeta.CompareTicket.USED_AMOUNT.code()))));
        modifyTicketEntity.setBalanceAmount(StringHelp.safeStringToBigDecimal(StringHelp.safeToString(matchTicketMap.get(EntityMeta.CompareTicket.BALANCE_AMOUNT.code()))));
        ticketService.updateBaseTicket(modifyTicketEntity);

        // The main bill is read before the lock is taken. If no compare bill exists and this read
        // returns null, the setters below throw, and the catch logs the exception.
        BaseBillEntity baseBillEntity = mainBaseBillService.selectBaseBillByCode(tenantId, billCode);
        String lockKey = String.format("image:matchCompareBill:%s:%s", tenantId, billCode);
        boolean getLock = false;
        try {
            getLock = redisUtils.tryGetDistributedLockException(lockKey, lockKey, 5 * 1000, 3, 1000);
        } catch (Exception e) {
            logger.error("redis获取锁失败:" + lockKey, e);
        }

        BaseBillEntity matchBill = null;
        try {
            BaseBillEntity compareBaseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
            matchBill = compareBaseBillEntity;
            if (getLock && compareBaseBillEntity == null) {
                baseBillEntity.setId(null);
                baseBillEntity.setMainBillDataStatus(baseBillEntity.getBillDataStatus());
                baseBillEntity.setBillDataStatus(BillDataStatusEnum.TO_BE_SUBMIT.getCode());
                baseBillEntity.setScanUserId(MapUtils.getLong(entityMap, EntityMeta.Ticket.SCAN_USER_ID.code()));
                baseBillEntity.setScanUserName(MapUtils.getString(entityMap, EntityMeta.Ticket.SCAN_USER_NAME.code()));
                baseBillEntity.setScanCreateTime(new Date(MapUtils.getLongValue(entityMap, EntityMeta.Ticket.SCAN_TIME.code())));
                String billTypeCode = NameUtils.firstLowerName(NameUtils.cameName("compare_" + baseBillEntity.getBillTypeCode()));
                baseBillEntity.setBillTypeCode(billTypeCode);
                Long id = baseBillService.insertBillData(billTypeCode, BeanUtils.convertJSON(baseBillEntity));
                matchBill = baseBillEntity;
                matchBill.setId(id);
            }
        } catch (Exception e) {
            logger.error("创建稽核单据异常", e);
        } finally {
            try {
                redisUtils.releaseDistributedLock(lockKey, lockKey);
            } catch (Exception e) {
                logger.error("redis释放锁失败:" + lockKey, e);
            }
        }

        updateRecogBillInfo(tenantId, billCode);
        return matchBill;
    }

    public Map<String, Object> findTicket(List<String> billNos, List<Map<String, Object>> itemList) {
        Map<String, Object> matchTicketMap = null;
        for (Map<String, Object> map : itemList) {
            String billCode = StringHelp.safeToString(map.get(EntityMeta.CompareTicket.BILL_CODE.code()));
            // Marks the chosen bill code as used by mutating the caller's list, so repeated calls
            // in the matchBill loop and the final findAndUpdateSelf call each pick a different
            // bill. Returns null when every item's bill code is already taken.
            if (!billNos.contains(billCode)) {
                matchTicketMap = map;
                billNos.add(billCode);
                break;
            }
        }
        return matchTicketMap;
    }
}
