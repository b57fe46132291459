/*
 * Maps a recognition result (a JSON object) onto entity fields using tenant-configured mapping
 * dictionaries, and reads, counts, creates, updates and deletes image records stored under an
 * entity code the caller passes in. The public mapping method picks a mapping using the tenant's
 * settings and hands it to the private recursive mapping. That method walks the mapping's items,
 * recurses into nested arrays and can apply a SpEL expression to each value. The query methods
 * build a ConditionQueryRequest with RequestBuilder, most of them scoped by tenant id. They send
 * it through either PlainEntityServiceWrapper or UltramanDataStoreFacadeWrapper, the latter after
 * loading the entity by code; no state is kept between calls.
 */
package com.calnelor.elephant.image.core.business.application.collect.image.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.image.domain.DiscernMapping;
import com.calnelor.elephant.image.core.business.application.collect.image.domain.MappingResult;
import com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.general.ultraman.store.UltramanDataStoreFacadeWrapper;
import com.calnelor.imagesaas.dict.CalculateStatus;
import com.calnelor.imagesaas.dict.ImageType;
import com.calnelor.imagesaas.dict.RecStatus;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.ConfigSettings;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name "newImageService"; Lombok's all-args constructor injects the
 * three final collaborators.
 */
@Service("newImageService")
@AllArgsConstructor
public class ImageServiceImpl implements ImageService {
    private static final Logger log = LoggerFactory.getLogger(ImageServiceImpl.class);
    /**
     * Source of the tenant's ConfigSettings and of the discern-mapping dictionary entries.
     */
    private final ConfigService configService;
    private final PlainEntityServiceWrapper plainEntityService;
    private final UltramanDataStoreFacadeWrapper ultramanDataStoreFacadeWrapper;

    /**
     * Returns an empty MappingResult when discern is empty, the tenant has no settings or no
     * discern entity codes, or no mapping entries exist. Otherwise a mapping is eligible when its
     * comma-separated documentType list contains the result's documentType and the tenant's
     * comma-separated entity codes contain its entity code. Example: documentType "inv", a mapping
     * with documentType "inv,rcpt" and entityCode "a", and tenant codes "a,b" match.
     */
    @Override
    public MappingResult mapping(Long tenantId, JSONObject discern) {
        if (ValidatorUtil.isEmpty(discern)) {
            return new MappingResult();
        }

        // 租户识别模型配置
        ConfigSettings configSettings = this.configService.selectSettings(tenantId);
        if (configSettings == null
                || ValidatorUtil.isEmpty(configSettings.getDiscernEntityCodes())) {
            return new MappingResult();
        }

        // If the key is absent this is null, and no split token equals null, so no mapping matches
        // and an empty result comes back.
        String documentType = discern.getString("documentType");

        // 映射配置
        List<DiscernMapping> mappings = this.configService.selectDict(tenantId, DictEnum.DISCERN_MAPPING_CONFIG.getCode(), DiscernMapping.class);
        if (ValidatorUtil.isEmpty(mappings)) {
            return new MappingResult();
        }

        // Tokens are compared exactly after split, so a list written as "a, b" yields " b", which
        // does not match "b".
        return mapping(mappings, mappingItem ->
                ValidatorUtil.isNotEmpty(mappingItem.getDocumentType()) && Arrays.asList(mappingItem.getDocumentType()
                        .split(",")).contains(documentType)
                        && Arrays.asList(configSettings
                        .getDiscernEntityCodes().split(",")).contains(mappingItem.getEntityCode()), discern);
    }

