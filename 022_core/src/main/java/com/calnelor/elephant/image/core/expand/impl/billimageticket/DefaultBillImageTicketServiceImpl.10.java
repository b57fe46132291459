package com.calnelor.elephant.image.core.expand.impl.billimageticket;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.common.EntityEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.NameUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.system.entity.VerifyEntity;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.label.service.SystemLabelService;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.domain.ticket.TicketDetailService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.util.ImageUtils;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.imagesaas.entity.SystemLabel;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Dispatch(isDefault = true)
@Primary
@Service
public class DefaultBillImageTicketServiceImpl implements BillImageTicketService {


    /**
     * 单据服务
     */
    @Autowired
    protected BaseBillService baseBillService;

    /**
     * 影像服务
     */
    @Autowired
    protected ImageService imageService;

    /**
     * 发票服务
     */
    @Autowired
    protected TicketService ticketService;

    /**
     * 验真工具
     */
    @Autowired
    protected VerifyUtils verifyUtils;

    /**
     * 表单处理服务
     */
    @Autowired
    protected ConfigDictionaryService configDictionaryService;

    /**
     * 发票明细服务
     */
    @Autowired
    protected TicketDetailService ticketDetailService;

    @Autowired
    private SystemLabelService systemLabelService;
    /**
     * 影印件服务
     */
    @Autowired
    protected ImageFileService imageFileService;


    @Autowired
    private com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService newImageService;

    @Autowired
    private com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService
            newTicketService;

    @Override
    public JSONObject getBillInfo(List<Map<String, Object>> billMap, String billTypeCode,
                                  Map<String, ConfigDictionaryItem> dictionaryMap, boolean isCompare) {

        // Compare bills keep their images in a separate entity, so the image lookup must use the
        // matching entity code.
        String imageEntityCode = isCompare ? EntityMeta.CompareImage.code() : EntityMeta.Image.code();
        //根据字典封装单据数据
        JSONObject billInfo;
        if (ValidatorUtil.isNotEmpty(dictionaryMap)) {
            // The "compare" part is stripped from the bill type so compare and normal bills share
            // one dictionary mapping. The first letter is lowered, e.g. "compareReimburse" becomes
            // "reimburse".
            String mappingCode = NameUtils.firstLowerName(org.apache.commons.lang3.StringUtils.replace(billTypeCode, "compare", ""));
            // Only the first row of billMap is used, so an empty list throws here and on every
            // later line that reads billMap.get(0).
            billInfo = configDictionaryService.getDictionaryJson(dictionaryMap, mappingCode, new JSONObject(billMap.get(0)));
        } else {
            Map<String, Object> bill = billMap.get(0);
            JSONObject result = new JSONObject();
            bill.entrySet().forEach(entry -> result.put(NameUtils.firstLowerName(entry.getKey()), entry.getValue()));
            billInfo = result;
        }

        Long tenantId = MapUtils.getLong(billMap.get(0), EntityMeta.BaseBill.TENANT_ID.code());
        Long billImageId = MapUtils.getLong(billMap.get(0), EntityMeta.BaseBill.IMAGE_ID.code());
        // An image id that is null or not positive means the bill has no image, and imageUrl is
        // then left unset.
        if (billImageId != null && billImageId > 0) {
            List<Image> images = newImageService.selectImages(tenantId, Arrays.asList(billImageId), imageEntityCode);
            if (ValidatorUtil.isNotEmpty(images)) {
                billInfo.put("imageUrl", ImageUtils.getImageUrl(images.get(0)));
            }
        }

        return billInfo;
    }

