package com.calnelor.elephant.wilmar.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.OperateEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageExceptionStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.wilmar.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageReturnService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Primary
@Dispatch(isDefault = true)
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
    protected ImageReturnService imageReturnService;

    @Autowired
    protected ConfigSettingsService configSettingsService;

    @Autowired
    protected ConfigDictionaryService configDictionaryService;

    @Autowired
    private OrgUtils orgUtils;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private void checkLegalPerson(Long tenantId, String ticketCode,JSONObject entityJson, Map<String, ConfigDictionaryItem> dictionaryMap, StringBuffer exceBuffer, StringBuffer warnBuffer) {
        boolean isSupport = configSettingsService.select(tenantId, "ticket_is_check_legalperson", Boolean.class, false);
        if (!isSupport) {
            return;
        }
        // The dictionary is loaded on demand when the caller passes null. When duplicate item
        // codes appear, the first item wins.
        if (null == dictionaryMap) {
            List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
            dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        }
        String newTicketCode = ticketCode;
        // A dictionary entry keyed by ticket code plus "_" plus the invoice type takes the place
        // of the plain ticket code. If no such key exists, the check is skipped; there is no
        // fallback to the plain code.
        if (entityJson.containsKey("invoice_type") && entityJson.get("invoice_type") != null) {
            newTicketCode = ticketCode + "_" + entityJson.get("invoice_type").toString();
        }
        if (null != dictionaryMap && dictionaryMap.get(newTicketCode) != null) {
            ConfigDictionaryItem dictionaryItem = dictionaryMap.get(newTicketCode);
            if (!dictionaryItem.isCheckLegal()) {
                return;
            }
            String taxNum = "";
            if (entityJson.get("purchaser_tax_no0") != null) {
                taxNum = entityJson.get("purchaser_tax_no0").toString();
            }
            String taxNumName = "";
            if (entityJson.get("purchaser_name0") != null) {
                taxNumName = entityJson.get("purchaser_name0").toString();
            }
            try {
                if (ValidatorUtil.isNotEmpty(taxNum)) {
                    // For this one tax number the name is compared against a fixed list instead of
                    // the org lookup. Full-width parentheses are turned into ASCII on both sides
                    // first, so the two bracket styles compare equal.
                    if ("91000000000000000X".equals(taxNum)) {
                        String finalTaxNumName = taxNumName.replaceAll("（", "(").replaceAll("）", ")");
                        boolean flag = Arrays.asList("示范软件服务社", "样本（某市）网络工作室").stream().map(companyName -> companyName.replaceAll("（", "(").replaceAll("）", ")")).anyMatch(companyName -> (companyName.equals(finalTaxNumName)));
                        if (!flag) {
                            warnBuffer.append("购方名称与维护的购方信息不一致，请核实;");
                        }
                        return;
                    }
                    // 查询法人主数据
                    Map<String, String> params = new HashMap<>();
                    params.put("tenantId", String.valueOf(tenantId));
                    params.put("taxNum", taxNum);
                    JSONArray orgs = orgUtils.getOrgs(tenantId, params);
                    if (ValidatorUtil.isNotEmpty(orgs)) {
                        JSONObject org = orgs.getJSONObject(0);
                        String companyName = org.getString("companyName");
                        // 法人主数据名称
                        companyName = companyName.replaceAll("（", "(").replaceAll("）", ")");
                        taxNumName = taxNumName.replaceAll("（", "(").replaceAll("）", ")");
                        if (!companyName.equalsIgnoreCase(taxNumName)) {
                            warnBuffer.append("购方名称与维护的购方信息不一致，请核实;");
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                logger.error("法人主数据检测异常", e);
                if (YesOrNoEnum.YES.getCode().equals(dictionaryItem.getLegalLevel())) {
                    exceBuffer.append("法人主数据检测异常;");
                } else if (YesOrNoEnum.NO.getCode().equals(dictionaryItem.getLegalLevel())) {
                    warnBuffer.append("法人主数据检测异常;");;
                }
                return;
            }
            // This is reached when the tax number is empty or when the org lookup returns no rows.
            // Both cases are reported as an unknown purchaser tax number.
            if (YesOrNoEnum.YES.getCode().equals(dictionaryItem.getLegalLevel())) {
                exceBuffer.append("购方税号不存在，请核实发票或扫描信息是否正确;");
            } else if (YesOrNoEnum.NO.getCode().equals(dictionaryItem.getLegalLevel())) {
                warnBuffer.append("购方税号不存在，请核实发票或扫描信息是否正确;");
            }
        }
    }

    /**
     * 检验台账主数据中字段与其他数据相同
     *
     * @param ticketList     主数据列表
     * @param billMap        台账数据
     * @param firstField     台账主数据字段名
     * @param secondField    其他字段名
     * @return 是否通过检测
     */
    private boolean checkOperatorEq(List<Map<String, Object>> ticketList, Map<String, Object> billMap, String firstField, String secondField) {
        boolean checkResult = true;
        // Each ticket must match the bill field. A missing key on either side fails the check at
        // once. An empty ticket list passes.
        for (Map<String, Object> ticketMap : ticketList) {
            if (billMap.containsKey(firstField) && ticketMap.containsKey(secondField)) {
                if (!billMap.get(firstField).equals(ticketMap.get(secondField))) {
                    checkResult = false;
                }
            } else {
                checkResult = false;
                break;
            }
        }
        return checkResult;
    }

    /**
     * 检验台账主数据中字段总和等于其他数据
     *
     * @param ticketList     主数据列表
     * @param billMap        台账数据
     * @param firstField     台账主数据字段名
     * @param secondField    其他字段名
     * @return 是否通过检测
     */
    private boolean checkOperatorSum(List<Map<String, Object>> ticketList, Map<String, Object> billMap, String firstField, String secondField) {
        boolean checkResult = true;
        BigDecimal sumField = BigDecimal.ZERO;
        for (Map<String, Object> ticketMap : ticketList) {
            if (billMap.containsKey(firstField) && ticketMap.containsKey(secondField)) {
                // This tests the bill map under secondField, not firstField. A bill without that
                // key, or with an empty value, fails the sum.
                if (ValidatorUtil.isEmpty(StringHelp.safeToString(billMap.get(secondField)))) {
                    checkResult = false;
                    break;
                }
                // Ticket values that are empty are skipped. Any other value must parse as a
                // BigDecimal.
                if (ValidatorUtil.isNotEmpty(StringHelp.safeToString(ticketMap.get(secondField)))) {
                    sumField = sumField.add(new BigDecimal(String.valueOf(ticketMap.get(secondField))));
                }
            } else {
                checkResult = false;
                break;
            }
        }

        if (ValidatorUtil.isEmpty(StringHelp.safeToString(billMap.get(firstField)))) {
            return false;
        }

        BigDecimal billField = new BigDecimal(String.valueOf(billMap.get(firstField)));
        // compareTo ignores scale, so 10.0 equals the sum 4.50 + 5.5.
        if (billField.compareTo(sumField) != 0) {
            checkResult = false;
        }
        return checkResult;
    }

    @Override
    public void resetLevel(String batchNo, Long createUserId) {
        List<ImageEntity> imageEntities = imageService.selectNoRelImageByBatchNoCreateUserId(createUserId, batchNo);
        // Levels are recomputed only when every image in the batch has finished recognition. One
        // pending image skips the whole batch.
        if (imageEntities.stream().anyMatch(image -> (!RecStatusEnum.FINISH_REC.getCode().equals(image.getRecStatus())))) {
            logger.info("批次未完全识别，取消层级计算。批次：【{}】,用户id: 【{}】", batchNo, createUserId);
            return;
        }
        logger.info("重算层级数据：批次：【{}】,{}条", batchNo, imageEntities.size());
        // A null bill code means groups before the first BILL image are not hooked to any bill.
        resetLevel(imageEntities, null);
    }

    @Override
    public void resetLevel(Long tenantId, String billCode) {
        List<ImageEntity> imageEntities = imageService.selectImageByBillCode(tenantId, billCode);
        if (imageEntities.stream().anyMatch(image -> (!RecStatusEnum.FINISH_REC.getCode().equals(image.getRecStatus())))) {
            logger.info("单据未完全识别，取消层级计算。单据号：" + billCode);
            return;
        }
        logger.info("重算层级数据：租户【{}】单号【{}】,{}条", tenantId, billCode, imageEntities.size());
        resetLevel(imageEntities, billCode);
    }

    @Override
    public void resetLevel(List<ImageEntity> imageEntities, String billCode) {
        // A null or empty list does nothing, and the sales-list update is skipped as well.
        if (ValidatorUtil.isEmpty(imageEntities)) {
            return;
        }
        // 台账属性默认为公有
        Long billImageId = 0L;
        Long ticketImageId = 0L;
        Integer isPublic = 1;

        // All images are assumed to share the tenant of the first entry.
        Long tenantId = imageEntities.get(0).getTenantId();
        Map<Long, Long> attachImages = new HashMap<>();
        List<Long> imageIds = new ArrayList<>();
        // The list order carries the hierarchy. A BILL image opens a new group, and the following
        // TICKET or MANY images become the current ticket. Each ATTACHMENT is attached to the most
        // recent ticket, or to 0 if none has appeared since the last bill.
        for (int i = 0; i < imageEntities.size(); i++) {
            ImageEntity entity = imageEntities.get(i);
            switch (ImageTypeEnum.fromCode(entity.getImageType())) {
                case BILL:
                    // 上一台账单号挂接影像
                    if (ValidatorUtil.isNotEmpty(billCode)) {
                        // When a new BILL image starts, the ids gathered since the previous bill
                        // are hooked to the previous bill code first. Only then is the list
                        // cleared and the bill code replaced by the one looked up for this image.
                        if (!imageIds.isEmpty()) {
                            autoHookImages(tenantId, billCode, imageIds, isPublic);
                        }
                    }
                    imageIds.clear();
                    // 查询当前的单据号
                    BaseBillEntity billEntity = baseBillService.selectBillDataByImageId(entity.getId());
                    // If no bill is found for this image, the bill code becomes null. Images up to
                    // the next BILL image are then not hooked to any bill.
                    billCode = billEntity != null ? billEntity.getBillCode() : null;
                    // 台账属性 默认公共
                    isPublic = entity.getIsPublic();
                    billImageId = entity.getId();
                    ticketImageId = 0L;
                    break;
                case TICKET:
                case MANY:
                    // 维护当前的 票据图片id
                    billImageId = 0L;
                    ticketImageId = entity.getId();
                    break;
                case ATTACHMENT:
                    // Attachments keep the bill image id that is current, and their ticket id is
                    // also stored in attachImages for the sales-list update at the end.
                    attachImages.put(entity.getId(), ticketImageId);
                    break;
                default:
                    // Image types outside the listed cases reset both ids to 0. Later attachments
                    // then hang from no ticket until another ticket appears.
                    billImageId = 0L;
                    ticketImageId = 0L;
                    break;
            }
            // An image is rewritten only when its computed bill image id or ticket image id
            // differs from the stored pair, so rerunning over an already levelled batch issues no
            // level updates.
            boolean updateFlag = !billImageId.equals(entity.getBillImageId()) || !ticketImageId.equals(entity.getTicketImageId());
            if (updateFlag) {
                // 如果 台账Id或者 票据图片ID 与已经维护的层级数据不同，则更新层级数据
                imageService.updateImageLevel(entity.getId(),entity.getImageType(), billImageId,ticketImageId);
                if (ImageTypeEnum.ATTACHMENT.getCode().equals(entity.getImageType())) {
                    setAnnexOrgId(tenantId, billCode, ticketImageId, new JSONObject(), entity.getId());
                }
            }
            // Every image, the BILL image itself included, joins the group that is hooked to the
            // current bill code.
            imageIds.add(entity.getId());
        }
        // 台账单号挂接影像
        if (ValidatorUtil.isNotEmpty(billCode)) {
            if (!imageIds.isEmpty()) {
                autoHookImages(tenantId, billCode, imageIds, isPublic);
            }
        }

        // 更新 销货清单 的层级数据 ： 更新票据图片ID
        ticketService.updateSalesListTicketImageId(tenantId, attachImages);
    }

    @Override
    public boolean backBillInfoAndLog(List<String> billCodes, Integer backType, Integer backReason, String backRemark, Long createUser, String userName, Long tenantId) {
        // Logs are written only when the back update changed at least one row. Each code then gets
        // a bill-level log, plus one log per image already in BACK status, carrying that image's
        // own reason and remark.
        if (baseBillService.backBillInfo(tenantId, billCodes, backType, backReason, backRemark, userName) > 0) {
            billCodes.stream().forEach(billCode -> {
                BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
                if (ValidatorUtil.isNotEmpty(baseBillEntity)) {
                    //添加退单日志表记录
                    imageReturnService.insertImageBack(imageReturnService.setImageReturnEntity(tenantId, billCode, null,
                            backType, backReason, backRemark, createUser, userName, false));
                }
                List<ImageEntity> imageEntities = imageService.selectImageByBillCode(tenantId, billCode);
                if (!CollectionUtils.isEmpty(imageEntities)) {
                    List<ImageEntity> returnImageList = imageEntities.stream().filter(r -> ImageReturnStatusEnum.BACK.getCode().equals(r.getReturnStatus())).collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(returnImageList)) {
                        returnImageList.forEach(r -> {
                            //添加退单日志表记录
                            imageReturnService.insertImageBack(imageReturnService.setImageReturnEntity(tenantId, "", r.getId(),
                                    backType, r.getReturnReason(), r.getReturnRemark(), createUser, userName, false));
                        });
                    }
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public void updateManyExceWarnData(Long imageID) {
        List<TicketEntity> entityList = ticketService.selectBaseTicketByImageID(imageID);
        if (CollectionUtils.isEmpty(entityList) || !(entityList.size() > 0)) {
            return;
        }
        Long manyId = 0L;
        Integer exceNum = 0;
        Integer warnNum = 0;
        Integer imageNum = 0;
        StringBuffer exceBuffer = new StringBuffer();
        StringBuffer warnBuffer = new StringBuffer();
        for (TicketEntity r : entityList) {
            // The "ticketMany" row is the parent record. It only supplies the id to update and is
            // left out of the counts and messages.
            if ("ticketMany".equals(r.getTicketCode())) {
                //1 查询得到多票连续识别ID
                Map<String, Object> entityMap = ticketService.selectByParentTicketID("ticket",r.getTicketCode(),r.getId());
                if (null != entityMap) {
                    manyId = Long.valueOf(entityMap.get("id").toString());
                }
                continue;
            }
            //2 统计异常票据数及异常信息
            if (YesOrNoEnum.YES.getCode().equals(r.getExceptionStatus())) {
                exceNum++;
            }
            if (!StringHelp.safeIsEmpty(r.getExceptionInfo())) {
                exceBuffer.append(r.getExceptionInfo());
            }
            //3 统计警告票据数及警告信息
            if (YesOrNoEnum.YES.getCode().equals(r.getWarningStatus())) {
                warnNum++;
            }
            if (!StringHelp.safeIsEmpty(r.getWarningInfo())) {
                warnBuffer.append(r.getWarningInfo());
            }
            imageNum++;
        }
        // Totals are written only when a parent record was found. Otherwise the counts are
        // dropped.
        if (manyId > 0) {
            ticketService.updateTicketByParam(manyId, "ticketMany",
                    ticketService.setTicketManyEntity(exceNum,warnNum,exceBuffer,warnBuffer,imageNum));
        }
    }

    @Override
    public void updateImageExceWarnData(Long tenantId, Long imageID) {
        List<TicketEntity> entityList = ticketService.selectBaseTicketByImageID(imageID);
        if (CollectionUtils.isEmpty(entityList)) {
            return;
        }
        StringBuffer exceBuff = new StringBuffer();
        StringBuffer warnBuff = new StringBuffer();
        StringBuffer relExceBuff = new StringBuffer();
        StringBuffer relwarnBuff = new StringBuffer();
        //1 遍历业务票据更新影像的异常状态
        entityList.stream().filter(r -> !"ticketMany".equals(r.getTicketCode())).forEach(r -> {
            if (ValidatorUtil.isNotEmpty(r.getExceptionInfo())) {
                exceBuff.append(r.getExceptionInfo());
            }
            if (ValidatorUtil.isNotEmpty(r.getRelExceptionInfo())) {
                relExceBuff.append(r.getRelExceptionInfo());
            }
            if (ValidatorUtil.isNotEmpty(r.getWarningInfo())) {
                warnBuff.append(r.getWarningInfo());
            }
            if (ValidatorUtil.isNotEmpty(r.getRelWarningInfo())) {
                relwarnBuff.append(r.getRelWarningInfo());
            }
        });

        Integer status = ImageExceptionStatusEnum.NO.getCode();
        // Related exceptions and warnings affect the status, but only the ticket's own texts are
        // stored on the image. Having both kinds gives ERROR_AND_WARNING.
        if (ValidatorUtil.isNotEmpty(exceBuff.toString() + relExceBuff.toString())) {
            status = ImageExceptionStatusEnum.ERROR.getCode();
        }
        if (ValidatorUtil.isNotEmpty(warnBuff.toString() + relwarnBuff.toString())) {
            if (ImageExceptionStatusEnum.ERROR.getCode().equals(status)) {
                status = ImageExceptionStatusEnum.ERROR_AND_WARNING.getCode();
            } else {
                status = ImageExceptionStatusEnum.WARNING.getCode();
            }
        }

        ImageEntity update = new ImageEntity();
        update.setId(imageID);
        update.setExceptionStatus(status);
        update.setExceptionInfo(exceBuff.toString());
        update.setWarningInfo(warnBuff.toString());
        imageService.updateImageSelective(update);
    }

    @Override
    public boolean unhookImages(Long tenantId, String billCode, List<Long> imageIds) {
        // Cleanup runs only after a successful unhook: reuse and repeat marks are cleared, ticket
        // bill codes are reset to null, and the bill is queued for exception recalculation.
        boolean flag = imageService.unhookImages(tenantId, billCode, imageIds);
        if (flag) {
            // 取消重复复用的票据
            this.checkTicketRepeatAndReuse(tenantId, imageIds, OperateEnum.UN_HOOK, billCode);
            // 更新票据信息
            ticketService.updateBaseTicketBillCodeByImageIds(imageIds, tenantId, null);

            Map<String, Object> paramMap = Maps.newHashMap();
            paramMap.put("tenantId", tenantId);
            paramMap.put("billCode", billCode);
            paramMap.put("source", "影像脱挂重算单据");
            rabbitmqUtils.sendByDirectExchange("billTicketExceptionQueue", paramMap);
        }
        return flag;
    }

    @Override
    public void checkDeleteImage(Long tenantId, List<Long> imageIds) {
        List<TicketEntity> entityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);

        if (CollectionUtils.isEmpty(entityList)) {
            imageService.deleteImages(tenantId, imageIds);
        } else {
            // Images that still have tickets are kept. Only images with no ticket row are deleted.
            List<Long> tempIdList = imageIds.stream().filter(r -> !entityList.stream().anyMatch(i -> i.getImageId().equals(r))).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(tempIdList)) {
                imageService.deleteImages(tenantId, tempIdList);
            }
        }
    }

}