    /**
     * 映射：取第一个满足条件的映射配置，将识别结果转换为实体字段
     */
    private MappingResult mapping(List<DiscernMapping> mappings, Predicate<DiscernMapping> predicate, JSONObject discern) {
        JSONObject result = new JSONObject();

        // findFirst means dictionary order decides which mapping wins when several pass the
        // predicate.
        Optional<DiscernMapping> mappingOptional = mappings.stream().filter(predicate).findFirst();
        if (!mappingOptional.isPresent()) {
            return new MappingResult();
        }
        DiscernMapping discernMapping = mappingOptional.get();

        // Each item is either nested (it has a mapping entity code) or scalar; the lambda's bare
        // returns skip to the next item.
        discernMapping.getItems().forEach(item -> {
            // 内嵌识别结果
            if (ValidatorUtil.isNotEmpty(item.getMappingEntityCode())) {
                // For a nested item, srcField names a JSON array; each element is mapped again
                // against the mapping whose entityCode equals the item's mappingEntityCode, and
                // only its data is kept.
                JSONArray values = discern.getJSONArray(item.getSrcField());
                // A missing or empty array leaves the entity field out of the result entirely.
                if (ValidatorUtil.isEmpty(values)) {
                    return;
                }

                List<JSONObject> items = values.stream().map(itemValue -> mapping(mappings,
                        mappingItem -> ValidatorUtil.isNotEmpty(mappingItem.getEntityCode()) &&
                                mappingItem.getEntityCode().equals(item.getMappingEntityCode()), (JSONObject)itemValue).getData())
                        .collect(Collectors.toList());
                result.put(item.getEntityField(), items);
                return;
            }

            // For a scalar item, getString reads the source field as text; an empty value falls
            // back to the item's default.
            String value = discern.getString(item.getSrcField());
            if (ValidatorUtil.isEmpty(value)) {
                value = item.getDefaultValue();
            }

            // The expression sees the current text as #value and the whole recognition object as
            // #obj. SimpleEvaluationContext in read-only data-binding mode limits it to property
            // reads and instance method calls. The result is converted to String.
            if (ValidatorUtil.isNotEmpty(item.getExpression())) {
                ExpressionParser parser = new SpelExpressionParser();
                EvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().withInstanceMethods().build();
                context.setVariable("value", value);
                context.setVariable("obj", discern);
                try {
                    value = parser.parseExpression(item.getExpression()).getValue(context, String.class);
                } catch (Exception e) {
                    // On a parse or evaluation error the failure is logged and value keeps its
                    // pre-expression text, so the field is still written.
                    String errInfo = String.format("映射异常.code:%s，key:%s，value:%s，expression:%s", discernMapping.getEntityCode(),
                            item.getSrcField(), value, item.getExpression());
                    log.error(errInfo, e);
                }
            }

            // 过滤不要的数据
            if (value == null) {
                return;
            }

            result.put(item.getEntityField(), value);
        });

        // Carries the chosen mapping's image type and entity code alongside the mapped fields.
        return new MappingResult(discernMapping.getImageType(), discernMapping.getEntityCode(), result);
    }

    /**
     * An empty id list returns an immutable empty list without querying. Otherwise it matches
     * tenant and id-in-list, converts each row with Image.fromOQSMap, and returns a new ArrayList
     * when no rows come back.
     */
    @Override
    public List<Image> selectImages(Long tenantId, List<Long> imageIds, String entityCode) {
        if (ValidatorUtil.isEmpty(imageIds)) {
            return Collections.emptyList();
        }

        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.Image.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Image.ID.code(), ConditionOp.in, imageIds)
                .build();

        DataCollection<Map<String, Object>> dataCollection = this.plainEntityService.findByCondition(entityCode, queryRequest);
        if (dataCollection.getRowNum() > 0) {
            return dataCollection.getRows().stream().map(Image::fromOQSMap).collect(Collectors.toList());
        }