    @Override
    @Deprecated
    public List<Map<String, Object>> getTicketInfo(Long tenantId, String billCode, Integer pageNo, Integer pageSize,
                                                   Map<String, ConfigDictionaryItem> dictionaryMap) {
        // 查询单据下的发票，再按发票关联的影像id查询影像
        List<Map<String, Object>> ticketInfo = Lists.newArrayList();
        List<Map<String, Object>> tickets = ticketService.selectBaseTicketByBillCode(tenantId, billCode, pageNo,
                pageSize, EntityEnum.TICKET_MANY.getCode());
        if (ValidatorUtil.isEmpty(tickets)) {
            return new ArrayList<>();
        }
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);//单据信息
        List<Long> imageIds = tickets.stream()
                .map(ticket -> MapUtils.getLong(ticket, EntityMeta.Ticket.IMAGE_ID.code())).collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(imageIds)) {
            return new ArrayList<>();
        }
        RequestBuilder imageQuery = new RequestBuilder().field(EntityMeta.Image.TENANT_ID.code(),
                ConditionOp.eq, tenantId).field(EntityMeta.Image.ID.code(), ConditionOp.in, imageIds);
        // 影像实体
        List<Map<String, Object>> images = (List<Map<String, Object>>) imageService
                .selectImageByRequestBuilder(imageQuery)._2;
        // toMap throws on a duplicate image id. The key is parsed from its string form, so it
        // matches the Long ids read from the tickets.
        Map<Long, Map<String, Object>> imageMap = images.stream().collect(Collectors.toMap(image ->
                StringHelp.safeStringToLong(String.valueOf(image.get(EntityMeta.Image.ID.code())))
                , image -> image));
        // 查询所有发票的标签
        List<Long> systemLabelIds = Arrays.asList(tickets.stream().map(ticket ->
                StringHelp.safeToString(ticket.get("systemLabel.id"))).collect(Collectors.joining(",")).split(","))
                .stream().map(StringHelp::safeStringToLong).distinct().collect(Collectors.toList());
        List<SystemLabel> systemLabels = systemLabelService.selectList(systemLabelIds);
        // Keys are label ids as strings, so they can be matched directly against the split
        // "systemLabel.id" text.
        Map<String, SystemLabel> systemLabelMap = org.apache.commons.collections4.CollectionUtils.isEmpty(systemLabels)
                ? Maps.newHashMap() :
                systemLabels.stream().collect(Collectors.toMap(systemLabel -> systemLabel.getId().toString(),
                        Function.identity()));

        tickets.forEach(ticket -> {
            Map<String, Object> ticketItem = new JSONObject();
            Long imageId = MapUtils.getLong(ticket, EntityMeta.Ticket.IMAGE_ID.code());
            String ticketCode = MapUtils.getString(ticket, EntityMeta.Ticket.TICKET_CODE.code());
            Map<String, Object> imageEntityMap = imageMap.get(imageId);
            // A ticket whose image is not found among the queried images is skipped entirely and
            // is absent from the result.
            if (ValidatorUtil.isEmpty(imageEntityMap)) {
                return;
            }
            ImageEntity imageEntity = (ImageEntity) BeanUtils.convertObject(imageEntityMap, ImageEntity.class);
            JSONObject invoiceMain;
            if (ValidatorUtil.isNotEmpty(dictionaryMap)) {
                JSONObject image = new JSONObject(imageEntityMap);
                EvaluationContext context = new StandardEvaluationContext();
                context.setVariable("billEntity", baseBillEntity);
                context.setVariable("image", image);
                invoiceMain = configDictionaryService.getDictionaryJson(dictionaryMap, ticketCode, new JSONObject(ticket), context);
            } else {
                JSONObject result = new JSONObject();
                ticket.forEach((key, value) -> result.put(NameUtils.firstLowerName(key), value));
                invoiceMain = result;
            }
            // A ticket that maps to an empty JSON is also dropped.
            if (ValidatorUtil.isEmpty(invoiceMain)) {
                return;
            }

            String invoiceType = MapUtils.getString(ticket, EntityMeta.Ticket.INVOICE_TYPE.code()); //发票类型
            invoiceMain.put("invoiceType", ticketService.getInvoiceType(ticketCode, invoiceType));

            if (null != imageEntity) {
                invoiceMain.put("imageUrl", imageService.getImageUrl(imageEntity));
                invoiceMain.put("parentImageId", imageEntity.getTicketImageId()); //存放母图片Id
                // Keeps a billEntityCode that was already produced by the dictionary mapping, and
                // only falls back to the ticket's own value.
                if (!invoiceMain.containsKey("billEntityCode")) {
                    invoiceMain.put("billEntityCode", MapUtils.getString(ticket, EntityMeta.Ticket.BILL_ENTITY_CODE.code()));
                }

                invoiceMain.put("sourceImageUrl", imageEntity.getFileUrl());

                String imageFileUrl = "";
                // A file id that is not positive means no stored file. imageFileUrl is then
                // written as "" rather than left absent.
                if (ValidatorUtil.isNotEmpty(imageEntity.getFileId()) && imageEntity.getFileId() > 0) {
                    ImageFile imageFile = imageFileService.selectOne(imageEntity.getFileId());
                    if (ValidatorUtil.isNotEmpty(imageFile)) {
                        imageFileUrl = imageFile.getFileUrl();
                        invoiceMain.put("imageFileMd5", imageFile.getFileMd5());
                    }
                }
                invoiceMain.put("imageFileUrl", imageFileUrl);
            }
            if (invoiceMain.containsKey("systemLabelId")) {
                String labelIdsStr = StringHelp.safeToString(ticket.get("systemLabel.id"));
                // Names are joined in the same order as the ids. An id without a known label
                // contributes the text "null" to the joined string.
                String ticketLabelName = Arrays.stream(labelIdsStr.split(",")).map(labelId ->
                        Optional.ofNullable(systemLabelMap.get(labelId)).map(SystemLabel::getLabelName).orElse(null))
                        .collect(Collectors.joining(","));
                invoiceMain.put("systemLabelName", ticketLabelName);
            }
            //根据单证code 查询明细实体组装明细数据
            Long ticketId = MapUtils.getLong(ticket, EntityMeta.Ticket.ID.code());
            String allSystemLabels = MapUtils.getString(ticket, EntityMeta.Ticket.ALL_SYSTEM_LABELS.code());
            List<JSONObject> detailList = getDetailList(ticketId, ticketCode, allSystemLabels, dictionaryMap);
            ticketItem.put("invoiceMain", invoiceMain);
            ticketItem.put("invoiceDetail", detailList);
            ticketInfo.add(ticketItem);
        });
        return ticketInfo;
    }

    /**
     * 单张发票明细信息
     */
    private List<JSONObject> getDetailList(Long ticketId,
                                           String ticketCode, String detailLabelIds, Map<String, ConfigDictionaryItem> dictionaryMap) {
        List<JSONObject> detailList = Lists.newArrayList();
        // The detail entity code is derived from the ticket code, e.g. "ticketPlane" becomes
        // "ticketPlaneDetail". If no such class exists, an empty list is returned.
        String detailCode = ticketCode + "Detail";
        IEntityClass entityClass = ticketDetailService.entityDetailClass(detailCode);
        if (null != entityClass) {
            List<Map<String, Object>> detailEntityList = ticketDetailService.selectTicketDetail(entityClass, ticketId);
            Map<String, SystemLabel> systemLabelMap;
            if (StringUtils.isEmpty(detailLabelIds)) {
                systemLabelMap = Maps.newHashMap();
            } else {
                // Labels are looked up only for the ids in the ticket's all-system-labels field,
                // so a detail label outside that set resolves to "null".
                List<SystemLabel> systemLabels = systemLabelService.selectList(Arrays.stream(detailLabelIds.split(","))
                        .map(GeneralUtil::asLong).collect(Collectors.toList()));
                systemLabelMap = systemLabels.stream().collect(Collectors.toMap(systemLabel -> systemLabel.getId().toString(),
                        Function.identity()));
            }
            detailEntityList.forEach(item -> {
                JSONObject detailJson;
                if (ValidatorUtil.isNotEmpty(dictionaryMap)) {
                    // Uses the same "compare" stripping as the bill mapping, so compare details
                    // share the normal detail mapping.
                    String mappingCode = NameUtils.firstLowerName(org.apache.commons.lang3.StringUtils.replace(detailCode, "compare", ""));
                    detailJson = configDictionaryService.getDictionaryJson(dictionaryMap, mappingCode, item);
                } else {
                    JSONObject result = new JSONObject();
                    item.forEach((key, value) -> result.put(NameUtils.firstLowerName(key), value));
                    detailJson = result;
                }
                // A detail whose label text is blank gets no systemLabelName, unlike the
                // ticket-level handling, which always writes one.
                if (detailJson.containsKey("systemLabelId")) {
                    String labelIdsStr = GeneralUtil.asString(item.get("systemLabel.id"));
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(labelIdsStr)) {
                        String ticketLabelName = Arrays.stream(labelIdsStr.split(",")).map(labelId ->
                                Optional.ofNullable(systemLabelMap.get(labelId)).map(SystemLabel::getLabelName).orElse(null))
                                .collect(Collectors.joining(","));
                        detailJson.put("systemLabelName", ticketLabelName);
                    }
                }

                if (null != detailJson && detailJson.size() > 0) {
                    detailList.add(detailJson);
                }
            });
        }
        return detailList;
    }

    /**
     * 附件发票
     */
    private List<JSONObject> getTicketAttachments(Long tenantId, List<Image> attachImages,
                                                  Map<String, ConfigDictionaryItem> dictionaryMap, Map<Long, ImageFile> imageFileMap, String entityCode) {
        List<JSONObject> ticketAttachmentList = Lists.newArrayList();

        // Assumes distinct image ids, because toMap throws on a repeat.
        Map<Long, Image> imageMap = attachImages.stream().collect(Collectors.toMap(Image::getId, Function.identity()));

        List<Long> attachImageIds = attachImages.stream().map(Image::getId).collect(Collectors.toList());
        List<Map<String, Object>> mapList = newTicketService.selectTicketByImageIds(tenantId, attachImageIds, entityCode);
        mapList.forEach(item -> {
            String ticketCode = MapUtils.getString(item, EntityMeta.Ticket.TICKET_CODE.code());
            JSONObject detailJson = configDictionaryService.getDictionaryJson(dictionaryMap, ticketCode, item);
            if (null != detailJson && detailJson.size() > 0) {
                // Reads the raw "image_id" column. If a ticket's image is absent from
                // attachImages, the next lines throw.
                Image imageEntity = imageMap.get(Long.valueOf(item.get("image_id").toString()));
                detailJson.put("imageUrl", ImageUtils.getImageUrl(imageEntity));
                detailJson.put("sourceImageUrl", imageEntity.getFileUrl());
                ImageFile imageFile = imageFileMap.get(imageEntity.getFileId());
                // A missing file record yields "" so the key is always present.
                detailJson.put("imageFileUrl", imageFile != null ? imageFile.getFileUrl() : "");
                ticketAttachmentList.add(detailJson);
            }
        });
        return ticketAttachmentList;
    }

    /**
     * 验真
     */
    @Override
    public String checkedVerifyNew(Long tenantId, Long ticketId, String ticketCode,
                                   Map<String, Object> entityMap, Long userId, String userName) {
        // Stays empty unless the verify service accepts the request. Callers get "" for every
        // early exit, including a null entityMap, where nothing is written.
        String taskId = "";
        if (null == entityMap) {
            return taskId;
        }
        Map<String, Object> updateMap = Maps.newHashMap();
        // Starts every update by clearing check_task_id, so a ticket that ends in any non-CHECKING
        // status never keeps a task id from an earlier attempt. updateVerify reuses this same map.
        updateMap.put("check_task_id", "");

        //获取单证验真配置字典
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
        // Duplicate item codes keep the first item, so a repeated code in the dictionary does not
        // throw.
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream()
                .collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, item -> item, (k1, k2) -> k1));

        if (ValidatorUtil.isEmpty(entityMap.get(EntityMeta.Ticket.INVOICE_TYPE.code()))) {
            //单证类型不存在不支持验真
            updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
            return taskId;
        }
        String newTicketCode = entityMap.get(EntityMeta.Ticket.INVOICE_TYPE.code()).toString();
        // The lookup key is the entity's invoice type, not the ticketCode parameter, while the
        // update still targets ticketCode.
        if (null == dictionaryMap || dictionaryMap.get(newTicketCode) == null) {
            updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
            return taskId;
        }
        ConfigDictionaryItem dictionaryItem = dictionaryMap.get(newTicketCode);
        if (!dictionaryItem.isCheckVerify()) {
            // 字典单证验真配置为不验真
            updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
            return taskId;
        }
        if (ValidatorUtil.isNotEmpty(dictionaryItem.getVerifyExpression())) {
            ExpressionParser parser = new SpelExpressionParser();
            EvaluationContext context = new StandardEvaluationContext();
            context.setVariable("obj", entityMap);
            // Only plane tickets get their detail rows exposed to the expression as #details.
            // Expressions for other ticket codes can only use #obj.
            if (EntityMeta.TicketPlane.code().equals(ticketCode)) {
                IEntityClass entityClass = ticketDetailService.entityDetailClass(EntityMeta.TicketPlaneDetail.code());
                context.setVariable("details", ticketDetailService.selectTicketDetail(entityClass, ticketId).stream()
                        .map(item -> new JSONObject(item)).collect(Collectors.toList()));
            }
            // Unboxes the SpEL result, so an expression that evaluates to null throws instead of
            // being read as false. A false result marks the ticket NOT_CHECK and sends no verify
            // request.
            boolean verifyExpression = parser.parseExpression(dictionaryItem.getVerifyExpression()).getValue(context, Boolean.class);
            if (!verifyExpression) {
                updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.NOT_CHECK.getCode(), "当前单证类型不支持验真.");
                return taskId;
            }
        }
        //获取验真字段
        JSONObject verifyJson = configDictionaryService.getDictionaryJson(dictionaryItem.getVerifyFields(), entityMap);
        // An empty field mapping leaves the status as DEFAULT rather than NOT_CHECK, so it stays
        // apart from types that are configured not to verify.
        if (null == verifyJson || verifyJson.size() == 0) {
            //验真字段未配置
            updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.DEFAULT.getCode(), "当前单证类型验真字段未配置.");
            return taskId;
        }
        //发送验真
        String response = verifyUtils.sendVerifyRequest(tenantId,
                JSONObject.parseObject(verifyJson.toJSONString(), VerifyEntity.class));
        // An empty response is treated as the service not answering and stored as FAILED, and
        // taskId stays "".
        if (StringHelp.safeIsEmpty(response)) {
            //发送验真失败
            updateVerify(ticketId, ticketCode, updateMap, CheckStatusEnum.FAILED.getCode(), "发送验真失败，服务未响应请稍后重试.");
            return taskId;
        }
        //发送验真成功，修改验真状态为验真中
        JSONObject jsonObject = JSONObject.parseObject(response);
        // A response that does not parse to an object with a "code" is stored as FAILED with the
        // raw response in the remark. No user or request time is recorded on this path.
        if (null == jsonObject || jsonObject.getString("code") == null) {
            //发送验真失败
            updateMap.put("check_status", CheckStatusEnum.FAILED.getCode());
            updateMap.put("check_remark", "发送验真失败：" + response);
        } else {
            // Only this response code counts as an accepted verify request. Its "result" becomes
            // the task id stored on the ticket and returned, and any other code is marked FAILED.
            // The remark, user and request time are written in both cases.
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
        }
        // This is the single write for every path that reaches the verify request.
        ticketService.updateTicketByParam(ticketId, ticketCode, updateMap);
        return taskId;
    }

    /**
     * Writes status and remark into the caller's map, so any earlier entries, such as the cleared
     * task id, are persisted together with them.
     */
    private void updateVerify(Long ticketId, String ticketCode, Map<String, Object> updateMap, Integer checkStatus,
                              String checkRemark) {
        updateMap.put("check_status", checkStatus);
        updateMap.put("check_remark", checkRemark);
        ticketService.updateTicketByParam(ticketId, ticketCode, updateMap);
    }

    /**
     * 处理增票与变票标识
     */
    private void handleAddAndChangeFlag(Long tenantId, String billCode, JSONObject jsonObject) {
        // Any missing input leaves the JSON unchanged instead of writing zero flags.
        if (tenantId == null || ValidatorUtil.isEmpty(billCode) || jsonObject == null) {
            return;
        }
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("is_add", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .build();
        Integer addCount = ticketService.countByCondition("ticket", queryRequest);

        queryRequest = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("is_change", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .build();
        Integer changeCount = ticketService.countByCondition("ticket", queryRequest);

        // Collapses the counts into 0/1 flags. A bill with any added ticket gets is_add = 1, and
        // the same rule applies to changed tickets and is_change.
        jsonObject.put("is_add", addCount > 0 ? 1 : 0);
        jsonObject.put("is_change", changeCount > 0 ? 1 : 0);
    }


}
