/*
 * Gathers helpers used around saving and showing tickets. It checks a ticket for duplicates, using
 * per-ticket-code field lists from a config dictionary, and throttles resends with a Redis
 * counter. It maps recognition JSON onto a special-invoice request through SpEL expressions from a
 * tenant config and saves the request when its flag matches. It also loads an image's tickets with
 * their label names, adds image and file details to invoice JSON, and sets image type and label
 * fields in update maps. Apart from the Redis counter, the methods share only the injected
 * services and the two resend settings.
 */
package com.calnelor.elephant.image.core.domain.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.api.client.util.Lists;
import com.google.common.base.CaseFormat;
import com.google.common.base.Converter;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.label.service.SystemLabelService;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.infrastructure.adapter.FunctionUtil;
import com.calnelor.elephant.image.core.business.infrastructure.domain.UltramanSpecialInvoiceRequest;
import com.calnelor.elephant.image.core.business.infrastructure.port.SpecialInvoiceService;
import com.calnelor.elephant.image.core.business.util.BeanInfoUtil;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.general.core.common.copier.MapCopier;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.imagesaas.entity.SystemLabel;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RAtomicLong;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TicketSupport {

    @Autowired
    protected TicketService ticketService;

    @Autowired
    private MapCopier mapCopier;

    @Autowired
    private EntityServiceWrapper entityService;

    @Autowired
    private SystemLabelService systemLabelService;

    @Autowired
    private ImageService imageService;

    @Autowired
    private ImageFileService imageFileService;

    @Autowired
    private ConfigService configService;

    @Autowired
    private SpecialInvoiceService specialInvoiceService;

    @Autowired
    protected ConfigDictionaryService configDictionaryService;

    @Autowired
    private RedissonClient redissonClient;
    /**
     * Lifetime in seconds of a resend counter, pushed forward on every acquireByLimiter call;
     * defaults to 1.
     */
    @Value("${xforce.resend.expireSecond:1}")
    public Integer resendExpireSecond;
    /**
     * Largest count that acquireByLimiter still allows for one key; defaults to 1.
     */
    @Value("${xforce.resend.maxTimes:1}")
    public Integer resendMaxTimes;

    /**
     * 保存前重复校验
     */
    public void checkRepeatBeforeSave(Long tenantId,Map<String, Object> sourceTicket, JSONObject saveTicket, Consumer<List<Map<String, Object>>> consumer) {
        // The ticket code picks the dictionary item that applies; a code with no item skips the
        // whole check.
        String ticketCode = saveTicket.getString(EntityMeta.Ticket.TICKET_CODE.code());

        //查询重复字段设置
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId,"ticket_repeat_field");
        // Items from the tenant's ticket_repeat_field dictionary are keyed by item code; when
        // codes repeat, the first item wins instead of toMap throwing.
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));

        ConfigDictionaryItem dictionaryItem = dictionaryMap.get(ticketCode);
        //票种无设置直接返回
        if (null == dictionaryItem){
            return;
        }
        // The item value is a comma-separated list of field names, e.g. a,b, that together define
        // a duplicate.
        String configField = dictionaryItem.getItemValue();
        boolean fieldsChanged = anyFieldsChanged(sourceTicket, saveTicket, configField);
        //票种需校验重复字段均无变化直接返回
        if (!fieldsChanged) {
            return;
        }
        RequestBuilder builder = new RequestBuilder();
        List<Map<String, Object>> repeatInvoices = ticketService.getRepeatHookedTicketData(ticketCode, tenantId, saveTicket, configField, builder,false);
        // The consumer runs only when at least one matching ticket is found and receives that
        // list; otherwise the method returns without effect.
        if(CollectionUtils.isEmpty(repeatInvoices)){
            return;
        }
        consumer.accept(repeatInvoices);
    }

    /**
     * Compares each configured field as a string between the stored ticket and the data to save,
     * and stops at the first difference. E.g. with fields a,b, where a is equal and b has changed,
     * it returns true on b. Two nulls count as equal.
     */
    private boolean anyFieldsChanged(Map<String, Object> sourceTicket, JSONObject saveTicket, String configField) {
        List<String> fields = Arrays.stream(configField.split(",")).collect(Collectors.toList());
        for (String field : fields) {
            String source = MapUtils.getString(sourceTicket, field);
            String target = saveTicket.getString(field);
            if (!StringUtils.equals(target,source)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Counts calls per key in Redis and allows them while the count stays within resendMaxTimes.
     * E.g. with a maximum of 1, the first call gets 1 and returns true, and a second call within
     * the window gets 2 and returns false.
     */
    public boolean acquireByLimiter(String key) {
        RAtomicLong atomicLong = redissonClient.getAtomicLong(key);
        // Each call moves the expiry to now plus resendExpireSecond, so a key that keeps being hit
        // keeps its count.
        atomicLong.expire(Instant.now().plusSeconds(resendExpireSecond));
        long value = atomicLong.incrementAndGet();
        return value <= resendMaxTimes;
    }

    /**
     * 保存特殊识别结果到奥特曼
     */
    public void saveSpecialInvoiceToUltraman(Long ticketId,Long tenantId,JSONObject recogJson) {
        // Nothing happens unless the tenant has a non-empty mapping config under this dictionary
        // code.
        String confValue = configService.selectDict(tenantId, DictEnum.DISCERN_ULTRAMAN_MAPPING_CONFIG.getCode());
        //存在映射值生成
        if(ValidatorUtil.isNotEmpty(confValue)){
            // Any failure while mapping or saving is logged with the ticket id and swallowed, so
            // the caller never sees it.
            try {
                saveSpecialByConfig(ticketId, recogJson, confValue);
            } catch (Exception e) {
                log.error("保存特殊票种到奥特曼异常[{}][{}]",ticketId,e.getMessage(),e);
            }
        }
    }

    /**
     * Starts from the recognition JSON converted to the request type, with the ticket id as
     * invoice id. For each entry of the config's main array it computes a value and calls, through
     * BeanInfoUtil, the setter named set plus the capitalized targetField. The config must hold
     * specialInvoiceFlags and main arrays and may hold specialAdditionsMappings.
     */
    private void saveSpecialByConfig(Long ticketId, JSONObject recogJson, String confValue) {
        UltramanSpecialInvoiceRequest request = recogJson.toJavaObject(UltramanSpecialInvoiceRequest.class);
        request.setInvoiceId(GeneralUtil.asString(ticketId));

        JSONObject confJson = JSON.parseObject(confValue);
        JSONArray specialInvoiceFlags = confJson.getJSONArray("specialInvoiceFlags");
        JSONArray mainArray = confJson.getJSONArray("main");

        for (Object main : mainArray) {
            JSONObject jo = (JSONObject) main;
            String targetFiled = jo.getString("targetField");
            String expression = jo.getString("expression");
            String mappingExpression = jo.getString("mappingExpression");
            // targetFieldType defaults to String; only List, in any case, takes the list path
            // below, and every other type passes the single string value to the setter.
            String targetFieldType = StringUtils.defaultString(jo.getString("targetFieldType"),"String");

            // Entries without a targetField are skipped, since no setter name can be built for
            // them.
            if(StringUtils.isBlank(targetFiled)){
                continue;
            }

            // E.g. targetField invoiceNo gives setInvoiceNo.
            String methodName ="set"+StringUtils.capitalize(targetFiled);
            String disField = jo.getString("disField");
            // The value is disField read from the recognition JSON, rewritten by the entry's
            // expression when one is set.
            String value = getValueWithExpression(recogJson, disField, expression);

            if("List".equalsIgnoreCase(targetFieldType)){
                // In list mode that value is parsed as a JSON array of objects.
                List<JSONObject> disSpecialAdditions = JSON.parseArray(value, JSONObject.class);
                List<Map<String,Object>> specialAdditions = Lists.newArrayList();
                if(CollectionUtils.isNotEmpty(disSpecialAdditions)){
                    // With no mappingExpression, the parsed objects are passed on as they are.
                    if (StringUtils.isBlank(mappingExpression)){
                        specialAdditions.addAll(disSpecialAdditions);
                    }else {
                        // The mappingExpression is evaluated against the whole recognition JSON,
                        // with no source field, to pick the mapping id.
                        String mappingId = getValueWithExpression(recogJson, null, mappingExpression);
                        JSONObject specialAdditionsMapping = getByMappingId(mappingId, confJson.getJSONArray("specialAdditionsMappings"));
                        if (null != specialAdditionsMapping){
                            // One map per addition. With 2 entries and 3 additions, 3 maps are
                            // produced.
                            for (JSONObject jsonObject : disSpecialAdditions) {
                                Map<String,Object> m = Maps.newHashMap();
                                jsonObject.forEach((k,v) -> {
                                    // The first mapping item whose disField equals this key is
                                    // used; when none match, an empty object is used, whose null
                                    // expression leaves the value unchanged.
                                    JSONObject mappingItem = specialAdditionsMapping.getJSONArray("mapping").stream().map(JSONObject.class::cast)
                                            .filter(item -> k.equals(item.getString("disField"))).findFirst().orElse(new JSONObject());
                                    String val = getValueWithExpression(jsonObject, k, mappingItem.getString("expression"));
                                    // A key equal to an entry's disField is renamed to its
                                    // targetField, and its own value goes through that entry's
                                    // expression with the addition as #obj; other keys keep their
                                    // own value.
                                    if (k.equals(mappingItem.getString("disField"))){
                                        m.put(mappingItem.getString("targetField") ,val );
                                    }else {
                                        m.put(k ,val);
                                    }

                                });
                                specialAdditions.add(m);
                            }
                        }else {
                            // An id that matches no mapping leaves the parsed objects unmapped.
                            specialAdditions.addAll(disSpecialAdditions);
                        }
                    }
                }
                else {
                    // When the value yields no objects, a single map is built from the chosen
                    // mapping's items instead. Each item's targetField receives its expression
                    // evaluated over the whole recognition JSON.
                    String mappingId = getValueWithExpression(recogJson, null, mappingExpression);
                    JSONObject specialAdditionsMapping = getByMappingId(mappingId, confJson.getJSONArray("specialAdditionsMappings"));
                    if (null != specialAdditionsMapping){
                        Map<String,Object> m = Maps.newHashMap();
                        for (Object mapping : specialAdditionsMapping.getJSONArray("mapping")) {
                            JSONObject mappingItem = (JSONObject) mapping;

                            String type = specialAdditionsMapping.getString("type");
                            // Only a mapping of type dynamic fills entries; for any other type the
                            // map stays empty but is still added below.
                            if ("dynamic".equals(type)){
                                String key =  mappingItem.getString("targetField");
                                String val = getValueWithExpression(recogJson, null, mappingItem.getString("expression"));
                               m.put(key, val);
                            }
                        }
                        specialAdditions.add(m);
                    }
                }

                // The setter receives the list even when it is empty, e.g. when no objects were
                // parsed and no mapping was found.
                BeanInfoUtil.invoke(request, methodName, specialAdditions, UltramanSpecialInvoiceRequest.class);
            }else {
                BeanInfoUtil.invoke(request, methodName, value, UltramanSpecialInvoiceRequest.class);
            }
        }

        //识别的票种标识存在相应标识保存数据到奥特曼
        if(specialInvoiceFlags.stream().map(Object::toString).collect(Collectors.toList()).contains(request.getSpecialInvoiceFlag())){
            specialInvoiceService.saveSpecialInvoice(request);
        }
    }

    /**
     * Returns the first mapping whose id equals mappingId, or null when the array is null or empty
     * or holds no match.
     */
    public static JSONObject getByMappingId(String mappingId, JSONArray specialAdditionsMappings) {
        if (null !=specialAdditionsMappings && !specialAdditionsMappings.isEmpty()){
            for (Object item : specialAdditionsMappings) {
                JSONObject itemJo = (JSONObject) item;
                if(itemJo.getString("id").equals(mappingId)){
                    return itemJo;
                }
            }
        }

        return null;
    }

    /**
     * Reads srcFiled from obj as a string. When an expression is set, it evaluates the expression
     * with SpEL, where #value is that string, #obj is the whole object, and the functions
     * FunctionUtil registers are available. Without an expression the raw value is returned.
     */
    private String getValueWithExpression(JSONObject obj,String srcFiled,String expression) {
        String srcValue = obj.getString(srcFiled);
        String value;
        if(ValidatorUtil.isNotEmpty(expression)){
            ExpressionParser parser = new SpelExpressionParser();
            //使用上下文对象中参数及函数
            StandardEvaluationContext context = new StandardEvaluationContext();
            context.setVariable("value",srcValue);
            context.setVariable("obj",obj);
            FunctionUtil.regFunc(context);
            try {
                // A parse or evaluation error is logged and falls back to the raw value, so a bad
                // expression does not abort the mapping.
                value = parser.parseExpression(expression).getValue(context, String.class);
            } catch (Exception e) {
                log.error("特殊票种映射异常 expression[{}][{}]",expression,e.getMessage(),e);
                value = srcValue;
            }

        }else {
            value = srcValue;
        }
        return value;
    }

    /**
     * Loads the image's tickets oldest first and turns each row into a TicketEntity through the
     * map copier, with an upper-camel to lower-underscore key converter. ticketLabel gets the raw
     * label id string and ticketLabelName the names of those labels. A null imageId or no rows
     * gives an empty list.
     */
    public List<TicketEntity> selectBaseTicketByImageId(IEntityClass entityClass,Long imageId) {
        if(null == imageId){
            return Collections.emptyList();
        }

        RequestBuilder builder = new RequestBuilder()
                .field("image_id", ConditionOp.eq,imageId)
                .sort("create_time","asc");
        final Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either =
                entityService.findByCondition(entityClass,
                        builder.build());
        // Only the row list, the second element of the result tuple, is used.
        final List<Map<String, Object>> tickets = tuple2Either.get()._2();
        if (CollectionUtils.isNotEmpty(tickets)) {
            final List<SystemLabel> systemLabels = getSystemLabels(tickets);
            // Labels are keyed by their id as a string, to match the comma-separated ids stored in
            // each row.
            final Map<String, SystemLabel> systemLabelMap = CollectionUtils.isEmpty(systemLabels) ? Maps.newHashMap() : systemLabels.stream()
                    .collect(Collectors.toMap(systemLabel -> systemLabel.getId().toString(),
                            Function.identity()));
            final Converter<String, String> converter = CaseFormat.UPPER_CAMEL.converterTo(CaseFormat.LOWER_UNDERSCORE);
            return tickets.stream().map(ticket -> {
                final String labelIdsStr = GeneralUtil.asString(ticket.get("systemLabel.id"));

                final TicketEntity ticketEntity = mapCopier.mapToBeanIgnoreMatch(ticket, converter, TicketEntity.class);
                ticketEntity.setTicketLabel(labelIdsStr);
                if (ValidatorUtil.isEmpty(labelIdsStr)) {
                    return ticketEntity;
                }
                // Names are joined with commas in the same order as the ids.
                final String ticketLabelName = Arrays.stream(labelIdsStr.split(","))
                        .map(labelId -> Optional.ofNullable(systemLabelMap.get(labelId))
                                .map(SystemLabel::getLabelName).orElse(null))
                        .collect(Collectors.joining(","));
                ticketEntity.setTicketLabelName(ticketLabelName);
                return ticketEntity;
            }).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * 根据tickets获取标签信息
     */
    public List<SystemLabel> getSystemLabels(List<Map<String, Object>> tickets) {
        // Ids from all rows are gathered into one set so each label is fetched once, e.g. rows
        // holding 1,2 and 2 query ids 1 and 2.
        final Set<Long> labelIds = Sets.newHashSet();
        for (Map<String, Object> ticket : tickets) {
            final String labelIdsStr = GeneralUtil.asString(ticket.get("systemLabel.id"));
            if (ValidatorUtil.isNotEmpty(labelIdsStr)) {
                labelIds.addAll(Arrays.stream(labelIdsStr.split(",")).map(GeneralUtil::asLong).collect(Collectors.toSet()));
            }
        }
        return systemLabelService.selectList(Lists.newArrayList(labelIds));
    }

    /**
     * 重做发票主数据
     */
    public void reBuildInvoiceMain(JSONObject invoiceMain,
                                   TicketEntity ticketEntity,
                                   ImageEntity imageEntity,
                                   String invoiceType) {

        // systemLabelName is filled from the ticket only when the invoice JSON already carries a
        // systemLabelId key.
        if (invoiceMain.containsKey("systemLabelId")) {
            //从ticketLabel转换成systemLabelName
            invoiceMain.put("systemLabelName", ticketEntity.getTicketLabelName());
        }
        invoiceMain.put("invoiceType", invoiceType);
        //处理影像路径
        if (null != imageEntity) {
            invoiceMain.put("imageUrl",imageService.getImageUrl(imageEntity));
            invoiceMain.put("parentImageId", imageEntity.getTicketImageId());
            if(!invoiceMain.containsKey("billEntityCode")){
                invoiceMain.put("billEntityCode", ticketEntity.getBillEntityCode());
            }
            invoiceMain.put("sourceImageUrl", imageEntity.getFileUrl());
            // imageFileUrl is always written when an image exists, as an empty string if the file
            // id is missing or not positive or no file is found; imageFileMd5 is written only when
            // a file is found.
            String imageFileUrl = "";
            if(ValidatorUtil.isNotEmpty(imageEntity.getFileId()) && imageEntity.getFileId() >0){
                ImageFile imageFile = imageFileService.selectOne(imageEntity.getFileId());
                if (ValidatorUtil.isNotEmpty(imageFile)) {
                    imageFileUrl = imageFile.getFileUrl();
                    invoiceMain.put("imageFileMd5",imageFile.getFileMd5());
                }
            }
            invoiceMain.put("imageFileUrl", imageFileUrl);

        }

    }

    /**
     * 票种涉及附件或销货清单时更新图片类型
     */
    public boolean  updateImageTypeWhenAttach(JSONObject update, boolean isUpdateType, String ticketCode, String origTicketCode){
        // Applies only when isUpdateType is set and either the new or the previous ticket code is
        // ticketAttachment or ticketSalesList. E.g. changing from ticketSalesList to another code
        // marks the image as TICKET and sets its ticket image id to 0. Returns whether the update
        // map was changed.
        Stream attachments = Stream.of("ticketAttachment", "ticketSalesList");
        if (isUpdateType && attachments.anyMatch(code -> code.equals(ticketCode) || code.equals(origTicketCode))) {
            update.put(EntityMeta.Image.TICKET_CODE.code(), ticketCode);
            //修改图片类型
            if("ticketAttachment".equals(ticketCode)){
                update.put("image_type", ImageTypeEnum.ATTACHMENT.getCode());
            }else if(("ticketSalesList").equals(ticketCode)){
                update.put("image_type", ImageTypeEnum.SALES.getCode());
            }else{
                update.put("image_type", ImageTypeEnum.TICKET.getCode());
                update.put(EntityMeta.Image.TICKET_IMAGE_ID.code(), 0L);
            }

            return true;
        }
        return false;
    }

    /**
     * 图片类型验证
     */
    public boolean isAttachSales(String ticketCode){
        // Only ticketAttachment matches here; ticketSalesList returns false.
        Stream attachments = Stream.of("ticketAttachment");
        return attachments.anyMatch(code -> code.equals(ticketCode) );
    }

    /**
     * 图片类型验证
     */
    public boolean isAttachSalesImage(Integer imageType) {
        // Only the ATTACHMENT image type matches, compared with equals against its code.
        return Stream.of(ImageTypeEnum.ATTACHMENT).anyMatch(t -> t.getCode().equals(imageType));
    }

    /**
     * Appends each id from systemLabel.id to all_system_labels unless it is already listed, each
     * followed by a comma. E.g. ids 1,2 with an existing value of 2, give 2,1,. Nothing changes
     * when systemLabel.id is absent or holds no ids.
     */
    public void copySystemLabelToAll(JSONObject ticketMap) {
        if(ticketMap.containsKey("systemLabel.id")){
            String[] mainLabelIds = StringUtils.split(ticketMap.getString("systemLabel.id"), ",");
            if(null !=mainLabelIds && mainLabelIds.length >0){
                String allLabelsKey = "all_system_labels";
                String  allLabels = Optional.ofNullable(ticketMap.getString(allLabelsKey)).orElse("");
                for (String mainLabelId : mainLabelIds) {
                    // The list is split again on every pass, so an id repeated within
                    // systemLabel.id is added only once.
                    if(!ArrayUtils.contains(StringUtils.split(allLabels, ","), mainLabelId)){
                        allLabels = allLabels+((mainLabelId+","));
                    }
                }
                ticketMap.put("all_system_labels",allLabels);
            }
        }
    }

}