        return new ArrayList<>();
    }

    /**
     * Finds images whose ticket image id is in the given list, within the tenant, converting rows
     * the same way as selectImages.
     */
    @Override
    public List<Image> selectTicketAttachmentAndSalesList(Long tenantId, List<Long> ticketImageId, String entityCode) {

        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.Image.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Image.TICKET_IMAGE_ID.code(), ConditionOp.in, ticketImageId)
                .build();

        DataCollection<Map<String, Object>> dataCollection = this.plainEntityService.findByCondition(entityCode, queryRequest);
        if (dataCollection.getRowNum() > 0) {
            return dataCollection.getRows().stream().map(r->Image.fromOQSMap(r)).collect(Collectors.toList());
        }

        return new ArrayList<>();
    }

    /**
     * Counts a bill's images whose calculate status differs from the code of CalculateStatus._1.
     */
    @Override
    public Integer noFinishRecImageCount(Long tenantId, String billCode, String entityCode) {
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.Image.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Image.BILL_CODE.code(), ConditionOp.eq, billCode)
                .field(EntityMeta.Image.CALCULATE_STATUS.code(), ConditionOp.ne, CalculateStatus._1.getCode()).build();

        return this.plainEntityService.count(entityCode, queryRequest);
    }

    /**
     * Returns images of any of the given bills, ordered ascending by file order. The ultraman
     * wrapper maps the rows straight into Image objects.
     */
    @Override
    public List<Image> selectImageByBillCode(Long tenantId, List<String> billCodes, String entityCode) {
        if (CollectionUtils.isEmpty(billCodes)) {
            return new ArrayList<>();
        }

        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.Image.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Image.BILL_CODE.code(), ConditionOp.in, billCodes)
                .sort(EntityMeta.Image.FILE_ORDER.code(), "asc")
                .build();

        return this.ultramanDataStoreFacadeWrapper.findAllWithoutPageAndSort(this.ultramanDataStoreFacadeWrapper.load(entityCode), Image.class, queryRequest);
    }

    /**
     * A null or zero id returns null. Otherwise it reuses selectImages with a one-element list and
     * returns the first match, or null if none is found.
     */
    @Override
    public Image getImage(Long tenantId, Long imageId, String entityCode) {
        if (imageId == null || imageId == 0) {
            return null;
        }

        // The record is fetched by id within the caller's tenant.
        List<Image> images = this.selectImages(tenantId, Collections.singletonList(imageId), entityCode);
        if (images.isEmpty()) {
            return null;
        }

        return images.get(0);
    }

    /**
     * Field codes come from the CompareImage metadata; it keeps images of type ImageType._1 for
     * the bill, oldest creation time first.
     */
    @Override
    public List<Image> selectCoverImageList(Long tenantId, String billCode, String entityCode) {
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.CompareImage.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.CompareImage.BILL_CODE.code(), ConditionOp.eq, billCode)
                .field(EntityMeta.CompareImage.IMAGE_TYPE.code(), ConditionOp.eq, ImageType._1.getCode())
                .sort(EntityMeta.CompareImage.CREATE_TIME.code(), "asc")
                .build();

        DataCollection<Map<String, Object>> dataCollection = this.plainEntityService.findByCondition(entityCode, queryRequest);
        if (dataCollection.getRowNum() > 0) {
            return dataCollection.getRows().stream().map(Image::fromOQSMap).collect(Collectors.toList());
        }

        return new ArrayList<>();
    }

    /**
     * The tenant condition is appended to the caller's builder, which mutates it, so a reused
     * builder carries that condition again. A null builder yields a zero-count empty collection.
     * The returned count is the store's rowNum even when rows are converted.
     */
    @Override
    public DataCollection<Image> selectByParams(Long tenantId, RequestBuilder requestBuilder, String entityCode) {
        if (null == requestBuilder) {
            return new DataCollection<>(0, new ArrayList<>());
        }

        requestBuilder.field(EntityMeta.BaseBill.TENANT_ID.code(), ConditionOp.eq, tenantId);

        ConditionQueryRequest queryRequest = requestBuilder.build();

        DataCollection<Map<String, Object>> dataCollection = this.plainEntityService.findByCondition(entityCode, queryRequest);
        if (dataCollection.getRowNum() > 0) {
            return new DataCollection<>(dataCollection.getRowNum(),
                    dataCollection.getRows().stream().map(Image::fromOQSMap).collect(Collectors.toList()));
        }

        return new DataCollection<>(dataCollection.getRowNum(), new ArrayList<>());
    }

    /**
     * Writes the same field map to every record whose id is in ids, returning the wrapper's count.
     */
    @Override
    public Integer updateMulti(List<Long> ids, Map<String, Object> entity, String entityCode) {
        return this.plainEntityService.updateMulti(entityCode, ids, entity);
    }

    /**
     * Each map in entities is passed through as its own update.
     */
    @Override
    public Integer updateMulti(List<Map<String, Object>> entities, String entityCode) {
        return this.plainEntityService.updateMulti(entityCode, entities);
    }

    /**
     * Inserts one record per image, loading the entity each time, and writes the generated id back
     * onto that Image. The returned ids follow the input order.
     */
    @Override
    public List<Long> createMulti(List<Image> images, String entityCode) {
        return images.stream().map(image -> {
            Long id = this.ultramanDataStoreFacadeWrapper.insert(this.ultramanDataStoreFacadeWrapper.load(entityCode), image.toOQSMap());
            image.setId(id);
            return id;
        }).collect(Collectors.toList());
    }

    /**
     * An empty or null list returns 0 without calling the store.
     */
    @Override
    public Integer deleteMulti(List<Long> imageIds, String entityCode) {
        if (CollectionUtils.isEmpty(imageIds)) {
            return 0;
        }

        return this.plainEntityService.deleteMulti(entityCode, imageIds);
    }

    /**
     * Appends the tenant condition to the caller's builder in the same way as selectByParams; a
     * null builder counts as 0.
     */
    @Override
    public Integer countByParams(Long tenantId, RequestBuilder requestBuilder, String entityCode) {
        if (null == requestBuilder) {
            return 0;
        }

        requestBuilder.field(EntityMeta.BaseBill.TENANT_ID.code(), ConditionOp.eq, tenantId);

        ConditionQueryRequest queryRequest = requestBuilder.build();

        return this.plainEntityService.count(entityCode, queryRequest);
    }

    /**
     * A null map returns 0L instead of an id and creates nothing.
     */
    @Override
    public Long insert(String entityCode, Map<String,Object> imageMap){
        if(imageMap==null){
            return 0L;
        }
        return this.plainEntityService.create(entityCode, imageMap);
    }

    /**
     * Counts one user's images in a batch whose bill code is "-", whose manual-unhook flag equals
     * YesNo._0 and whose rec status is not _2 or _3. No tenant condition is applied.
     */
    @Override
	public Long countNoReCImageByUserIdBatchNo(Long userId, String batchNo, String entityCode) {
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.Image.CREATE_USER_ID.code(),ConditionOp.eq, userId)
                .field(EntityMeta.Image.BATCH_NO.code(),ConditionOp.eq,batchNo)
                .field(EntityMeta.Image.BILL_CODE.code(),ConditionOp.eq,"-")
                .field(EntityMeta.Image.IS_MANUAL_UNHOOK.code(), ConditionOp.eq, YesNo._0.getCode())
                .field(EntityMeta.Image.REC_STATUS.code(), ConditionOp.ni, RecStatus._2.getCode(), RecStatus._3.getCode())
                .build();
        return this.ultramanDataStoreFacadeWrapper.count(this.ultramanDataStoreFacadeWrapper.load(entityCode),request);
    }

    /**
     * Counts a bill's images within the tenant whose rec status is neither RecStatus._2 nor
     * RecStatus._3.
     */
    @Override
    public Long countNoReCImageByBillCode(Long tenantId, String billCode, String entityCode) {
        ConditionQueryRequest request = new RequestBuilder()
                .field(EntityMeta.Image.TENANT_ID.code(),ConditionOp.eq, tenantId)
                .field(EntityMeta.Image.BILL_CODE.code(),ConditionOp.eq, billCode)
                .field(EntityMeta.Image.REC_STATUS.code(),ConditionOp.ni, RecStatus._2.getCode(), RecStatus._3.getCode())
                .build();
        return this.ultramanDataStoreFacadeWrapper.count(this.ultramanDataStoreFacadeWrapper.load(entityCode),request);
    }

    /**
     * Updates a single record by id through the ultraman wrapper after loading the entity by code.
     */
    @Override
    public Integer update(Long id, Map<String, Object> entity, String entityCode) {
        return this.ultramanDataStoreFacadeWrapper.updateById(this.ultramanDataStoreFacadeWrapper.load(entityCode), entity,id);
    }

}
