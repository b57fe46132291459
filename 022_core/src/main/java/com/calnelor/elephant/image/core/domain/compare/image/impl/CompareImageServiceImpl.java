/*
 * Stores, queries and reorders compare-image records through the entity service wrapper, and
 * compresses and uploads image files. Every read and write goes through entityClass(). Queries
 * return an Either whose left side is an error and whose right side holds a total count and a list
 * of field maps, which BeanUtils turns into ImageEntity objects. An image is hooked to a bill by
 * setting bill_code, and "-" marks an image with no bill. Order within a bill is the string
 * file_order: inserted images get their parent's order plus a zero-padded sequence() suffix, and
 * updateImageFileOrder renumbers a whole bill when orders grow long. Saving an image that needs
 * OCR and is not yet recognised also starts a COMPARE_OCR task.
 */
package com.calnelor.elephant.image.core.domain.compare.image.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReservedEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.FileUtils;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.help.RandomUtil;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.help.image.ImageUtils;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.business.infrastructure.port.FileService;
import com.calnelor.elephant.image.core.domain.common.TicketSupport;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.domain.image.ImageCopyService;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchBean;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchResultBean;
import com.calnelor.elephant.image.core.facade.application.collect.task.TaskFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.general.ultraman.sharding.ShardingInfo;
import com.calnelor.general.ultraman.store.UltramanDataStoreFacadeWrapper;
import com.calnelor.imagesaas.dict.RecStatus;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import static java.util.stream.Collectors.toList;

@Service
public class CompareImageServiceImpl implements CompareImageService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private EntityServiceWrapper entityService;

    @Autowired
    private UltramanDataStoreFacadeWrapper ultramanDataStoreFacadeWrapper;

    @Autowired
    private ImageCopyService imageCopyService;

    /**
     * Base URL placed in front of the image API path by getImageUrl when an image has no local or
     * absolute URL; it defaults to empty.
     */
    @Value("${image.host:}")
    private String imageHost;

    @Autowired
    private CompareTicketService ticketService;

    @Autowired
    private FileService fileService;

    /**
     * Size in bytes above which the imageCompress methods shrink an image; the default is 512000.
     */
    @Value("${image.imagePressSize:512000}")
    private Long imagePressSize;

    @Autowired
    private TaskFacade taskFacade;

    @Autowired
    private ContextService contextService;

    @Autowired
    private TicketSupport ticketSupport;

    /**
     * Looks up the CompareImage entity class on every call. Optional.get throws
     * NoSuchElementException if the code is not registered, so every query and update in this
     * class fails the same way in that case.
     */
    private IEntityClass entityClass() {
        Optional<IEntityClass> entityOpt = entityService.loadByCode(EntityMeta.CompareImage.code());
        return entityOpt.get();
    }

    /**
     * Returns the subset of the given ids that exist and belong to the tenant. Ids that are
     * missing or belong to another tenant are dropped silently, and a failed lookup gives an empty
     * list, so callers that loop over the result simply do nothing.
     */
    private List<Long> checkImageIds(Long tenantId, List<Long> imageIds) {
        if (ValidatorUtil.isEmpty(imageIds)) {
            return new ArrayList<>();
        }
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByConditionWithIds(entityClass(), imageIds, new RequestBuilder().build());
        // A failed query and an empty result are both treated as "no ids match".
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return new ArrayList<>();
        }
        return either.get()._2.stream()
                .filter(map -> Long.valueOf(String.valueOf(map.get("tenant_id"))).equals(tenantId))
                .map(map -> Long.parseLong(String.valueOf(map.get("id")))).collect(toList());
    }

    /**
     * Loads one image and returns it only if its tenant matches. It returns null when the lookup
     * fails, when no row is found, or when the tenant differs, so callers cannot tell these cases
     * apart.
     */
    private ImageEntity checkImageId(Long tenantId, Long imageId) {
        Either<String, Map<String, Object>> either = entityService.findOne(entityClass(), imageId);
        if (either.isLeft()) {
            return null;
        }
        if (ValidatorUtil.isEmpty(either.get())) {
            return null;
        }

        ImageEntity entity = BeanUtils.convertObject(either.get(), ImageEntity.class);
        if (!entity.getTenantId().equals(tenantId)) {
            return null;
        }

        return entity;
    }

    /**
     * Zero-pads index to the number of digits in size, so all siblings in one group get the same
     * width. For example, size 12 gives two digits and index 3 becomes "03"; size 5 gives one
     * digit, so index 3 stays "3". Index 0 is used for a parent's own suffix, so with size 5 the
     * parent gains "0" and its children "1" to "5".
     */
    private String sequence(int index, int size) {
        int digits = (int) Math.log10(size) + 1;
        DecimalFormat format = new DecimalFormat(StringUtils.repeat("0", digits));
        return format.format(index);
    }

    @Override
    public ListResult<ImageEntity> selectImagePage(ImageSearchBean searchBean) {
        // A null builder means the ticket filter matched nothing, so an empty page is returned
        // without querying.
        RequestBuilder builder = setRequestBuilder(searchBean);
        if (null == builder) {
            return new ListResult<>(0L, new ArrayList<>());
        }
        ConditionQueryRequest request = builder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ListResult<>(0L, new ArrayList<>());
        }

        // The count is the total match count reported by the store, not the size of this page.
        long count = either.get()._1;
        List<ImageEntity> imageEntities = BeanUtils.convertObject(either.get()._2, ImageEntity.class);

        return new ListResult<>(count, imageEntities);
    }

    /**
     * Builds the image query shared by selectImagePage, statisticalAmount and countBillImageCover.
     * It always filters by tenant and bill and sorts by file_order. It returns null when a
     * ticket-based filter is asked for and no ticket images match, and callers take that as an
     * empty result.
     */
    private RequestBuilder setRequestBuilder(ImageSearchBean searchBean) {
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, searchBean.getTenantId())
                .field("bill_code", ConditionOp.eq, searchBean.getBillCode())
                .sort("file_order", "asc");
        if (searchBean.getPageNo() != null) {
            builder.pageNo(searchBean.getPageNo());
        }
        if (searchBean.getPageSize() != null) {
            builder.pageSize(searchBean.getPageSize());
        }
        // exceptionStatus values below 3 filter the image's own exception_status column. Values 3,
        // 4 and 5 instead select added tickets, changed tickets and returned images. Any larger
        // value adds no filter.
        int targetNum = 3;
        if (searchBean.getExceptionStatus() != null
                && searchBean.getExceptionStatus() < targetNum) {
            builder.field("exception_status", ConditionOp.eq, searchBean.getExceptionStatus());
        }
        Integer isAdd = null;
        Integer isChange = null;
        Integer returnStatus = null;
        if (searchBean.getExceptionStatus() != null && searchBean.getExceptionStatus() >= targetNum) {
            isAdd = searchBean.getExceptionStatus() == 3 ? 1 : null;
            isChange = searchBean.getExceptionStatus() == 4 ? 1 : null;
            returnStatus = searchBean.getExceptionStatus() == 5 ? 1 : null;
        }
        // Ticket-based filters cannot be expressed on the image entity. The matching image ids are
        // fetched from the ticket service and then applied as an id IN condition.
        if (null != isAdd || null != isChange || ValidatorUtil.isNotEmpty(searchBean.getInvoiceType())) {
            List<Long> ticketImageIds = ticketService
                    .getTicketImageIdList(searchBean.getTenantId(), searchBean.getBillCode(), isAdd, isChange, searchBean.getInvoiceType());
            if (ValidatorUtil.isEmpty(ticketImageIds)) {
                // No matching ticket images means no image can match, so the null return
                // short-circuits the caller instead of running an unfiltered query.
                return null;
            }
            builder.field("id", ConditionOp.in, ticketImageIds);
        }
        if (null != returnStatus) {
            builder.field(EntityMeta.Image.RETURN_STATUS.code(), ConditionOp.eq, returnStatus);
        }
        // Set by countBillImageCover so that only cover (BILL type) images are counted.
        if (searchBean.getCountCoverFlag() != null && searchBean.getCountCoverFlag()) {
            builder.field("image_type", ConditionOp.eq, ImageTypeEnum.BILL.getCode());
        }
        return builder;
    }

    @Override
    public List<ImageEntity> selectReturnImagesByBillCode(Long tenantId, String billCode, Integer returnReason) {
        // Only images marked BACK or MODIFY are returned. returnReason narrows the result further
        // only when it is given.
        RequestBuilder requestBuilder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("return_status", ConditionOp.in, ImageReturnStatusEnum.BACK.getCode(), ImageReturnStatusEnum.MODIFY.getCode())
                .sort("file_order", "asc");
        if (null != returnReason) {
            requestBuilder.field("return_reason", ConditionOp.eq, returnReason);
        }
        ConditionQueryRequest request = requestBuilder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }

        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    @Override
    public List<ImageEntity> selectNoRelImageByBatchNoCreateUserId(Long userId, String batchNo) {
        // Finds the user's images in a batch that have no bill and were not unhooked by hand.
        // Images released by unhookImages carry is_manual_unhook YES and are therefore left out.
        RequestBuilder requestBuilder = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, userId)
                .field("batch_no", ConditionOp.eq, batchNo)
                .field("bill_code", ConditionOp.eq, "-")
                .field("is_manual_unhook", ConditionOp.eq, YesOrNoEnum.NO.getCode());
        List<Map<String, Object>> list = ultramanDataStoreFacadeWrapper
                .findAllMapWithoutPageAndSort(entityClass(), requestBuilder.build());

        // The fetch applies no sort, so the rows are ordered here by their file_order strings.
        return list.stream()
                .map(map -> BeanUtils.convertObject(map, ImageEntity.class))
                .sorted(Comparator.comparing(ImageEntity::getFileOrder))
                .collect(toList());
    }

    @Override
    public List<ImageEntity> selectFinishedByBatchNo(Long userId, String batchNo) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, userId)
                .field("batch_no", ConditionOp.eq, batchNo)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }

        // Rec status is compared as a string against RecStatus codes _2 and _3. If even one image
        // in the batch is outside those two states, nothing is returned.
        List<ImageEntity> imageEntities = BeanUtils.convertObject(either.get()._2, ImageEntity.class);
        //如果全部处于完成状态 则返回
        if (imageEntities.stream().allMatch(entity ->
                Arrays.asList(RecStatus._2.getCode(), RecStatus._3.getCode())
                        .contains(String.valueOf(entity.getRecStatus())))) {
            // An empty batch also passes allMatch, so the result is then the empty list.
            return imageEntities;
        }

        return new ArrayList<>();
    }

    @Override
    public List<ImageEntity> selectFinishedUnhookByBatchNo(Long userId, String batchNo) {
        // Same all-or-nothing rule as selectFinishedByBatchNo, limited to public images that have
        // no bill and were not unhooked by hand.
        ConditionQueryRequest request = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, userId)
                .field("batch_no", ConditionOp.eq, batchNo)
                .field("bill_code", ConditionOp.eq, "-")
                .field("is_manual_unhook", ConditionOp.eq, YesOrNoEnum.NO.getCode())
                .field("is_public", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }

        List<ImageEntity> imageEntities = BeanUtils.convertObject(either.get()._2, ImageEntity.class);
        //如果全部处于完成状态 则返回
        if (imageEntities.stream().allMatch(entity ->
                Arrays.asList(RecStatus._2.getCode(), RecStatus._3.getCode())
                        .contains(String.valueOf(entity.getRecStatus())))) {
            return imageEntities;
        }

        return new ArrayList<>();
    }

    @Override
    public ImageEntity selectFirstByBillCode(Long userId, String billCode) {
        // Matches by creating user, not by tenant. It returns the image with the smallest
        // file_order, or null when none is found.
        ConditionQueryRequest request = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, userId)
                .field("bill_code", ConditionOp.eq, billCode)
                .sort("file_order", "asc")
                .pageSize(1)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return null;
        }

        return BeanUtils.convertObject(either.get()._2.get(0), ImageEntity.class);
    }

    @Override
    public List<ImageEntity> selectImageByBillCode(Long tenantId, String billCode) {
        RequestBuilder requestBuilder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode);
        List<Map<String, Object>> list = ultramanDataStoreFacadeWrapper
                .findAllMapWithoutPageAndSort(entityClass(), requestBuilder.build());

        return list.stream()
                .map(map -> BeanUtils.convertObject(map, ImageEntity.class))
                .sorted(Comparator.comparing(ImageEntity::getFileOrder))
                .collect(toList());
    }

    @Override
    public List<ImageEntity> selectNeedOCRImages() {
        // Polling query for the OCR queue. It returns at most 100 images that need OCR, are not
        // yet recognised and were created at least 10 seconds ago (now minus 10,000 ms).
        ConditionQueryRequest request = new RequestBuilder()
                .field("require_ocr_flag", ConditionOp.eq, RequireOcrFlagEnum.NEED.getCode())
                .field("rec_status", ConditionOp.eq, RecStatusEnum.NOT_REC.getCode())
                .field("create_time", ConditionOp.le, System.currentTimeMillis() - 10 * 1000)
                .pageSize(100)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }

        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    @Override
    public List<JSONObject> selectInOCRImages() {
        // Returns up to 100 images currently in recognition, as raw JSON objects instead of
        // entities.
        ConditionQueryRequest request = new RequestBuilder()
                .field("rec_status", ConditionOp.eq, RecStatusEnum.IN_REC.getCode())
                .pageSize(100)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        return either.get()._2.stream().map(JSONObject::new).collect(toList());
    }

    @Override
    public List<ImageEntity> selectUnSavedImages() {
        // A file_url_local of "-" marks an image whose file has not been saved locally.
        // updateImageFileUrl sets this marker again, so changed images show up here. Results are
        // capped at 100 and sorted by batch number.
        ConditionQueryRequest request = new RequestBuilder()
                .field("file_url_local", ConditionOp.eq, "-")
                .sort("batch_no", "asc")
                .pageSize(100)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }

        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    @Override
    public List<ImageEntity> selectImages(Long tenantId, List<Long> imageIds) {
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByConditionWithIds(entityClass(), imageIds, new RequestBuilder().build());
        if (either.isLeft()) {
            return new ArrayList<>();
        }

        List<ImageEntity> imageEntities = BeanUtils.convertObject(either.get()._2, ImageEntity.class);
        // Tenant filtering happens in memory after the fetch by ids.
        imageEntities.removeIf(entity -> !entity.getTenantId().equals(tenantId));
        return imageEntities;
    }

    @Override
    public List<ImageEntity> selectImagesByFileIds(List<Long> fileIds) {
        // This lookup has no tenant filter and no failure check.
        ConditionQueryRequest request = new RequestBuilder()
                .field("file_id", ConditionOp.in, fileIds)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    @Override
    public List<Long> selectImageIdsByBillCodes(Long tenantId, List<String> billCodes) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.in, billCodes)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return either.get()._2.stream()
                .map(map -> Long.parseLong(String.valueOf(map.get("id"))))
                .collect(toList());
    }

    @Override
    public ImageEntity selectOne(Long tenantId, Long imageId) {
        return checkImageId(tenantId, imageId);
    }

    @Override
    public ImageEntity selectOne(Long imageId) {
        Either<String, Map<String, Object>> either = entityService.findOne(entityClass(), imageId);
        if (either.isLeft()) {
            return null;
        }

        return BeanUtils.convertObject(either.get(), ImageEntity.class);
    }

    /**
     * Returns one cover (BILL type) image of the bill, or null. Which cover is returned is not
     * defined, because the query applies no sort.
     */
    @Override
    public ImageEntity selectCoverByBillCode(Long tenantId, String billCode) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("image_type", ConditionOp.eq, ImageTypeEnum.BILL.getCode())
                .pageSize(1)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either
                = entityService.findByCondition(entityClass(), request);
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return null;
        }

        return BeanUtils.convertObject(either.get()._2.get(0), ImageEntity.class);
    }

    /**
     * Sorting by file_order descending with a page size of one returns the last image of the bill.
     * manualHookImages uses it as the anchor when no parent image is given.
     */
    @Override
    public ImageEntity getFileOrderByBillCode(Long tenantId, String billCode) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .sort("file_order", "desc")
                .pageSize(1)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either
                = entityService.findByCondition(entityClass(), request);
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return null;
        }

        Map<String, Object> map = either.get()._2.get(0);
        return BeanUtils.convertObject(map, ImageEntity.class);
    }

    @Override
    public Integer countImagesByCreateUserId(Long createUserId) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, createUserId)
                .build();
        return entityService.count(entityClass(), request);
    }

    @Override
    public List<ImageEntity> selectBillTicketImage(Long tenantId, String billCode) {
        // Returns images of the bill whose bill_image_id is positive, ordered by file_order.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("bill_image_id", ConditionOp.gt, 0)
                .sort("file_order", "asc")
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either
                = entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }

        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    @Override
    public List<ImageEntity> countImagesNoRelByCreateUserId(Long createUserId) {
        // Returns the user's public, unhooked images that were not unhooked by hand. Despite the
        // name, it returns the entities rather than a count.
        ConditionQueryRequest request = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, createUserId)
                .field("bill_code", ConditionOp.eq, "-")
                .field("is_manual_unhook", ConditionOp.eq, YesOrNoEnum.NO.getCode())
                .field("is_public", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either
                = entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }

        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    @Override
    public List<ImageEntity> countImagesNoRelLastDayByCreateUserId(Long createUserId, Integer day) {
        // Lower bound for create_time, taken from DateHelp.getDataZero(day). Unlike
        // countImagesNoRelByCreateUserId, this query does not exclude images that were unhooked by
        // hand.
        long dayZero = DateHelp.getDataZero(day);
        ConditionQueryRequest request = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, createUserId)
                .field("bill_code", ConditionOp.eq, "-")
                .field("is_public", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .field("create_time", ConditionOp.ge, dayZero)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either
                = entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }

        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    @Override
    public long countImageByBillCode(Long tenantId, String billCode) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .build();
        return entityService.count(entityClass(), request);
    }

    /**
     * Key 0 holds the bill's total image count, and each ImageTypeEnum code maps to its own count.
     * This costs one count query per enum value plus one.
     */
    @Override
    public Map<Integer, Long> countImageTypeByBillCode(Long tenantId, String billCode) {
        Map<Integer, Long> countMap = new HashMap<>();
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .build();
        countMap.put(0, (long) entityService.count(entityClass(), request));

        for (ImageTypeEnum imageTypeEnum : ImageTypeEnum.values()) {
            request = new RequestBuilder()
                    .field("tenant_id", ConditionOp.eq, tenantId)
                    .field("bill_code", ConditionOp.eq, billCode)
                    .field("image_type", ConditionOp.eq, imageTypeEnum.getCode())
                    .build();
            countMap.put(imageTypeEnum.getCode(), entityService.count(entityClass(), request).longValue());
        }
        return countMap;
    }

    /**
     * Works per batch, not per image. It finds the batches in the bill that still have an
     * unfinished image, counts every image of those batches under key -1, and counts the finished
     * ones under FINISH_REC. NOT_REC and IN_REC always stay 0. If no unfinished image exists, all
     * four keys are 0.
     */
    @Override
    public Map<Integer, Integer> countRecStatusByBillCode(Long tenantId, String billCode, String tenantCode) {
        Map<Integer, Integer> countMap = new HashMap<>();
        countMap.put(-1, 0);
        countMap.put(RecStatusEnum.NOT_REC.getCode(), 0);
        countMap.put(RecStatusEnum.IN_REC.getCode(), 0);
        countMap.put(RecStatusEnum.FINISH_REC.getCode(), 0);
        // Only batch_no is requested, because this query only needs to collect the set of batches.
        ConditionQueryRequest request = new RequestBuilder()
                .item(EntityMeta.Image.BATCH_NO.code())
                .field(EntityMeta.Image.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Image.BILL_CODE.code(), ConditionOp.eq, billCode)
                .field(EntityMeta.Image.REC_STATUS.code(), ConditionOp.ni, RecStatus._2.getCode(), RecStatus._3.getCode())
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either
                = entityService.findByCondition(entityClass(), request);
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return countMap;
        }
        Set<String> batchNos = either.get()._2.stream()
                .map(map -> String.valueOf(map.get(EntityMeta.Image.BATCH_NO.code())))
                .collect(Collectors.toSet());
        request = new RequestBuilder()
                .field(EntityMeta.Image.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Image.BILL_CODE.code(), ConditionOp.eq, billCode)
                .field(EntityMeta.Image.BATCH_NO.code(), ConditionOp.in, batchNos)
                .build();
        // The count goes through the sharded store with the given tenant code instead of through
        // entityService.
        Long count = ultramanDataStoreFacadeWrapper.count(entityClass(), ShardingInfo.builder().tenantCode(tenantCode).build(), request);
        if (count == null || count == 0) {
            return countMap;
        }
        countMap.put(-1, count.intValue());

        request = new RequestBuilder()
                .field(EntityMeta.Image.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Image.BILL_CODE.code(), ConditionOp.eq, billCode)
                .field(EntityMeta.Image.BATCH_NO.code(), ConditionOp.in, batchNos)
                .field(EntityMeta.Image.REC_STATUS.code(), ConditionOp.in, RecStatus._2.getCode(), RecStatus._3.getCode())
                .build();
        count = ultramanDataStoreFacadeWrapper.count(entityClass(), ShardingInfo.builder().tenantCode(tenantCode).build(), request);
        countMap.put(RecStatusEnum.FINISH_REC.getCode(), count.intValue());

        return countMap;
    }

    /**
     * Same per-batch counting as countRecStatusByBillCode, scoped to the creating user instead of
     * a tenant and bill.
     */
    @Override
    public Map<Integer, Integer> countRecStatusByCreateUserId(Long userId) {
        Map<Integer, Integer> countMap = new HashMap<>();
        countMap.put(-1, 0);
        countMap.put(RecStatusEnum.NOT_REC.getCode(), 0);
        countMap.put(RecStatusEnum.IN_REC.getCode(), 0);
        countMap.put(RecStatusEnum.FINISH_REC.getCode(), 0);
        ConditionQueryRequest request = new RequestBuilder()
                .item(EntityMeta.Image.BATCH_NO.code())
                .field(EntityMeta.Image.CREATE_USER_ID.code(), ConditionOp.eq, userId)
                .field(EntityMeta.Image.REC_STATUS.code(), ConditionOp.ni, RecStatus._2.getCode(), RecStatus._3.getCode())
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either
                = entityService.findByCondition(entityClass(), request);
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return countMap;
        }
        Set<String> batchNos = either.get()._2.stream()
                .map(map -> String.valueOf(map.get(EntityMeta.Image.BATCH_NO.code())))
                .collect(Collectors.toSet());
        request = new RequestBuilder()
                .field(EntityMeta.Image.BATCH_NO.code(), ConditionOp.in, batchNos)
                .field(EntityMeta.Image.CREATE_USER_ID.code(), ConditionOp.eq, userId)
                .build();
        Integer count = entityService.count(entityClass(), request);
        if (count == null || count == 0) {
            return countMap;
        }
        countMap.put(-1, count);

        request = new RequestBuilder()
                .field(EntityMeta.Image.BATCH_NO.code(), ConditionOp.in, batchNos)
                .field(EntityMeta.Image.CREATE_USER_ID.code(), ConditionOp.eq, userId)
                .field(EntityMeta.Image.REC_STATUS.code(), ConditionOp.in, RecStatus._2.getCode(), RecStatus._3.getCode())
                .build();
        count = entityService.count(entityClass(), request);
        countMap.put(RecStatusEnum.FINISH_REC.getCode(), count);
        return countMap;
    }

    /**
     * Creates the images in list order and returns their ids in the same positions. A failed
     * create is logged and leaves null at that position. Only images without a file_order get one,
     * numbered among themselves: three images with no order become "1", "2" and "3".
     */
    @Override
    public List<Long> saveImages(List<ImageEntity> entities) {
        AtomicInteger index = new AtomicInteger();
        List<Long> result = entities.stream().map(entity -> {
            if (ValidatorUtil.isEmpty(entity.getFileOrder())) {
                entity.setFileOrder(sequence(index.incrementAndGet(), entities.size()));
            }
            JSONObject obj = BeanUtils.convertJSON(entity);
            Either<String, Long> either = entityService.create(entityClass(), obj);
            if (either.isLeft()) {
                logger.error("保存异常", either.getLeft());
                return null;
            }

            // The new id is written back onto the caller's entity before the OCR task is built
            // from it.
            entity.setId(either.get());

            try {
                // 影像发起识别
                if (RequireOcrFlagEnum.NEED.getCode().equals(entity.getRequireOcrFlag()) && RecStatusEnum.NOT_REC.getCode().equals(entity.getRecStatus())) {
                    // The OCR task needs a tenant. It is taken from the logged-in user when
                    // present, otherwise from the request context.
                    if (entity.getTenantId() == null) {
                        if (UserInfoHolder.get() != null) {
                            entity.setTenantId(UserInfoHolder.get().getTenantId());
                        } else {
                            String tenantId = contextService.get(ContextKeys.StringKeys.TENANTID_KEY);
                            entity.setTenantId(StringHelp.safeStringToLong(tenantId));
                        }
                    }
                    ProcessContext context = ProcessContext.context().put(entity);
                    taskFacade.initiate(TaskTypeEnum.COMPARE_OCR, context);
                }
            } catch (Exception e) {
                // A failure to start OCR is only logged, so the image stays saved and its id is
                // still returned.
                logger.error("发起识别异常", e);
            }

            return either.get();
        }).collect(toList());

        return result;
    }

    /**
     * Inserts new images directly after imageEntity. With parent order "3" and two new images, the
     * parent becomes "30" and the new ones "31" and "32", so they sort between "30" and "4" when
     * compared as strings. The parent's update is issued first, but the children are built from
     * the unchanged in-memory parent order.
     */
    @Override
    public List<Long> insertImages(ImageEntity imageEntity, List<ImageEntity> entities) {
        ImageEntity update = new ImageEntity();
        update.setFileOrder(imageEntity.getFileOrder() + sequence(0, entities.size()));
        entityService.updateById(entityClass(), imageEntity.getId(), BeanUtils.convertJSON(update));
        AtomicInteger index = new AtomicInteger();
        entities.forEach(entity ->
                entity.setFileOrder(imageEntity.getFileOrder() + sequence(index.incrementAndGet(), entities.size())));
        return saveImages(entities);
    }

    @Override
    public List<Long> insertImages(List<ImageEntity> imageEntityList) {
        List<Long> imageIds = Lists.newArrayList();
        for (ImageEntity imageEntity : imageEntityList) {
            JSONObject obj = BeanUtils.convertJSON(imageEntity);
            Either<String, Long> either = entityService.create(entityClass(), obj);
            if (either.isLeft()) {
                logger.error("保存异常", either.getLeft());
                continue;
            }
            imageIds.add(either.get());
        }
        return imageIds;
    }

    /**
     * Deletes only the images that exist and belong to the tenant. Their copies are removed first
     * through imageCopyService, then each image is deleted one by one. It returns true even when
     * nothing matched or a delete fails.
     */
    @Override
    public boolean deleteImages(Long tenantId, List<Long> imageIds) {
        if (ValidatorUtil.isEmpty(imageIds)) {
            return true;
        }
        List<Long> newImageIds = checkImageIds(tenantId, imageIds);
        if (ValidatorUtil.isEmpty(newImageIds)) {
            return true;
        }
        imageCopyService.deleteByImageIds(tenantId, newImageIds);
        newImageIds.forEach(imageId -> {
            entityService.deleteOne(entityClass(), imageId);
        });
        return true;
    }

    @Override
    public boolean deleteImages(List<Long> imageIds) {
        if (ValidatorUtil.isEmpty(imageIds)) {
            return false;
        }
        imageIds.forEach(imageId -> {
            entityService.deleteOne(entityClass(), imageId);
        });
        return true;
    }

    /**
     * Swaps a new processed URL in while keeping the stored processed URL as file_url_origin, so
     * that unCoverImage can restore it. A second cover overwrites the origin with the URL from the
     * first cover.
     */
    @Override
    public boolean coverImage(ImageEntity entity) {
        if (entity == null) {
            return false;
        }
        Either<String, Map<String, Object>> either = entityService.findOne(entityClass(), entity.getId());
        if (either.isLeft()) {
            return false;
        }
        ImageEntity origin = BeanUtils.convertObject(either.get(), ImageEntity.class);
        JSONObject update = new JSONObject();
        update.put("file_url_origin", origin.getFileUrlHandle());
        update.put("file_url_handle", entity.getFileUrlHandle());
        return entityService.updateById(entityClass(), entity.getId(), update).isRight();
    }

    /**
     * Restores file_url_handle from file_url_origin and clears the origin. The image must belong
     * to the tenant.
     */
    @Override
    public boolean unCoverImage(Long tenantId, Long imageId) {
        ImageEntity entity = checkImageId(tenantId, imageId);
        if (entity == null) {
            return false;
        }
        JSONObject update = new JSONObject();
        update.put("file_url_handle", entity.getFileUrlOrigin());
        update.put("file_url_origin", "");
        return entityService.updateById(entityClass(), entity.getId(), update).isRight();
    }

    /**
     * Marks the tenant's images as DELETED by status instead of removing the rows. It always
     * returns true.
     */
    @Override
    public boolean updateImagesDeleted(Long tenantId, List<Long> imageIds) {
        List<Long> newImageIds = checkImageIds(tenantId, imageIds);
        newImageIds.forEach(imageId -> {
            JSONObject update = new JSONObject();
            update.put("status", ImageStatusEnum.DELETED.getCode());
            entityService.updateById(entityClass(), imageId, update);
        });
        return true;
    }

    /**
     * Hooks the tenant's images to the bill and its organisation. The images already on the bill
     * are scanned first. When isPublic is YES, any of them marked not public are collected into
     * the returned list and are not hooked again. Images already linked through billOTMImage.id
     * are also skipped. Only the remaining ids are updated.
     */
    @Override
    public List<Long> autoHookImages(Long tenantId, BaseBillEntity billEntity, List<Long> imageIds, Integer isPublic) {
        List<Long> ids = new ArrayList<>();
        if (ValidatorUtil.isEmpty(billEntity)
                || ValidatorUtil.isEmpty(billEntity.getBillCode())
                || ValidatorUtil.isEmpty(imageIds)) {
            return ids;
        }
        Long orgId = billEntity.getOrgId();
        String orgCode = billEntity.getOrgCode();
        String orgName = billEntity.getOrgName();
        String billCode = billEntity.getBillCode();
        // 按租户筛选影像
        List<Long> newImageIds = checkImageIds(tenantId, imageIds);
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        if (either.isRight()) {
            either.get()._2.forEach(map -> {
                Long imageId = Long.parseLong(String.valueOf(map.get("id")));
                if (YesOrNoEnum.YES.getCode().equals(isPublic) && YesOrNoEnum.NO.getCode().equals(map.get("is_public"))) {
                    ids.add(imageId);
                    // imageId is a boxed Long, so this calls List.remove(Object) and removes the
                    // value, not the element at that index.
                    newImageIds.remove(imageId);
                }

                if (ValidatorUtil.isNotEmpty(map.get("billOTMImage.id"))) {
                    //已经挂接到该单据的影像直接跳过关联
                    newImageIds.remove(imageId);
                }
            });
        }
        newImageIds.forEach(imageId -> {
            JSONObject update = new JSONObject();
            update.put("bill_code", billCode);
            update.put("billOTMImage.id", billEntity.getId());
            update.put("org_id", orgId);
            update.put("org_code", orgCode);
            update.put("org_name", orgName);
            entityService.updateById(entityClass(), imageId, update);
        });
        logger.info("更新成功【{}】条", newImageIds.size());
        return ids;
    }

    /**
     * Hooks images chosen by hand to a bill and places them in order. Only images of the tenant
     * that currently have no bill ("-") are hooked. It throws when none of the ids exist or all
     * are already hooked. Images with attachments get their attachments renumbered under them.
     */
    @Override
    public boolean manualHookImages(Long tenantId, String billCode, Long parentImageId, List<Long> imageIds,
                                    Long orgId, String orgCode, String orgName) {
        if (ValidatorUtil.isEmpty(billCode) || ValidatorUtil.isEmpty(imageIds)) {
            return false;
        }

        //筛选已经被关联的影像
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByConditionWithIds(entityClass(), imageIds, new RequestBuilder().build());
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            throw new ElephantException("选择发票影像不存在");
        }

        List<Long> newImageIds = new ArrayList<>();
        either.get()._2.stream()
                .filter(map -> Long.valueOf(String.valueOf(map.get("tenant_id"))).equals(tenantId))
                .filter(map -> "-".equals(String.valueOf(map.get("bill_code"))))
                .forEach(map -> {
                    Long imageId = Long.parseLong(String.valueOf(map.get("id")));
                    if (imageIds.contains(imageId)) {
                        newImageIds.add(imageId);
                    }
                });

        if (newImageIds.isEmpty()) {
            throw new ElephantException("选择发票影像已挂接");
        }

        // The anchor is the given parent image if it belongs to the tenant, otherwise the last
        // image of the bill. With no anchor, the hooked images are numbered from the empty string:
        // "1", "2", and so on.
        ImageEntity imageEntity = null;
        if (parentImageId != null && parentImageId > 0) {
            imageEntity = selectOne(tenantId, parentImageId);
        }
        if (imageEntity == null) {
            imageEntity = getFileOrderByBillCode(tenantId, billCode);
        }

        // Example: anchor "5" with two hooked images becomes "50", and the images become "51" and
        // "52".
        if (imageEntity != null) {
            ImageEntity imageUpdate = new ImageEntity();
            imageUpdate.setFileOrder(imageEntity.getFileOrder() + sequence(0, newImageIds.size()));
            entityService.updateById(entityClass(), imageEntity.getId(), BeanUtils.convertJSON(imageUpdate));
        }
        String parentFileOrder = imageEntity != null ? imageEntity.getFileOrder() : "";
        AtomicInteger index = new AtomicInteger();
        newImageIds.forEach(imageId -> {
            JSONObject update = new JSONObject();
            update.put("bill_code", billCode);
            String fileOrder = parentFileOrder + sequence(index.incrementAndGet(), newImageIds.size());
            update.put("file_order", fileOrder);
            update.put("org_id", orgId);
            update.put("org_code", orgCode);
            update.put("org_name", orgName);
            entityService.updateById(entityClass(), imageId, update);

            //更新附属影像的 file_order
            ConditionQueryRequest attachRequest = new RequestBuilder()
                    .field("ticket_image_id", ConditionOp.eq, imageId)
                    .sort("file_order", "asc")
                    .build();
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> attachEither = entityService.findByCondition(entityClass(), attachRequest);
            if (attachEither.isLeft() || ValidatorUtil.isEmpty(attachEither.get()._2)) {
                return;
            }
            // The hooked image gets a further "0" suffix and its attachments follow it. For
            // example, "51" with three attachments becomes "510", and the attachments become
            // "511", "512" and "513". The reused update object writes bill_code and the org fields
            // again. The width comes from the reported total (_1), not from the size of the
            // returned list.
            update.put("file_order", fileOrder + sequence(0, attachEither.get()._1));
            entityService.updateById(entityClass(), imageId, update);
            AtomicInteger attachIndex = new AtomicInteger();
            attachEither.get()._2.forEach(attachMap -> {
                Long attachImageId = Long.parseLong(String.valueOf(attachMap.get("id")));
                JSONObject attachUpdate = new JSONObject();
                attachUpdate.put("bill_code", billCode);
                attachUpdate.put("file_order", fileOrder + sequence(attachIndex.incrementAndGet(), attachEither.get()._1));
                entityService.updateById(entityClass(), attachImageId, attachUpdate);
            });
        });

        return true;
    }

    /**
     * Releases the images that belong to the tenant and sit on this bill. Setting is_manual_unhook
     * to YES keeps them out of the unhooked-image queries that require NO. It returns true
     * whenever the lookup succeeds, even if nothing matched.
     */
    @Override
    public boolean unhookImages(Long tenantId, String billCode, List<Long> imageIds) {
        if (ValidatorUtil.isEmpty(imageIds)) {
            return false;
        }

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByConditionWithIds(entityClass(), imageIds, new RequestBuilder().build());
        if (either.isLeft()) {
            return false;
        }

        either.get()._2.stream()
                .filter(map -> Long.valueOf(String.valueOf(map.get("tenant_id"))).equals(tenantId))
                .filter(map -> String.valueOf(map.get("bill_code")).equals(billCode))
                .forEach(map -> {
                    Long id = Long.parseLong(String.valueOf(map.get("id")));
                    JSONObject update = new JSONObject();
                    update.put("bill_code", "-");
                    update.put("is_manual_unhook", YesOrNoEnum.YES.getCode());
                    entityService.updateById(entityClass(), id, update);
                });
        return true;
    }

    /**
     * Moves an image into recognition, recording the task id and the start time in milliseconds.
     */
    @Override
    public boolean updateImageInRec(Long imageId, String taskId) {
        JSONObject update = new JSONObject();
        update.put("task_id", taskId);
        update.put("rec_status", RecStatusEnum.IN_REC.getCode());
        update.put("rec_start_time", System.currentTimeMillis());
        return entityService.updateById(entityClass(), imageId, update).isRight();
    }

    @Override
    public boolean updateImageType(Long imageId, Integer imageType) {
        JSONObject update = new JSONObject();
        update.put("image_type", imageType);
        return entityService.updateById(entityClass(), imageId, update).isRight();
    }

    /**
     * Marks recognition as finished and records the end time in milliseconds.
     */
    @Override
    public boolean updateImageFinishRec(Long imageId) {
        JSONObject update = new JSONObject();
        update.put("rec_status", RecStatusEnum.FINISH_REC.getCode());
        update.put("rec_end_time", System.currentTimeMillis());
        return entityService.updateById(entityClass(), imageId, update).isRight();
    }

    /**
     * Replaces the processed file after a tenant check. Resetting file_url_local to "-" puts the
     * image back into selectUnSavedImages.
     */
    @Override
    public boolean updateImageFileUrl(Long tenantId, Long imageId, String fileUrlHandle, String fileTypeHandle,
                                      Long updateUserId, String updateUserName) {
        ImageEntity entity = checkImageId(tenantId, imageId);
        if (entity == null) {
            return false;
        }

        JSONObject update = new JSONObject();
        update.put("file_url_handle", fileUrlHandle);
        update.put("file_type_handle", fileTypeHandle);
        update.put("file_url_local", "-");
        Either<String, Integer> updateEither = entityService.updateById(entityClass(), imageId, update);

        return updateEither.isRight();
    }

    /**
     * Writes the return status, reason and remark to each of the tenant's images. It always
     * returns true.
     */
    @Override
    public boolean updateImageBackStatus(Long tenantId, List<Long> imageIds, Integer returnStatus, Integer returnReason,
                                         String returnRemark, Long updateUserId, String updateUserName) {
        List<Long> newImageIds = checkImageIds(tenantId, imageIds);
        newImageIds.forEach(imageId -> {
            JSONObject update = new JSONObject();
            update.put("return_status", returnStatus);
            update.put("return_reason", returnReason);
            update.put("return_remark", returnRemark);
            entityService.updateById(entityClass(), imageId, update);
        });
        return true;
    }

    /**
     * Moves the image so that it follows the target image. The target is found among the bill's
     * other images, sorted by file_order, as the single row on page fileOrder - 1. The target gets
     * suffix "0" and the moved image gets the target's order plus "1". For example, target "04"
     * becomes "040" and the moved image "041".
     */
    @Override
    public boolean moveImage(ImageEntity entity, Integer fileOrder) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, entity.getTenantId())
                .field("bill_code", ConditionOp.eq, entity.getBillCode())
                .field("file_order", ConditionOp.ne, entity.getFileOrder())
                .sort("file_order", "asc")
                .pageNo(fileOrder - 1)
                .pageSize(1)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return false;
        }

        Map<String, Object> map = either.get()._2.get(0);
        String targetFileOrder = map.get("file_order").toString();
        Long imageId = Long.parseLong(String.valueOf(map.get("id")));

        map.put("file_order", targetFileOrder + "0");
        // The whole fetched map, with its file_order replaced, is sent as the update for the
        // target.
        entityService.updateById(entityClass(), imageId, map);

        ImageEntity update = new ImageEntity();
        update.setFileOrder(targetFileOrder + "1");
        Either<String, Integer> updateEither = entityService.updateById(entityClass(), entity.getId(), BeanUtils.convertJSON(update));
        // Suffixes make orders longer on every move. When an order reaches 15 characters, the
        // whole bill is renumbered to short, even-width orders.
        if (updateEither.isRight() && ValidatorUtil.isNotEmpty(entity.getBillCode()) && update.getFileOrder().length() >= 15) {
            //系统排序编号小于 15 位时不做纠正
            updateImageFileOrder(entity.getTenantId(), entity.getBillCode());
        }
        return updateEither.isRight();
    }

    @Override
    public boolean updateImageExceptionStatus(Long tenantId, Long imageId, Integer exceptionStatus) {
        ImageEntity entity = checkImageId(tenantId, imageId);
        if (entity == null) {
            return false;
        }

        JSONObject update = new JSONObject();
        update.put("exception_status", exceptionStatus);
        Either<String, Integer> integerEither = entityService.updateById(entityClass(), imageId, update);
        if (integerEither.isRight()) {
            return true;
        }
        return false;
    }

    /**
     * Renumbers every image of the bill 1..N in current file_order order, padded to the width of
     * N. Pages hold 500 rows. total starts at 500 so that the first page always runs, and is then
     * replaced by the real count. For example, 1203 images fetch pages 1 to 3 and get orders
     * "0001" to "1203".
     */
    @Override
    public void updateImageFileOrder(Long tenantId, String billCode) {
        int page = 1;
        int pageSize = 500;
        int total = page * pageSize;
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .sort("file_order", "asc")
                .item("id", "file_order");
        AtomicInteger index = new AtomicInteger();
        while ((page - 1) * pageSize < total) {
            ConditionQueryRequest request = builder
                    .pageNo(page++).pageSize(pageSize).build();
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
            total = either.get()._1;
            // The lambda needs an effectively final copy of the count, which is also the width
            // used for padding.
            int finalTotal = total;
            either.get()._2.forEach(map -> {
                Long imageId = Long.parseLong(String.valueOf(map.get("id")));
                JSONObject update = new JSONObject();
                update.put("file_order", sequence(index.incrementAndGet(), finalTotal));
                entityService.updateById(entityClass(), imageId, update);
            });
        }
    }

    @Override
    public boolean updateImageFileUrlLocal(Long imageId, String fileUrlLocal) {
        // Returns false without updating when the image lookup fails.
        Either<String, Map<String, Object>> either = entityService.findOne(entityClass(), imageId);
        if (either.isLeft()) {
            return false;
        }
        JSONObject update = new JSONObject();
        update.put("file_url_local", fileUrlLocal);
        return entityService.updateById(entityClass(), imageId, update).isRight();
    }

    /**
     * With no reserved field, the open API ids are parsed as image ids, and a non-numeric id
     * throws NumberFormatException. The tenant is then checked in memory. Otherwise the enum's
     * code names the column matched against the ids.
     */
    @Override
    public List<ImageEntity> selectOpenApiImages(Long tenantId, ImageReservedEnum reservedEnum, List<String> openApiIds) {
        if (reservedEnum == null) {
            List<Long> ids = openApiIds.stream().map(Long::parseLong).collect(toList());
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByConditionWithIds(entityClass(), ids, new RequestBuilder().build());
            if (either.isLeft()) {
                return new ArrayList<>();
            }
            return BeanUtils.convertObject(either.get()._2, ImageEntity.class).stream()
                    .filter(entity -> entity.getTenantId().equals(tenantId))
                    .collect(toList());
        }

        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field(reservedEnum.getCode(), ConditionOp.in, openApiIds)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either
                = entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }

        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    @Override
    public List<ImageEntity> selectBillReservedImages(Long tenantId, String billCode, ImageReservedEnum reservedEnum, String key) {
        // reservedEnum's code is used as the column name, matched exactly against key within the
        // tenant's bill.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field(reservedEnum.getCode(), ConditionOp.eq, key)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either
                = entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }

        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * Writes whatever fields convertJSON emits for the entity; the id selects the row.
     */
    @Override
    public boolean updateImageSelective(ImageEntity imageEntity) {
        return entityService.updateById(entityClass(), imageEntity.getId(), BeanUtils.convertJSON(imageEntity)).isRight();
    }

    @Override
    public List<ImageEntity> selectTicketAttachmentAndSalesList(Long tenantId, List<Long> ticketImageId) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("ticket_image_id", ConditionOp.in, ticketImageId)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either
                = entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * Counts the bill's images whose calculate_status is not CALCULATE_COMPLETE.
     */
    @Override
    public Integer noFinishRecImageCount(Long tenantId, String billCode) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("calculate_status", ConditionOp.ne, CalculateStatusEnum.CALCULATE_COMPLETE.getCode())
                .build();
        return entityService.count(entityClass(), request);
    }

    /**
     * Returns null instead of an empty result when the query fails.
     */
    @Override
    public Tuple2<Integer, List<Map<String, Object>>> selectImageByRequestBuilder(RequestBuilder builder) {
        ConditionQueryRequest request = builder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        if(either.isLeft()){
            return null;
        }
        return either.get();
    }

    /**
     * Returns the number of rows updated, or 0 when the update fails.
     */
    @Override
    public Integer updateByParam(Long id, JSONObject update) {
        Either<String, Integer> integerEither = entityService.updateById(entityClass(), id, update);
        if(integerEither.isLeft()){
            return 0;
        }
        return integerEither.get();
    }

    /**
     * Works like saveImages, but on raw field maps keyed by column name. It fills a missing
     * file_order, writes the new id back into the map, and starts OCR for images that need it. A
     * failed create leaves null at its position.
     */
    @Override
    public List<Long> saveForMap(List<JSONObject> entityMaps) {

        AtomicInteger index = new AtomicInteger();
        List<Long> result = entityMaps.stream().map(entity -> {
            if (ValidatorUtil.isEmpty(entity.getString("file_order"))) {
                entity.put("file_order",sequence(index.incrementAndGet(), entityMaps.size()));
            }
            Either<String, Long> either = entityService.create(entityClass(), entity);
            if (either.isLeft()) {
                logger.error("保存异常", either.getLeft());
                return null;
            }

            entity.put("id",either.get());

            try {
                // 影像发起识别
                if (RequireOcrFlagEnum.NEED.getCode().equals(entity.getInteger("require_ocr_flag")) && RecStatusEnum.NOT_REC.getCode().equals(entity.getInteger("rec_status"))) {
                    if (entity.getLong("tenant_id") == null) {
                        if (UserInfoHolder.get() != null) {
                            entity.put("tenant_id",UserInfoHolder.get().getTenantId());
                        } else {
                            String tenantId = contextService.get(ContextKeys.StringKeys.TENANTID_KEY);
                            // Here the tenant id is stored as the context string rather than
                            // parsed to a Long.
                            entity.put("tenant_id",tenantId);
                        }
                    }
                    ProcessContext context = ProcessContext.context().put(BeanUtils.convertObject(entity, ImageEntity.class));
                    taskFacade.initiate(TaskTypeEnum.COMPARE_OCR, context);
                }
            } catch (Exception e) {
                logger.error("发起识别异常", e);
            }

            return either.get();
        }).collect(toList());

        return result;
    }

    /**
     * Updates every row matching the builder with the same field map, one update per id. It
     * returns the sum of the per-row update counts.
     */
    @Override
    public Integer updateByCondition(RequestBuilder builder, Map<String, Object> update) {
        ConditionQueryRequest request = builder.build();
        return entityService.findByCondition(entityClass(),request).get()._2.stream().mapToInt(map1 -> {
            Long id = Long.parseLong(String.valueOf(map1.get("id")));
            return entityService.updateById(entityClass(),id,update).get();
        }).sum();
    }

    @Override
    public Integer countImage(Long tenantId, List<String> billCodeList) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.in, billCodeList)
                .build();
        return entityService.count(entityClass(), request);
    }

    /**
     * Returns all cover images of the bill in file_order order, or null when there are none.
     */
    @Override
    public List<ImageEntity> selectCoversByBillCode(Long tenantId, String billCode) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("image_type", ConditionOp.eq, ImageTypeEnum.BILL.getCode())
                .sort("file_order", "asc")
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either
                = entityService.findByCondition(entityClass(), request);
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return null;
        }

        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * Chooses the URL to show. It prefers the stored local URL, then a processed URL that already
     * starts with "http". Otherwise it builds an image API URL: with id 42 and file type ".jpg"
     * this is imageHost + "/api/image-saas/v1/image/42.jpg?rid=42".
     */
    @Override
    public String getImageUrl(ImageEntity imageEntity) {
        if (ValidatorUtil.isEmpty(imageEntity)) {
            return "";
        }
        if (ValidatorUtil.isNotEmpty(imageEntity.getFileUrlLocal())) {
            return imageEntity.getFileUrlLocal();
        }
        if (imageEntity.getFileUrlHandle().startsWith("http")) {
            return imageEntity.getFileUrlHandle();
        }
        return imageHost + "/api/image-saas/v1/image/" + imageEntity.getId() + imageEntity.getFileTypeHandle() + "?rid=" + imageEntity.getId();
    }

    /**
     * Decodes the base64 image, shrinks it if it is larger than imagePressSize, uploads it, and
     * returns the file URL. As a side effect, the uploaded file key is stored on imageFile. It
     * throws ElephantException when the upload gives no key or no URL.
     */
    @Override
    public String imageCompress(Long tenantId, Long userId, String base64File, String fileName, ImageFile imageFile) {
        byte[] imgBytes = Base64.getDecoder().decode(base64File);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(imgBytes);
        // For a fresh ByteArrayInputStream, available() is the full length of the decoded bytes.
        long imageSize = byteArrayInputStream.available();

        double scaleRate = 0.5;
        double qualityRate = 0.5;
        // Images of 20971520 bytes or more are scaled and compressed to a quarter instead of a
        // half.
        if (imageSize >= 20971520L) {
            scaleRate = 0.25;
            qualityRate = 0.25;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (imageSize > imagePressSize) {
            try {
                Thumbnails.of(byteArrayInputStream).scale(scaleRate).outputQuality(qualityRate).toOutputStream(baos);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                // If compression fails, the original bytes are uploaded unchanged.
                baos.reset();
                baos.write(imgBytes, 0, imgBytes.length);
            }
            // A new stream is needed because Thumbnails has already read the first one.
            byteArrayInputStream = new ByteArrayInputStream(baos.toByteArray());
            logger.info("-----imageCompress,srcSize:{},resultSize:{}",imageSize,byteArrayInputStream.available());
        }

        Long fileKey = fileService.uploadFile(tenantId, userId, fileName, byteArrayInputStream);
        if (ValidatorUtil.isEmpty(fileKey)) {
            throw new ElephantException("上传至文件服务失败!");
        }
        String url = fileService.getFileUrl(tenantId, userId, fileKey);
        logger.info("-----imageCompress result:{}", url);
        if (ValidatorUtil.isEmpty(url)) {
            throw new ElephantException("上传至文件服务失败!");
        }
        imageFile.setFileKey(fileKey.toString());
        return url;
    }

    /**
     * Shrinks a remote image only when its reported size is above imagePressSize; otherwise it
     * returns the URL unchanged. The compressed copy is uploaded under a name made of the current
     * millis, a random number and the source suffix. An IOException anywhere falls back to
     * returning the original URL, while ElephantException propagates.
     */
    @Override
    public String imageCompress(Long tenantId, Long userId, String remoteUrl) {
        long imageSize = ImageUtils.getImageSize(remoteUrl);
        if (imageSize <= imagePressSize) {
            return remoteUrl;
        }

        double scaleRate = 0.5;
        double qualityRate = 0.5;
        if (imageSize >= 20971520L) {
            scaleRate = 0.25;
            qualityRate = 0.25;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            InputStream is = HttpUtils.doGetInputStream(remoteUrl);
            if (is == null) {
                throw new ElephantException("图片下载失败");
            }
            byte[] data = null;
            try {
                data = is.readAllBytes();
                is.close();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
            Thumbnails.of(new ByteArrayInputStream(data)).scale(scaleRate).outputQuality(qualityRate).toOutputStream(baos);
            String fileName = System.currentTimeMillis() + String.valueOf(RandomUtil.randomInt(99999)) + FileUtils.getFileSuffix(remoteUrl);
            ByteArrayInputStream input = new ByteArrayInputStream(baos.toByteArray());

            Long fileKey = fileService.uploadFile(tenantId, userId, fileName, input);
            if (ValidatorUtil.isEmpty(fileKey)) {
                throw new ElephantException("上传至文件服务失败!");
            }
            String url = fileService.getFileUrl(tenantId, userId, fileKey);
            logger.info("-----imageCompress src:{},result:{}", remoteUrl, url);
            if (ValidatorUtil.isEmpty(url)) {
                throw new ElephantException("上传至文件服务失败!");
            }
            return url;

        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }

        return remoteUrl;
    }

    /**
     * Sums the image count and the ticket amounts over every image that setRequestBuilder matches.
     * The images are read in pages of 500, the same way as updateImageFileOrder. It returns an
     * empty result bean when the filter matches nothing or statistics are switched off. Totals are
     * rounded half up to two decimals.
     */
    @Override
    public ImageSearchResultBean statisticalAmount(ImageSearchBean searchBean) {
        ImageSearchResultBean resultBean = new ImageSearchResultBean();
        RequestBuilder builder = setRequestBuilder(searchBean);
        if (null == builder) {
            return resultBean;
        }

        if (Boolean.FALSE.equals(searchBean.getStatistics())) {
            return resultBean;
        }

        // One-element arrays hold the running totals, because the lambdas below cannot assign
        // local variables.
        Integer[] totalImageNum = {0};
        Double[] totalAmountWithTax = {0.0D};
        Double[] totalTaxAmount = {0.0D};

        int pageNo = 1;
        int pageSize = 500;
        int total = pageNo * pageSize;
        while ((pageNo - 1) * pageSize < total) {
            ConditionQueryRequest request = builder.pageNo(pageNo++).pageSize(pageSize).build();
            final Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                    entityService.findByCondition(entityClass(), request);

            if (either.isLeft()) {
                // A failed page leaves total unchanged, and pageNo has already advanced, so the
                // loop still ends.
                continue;
            }

            total = either.get()._1;
            final List<Long> imageIds = either.get()._2.stream().map(r -> Image.fromOQSMap(r).getId()).collect(toList());
            if (ValidatorUtil.isEmpty(imageIds)) {
                continue;
            }

            List<TicketEntity> ticketList = ticketService.selectBaseTicketByImageIds(searchBean.getTenantId(), imageIds);
            totalImageNum[0] = totalImageNum[0] + imageIds.size();
            // Tickets are grouped by ticket code. CompareTicketMany and CompareTicketAttachment
            // groups are skipped and add no amounts.
            Map<String, List<TicketEntity>> ticketMap = ticketList.stream().collect(Collectors.groupingBy(TicketEntity::getTicketCode));
            ticketMap.entrySet().stream().forEach(ticket -> {
                String ticketCode = ticket.getKey();
                if (EntityMeta.CompareTicketMany.code().equals(ticketCode)
                        || EntityMeta.CompareTicketAttachment.code().equals(ticketCode)) {
                    return;
                }

                List<TicketEntity> itemList = ticketMap.get(ticketCode);
                if (ValidatorUtil.isEmpty(itemList)) {
                    return;
                }

                // Plane tickets take their amounts from a second query of the plane ticket rows by
                // id, not from the base ticket entity.
                if (EntityMeta.CompareTicketPlane.code().equals(ticketCode)) {
                    List<Long> ticketIds = itemList.stream().map(r -> r.getId()).collect(toList());
                    ConditionQueryRequest itemRequest =
                            new RequestBuilder().field(EntityMeta.Ticket.ID.code(), ConditionOp.in, ticketIds).build();
                    List<Map<String, Object>> itemTicketList = ticketService.selectByCondition(ticketCode, itemRequest);
                    if (ValidatorUtil.isEmpty(itemTicketList)) {
                        return;
                    }

                    itemTicketList.forEach(item -> {
                        //机票需要读取数据库表
                        double fare = ValidatorUtil.isNotEmpty(item.get(EntityMeta.CompareTicketPlane.FARE.code())) ? Double.valueOf(item.get(EntityMeta.TicketPlane.FARE.code()).toString()) : 0;
                        double fuelSurcharge = ValidatorUtil.isNotEmpty(item.get(EntityMeta.CompareTicketPlane.FUEL_SURCHARGE.code())) ? Double.valueOf(item.get(EntityMeta.TicketPlane.FUEL_SURCHARGE.code()).toString()) : 0;
                        double totalFare = ValidatorUtil.isNotEmpty(item.get(EntityMeta.CompareTicketPlane.TOTAL.code())) ? Double.valueOf(item.get(EntityMeta.TicketPlane.TOTAL.code()).toString()) : 0;
                        // Tax is derived from fare plus fuel surcharge at 9%. For example, fare
                        // 1000 plus surcharge 90 is 1090 / 1.09 * 0.09 = 90, while the total fare
                        // is added to the tax-inclusive sum.
                        double taxAmount = (fare + fuelSurcharge) / 1.09 * 0.09;

                        totalAmountWithTax[0] = totalAmountWithTax[0] + totalFare;
                        totalTaxAmount[0] = totalTaxAmount[0] + taxAmount;
                    });
                    return;
                }

                itemList.forEach(item -> {
                    double amountWithTax = ValidatorUtil.isNotEmpty(item.getAmountWithTax()) ? item.getAmountWithTax().doubleValue() : 0;
                    double taxAmount = ValidatorUtil.isNotEmpty(item.getTaxAmount()) ? item.getTaxAmount().doubleValue() : 0;
                    // Train tax is taken from the tax-inclusive amount at 9%, so 109 gives 9. Bus
                    // tax uses 3%, so 103 gives 3. Other ticket types keep their stored tax
                    // amount.
                    if (EntityMeta.CompareTicketTrain.code().equals(ticketCode)) {
                        taxAmount = amountWithTax / 1.09 * 0.09;
                    } else if (EntityMeta.CompareTicketBus.code().equals(ticketCode)) {
                        taxAmount = amountWithTax / 1.03 * 0.03;
                    }
                    totalAmountWithTax[0] = totalAmountWithTax[0] + amountWithTax;
                    totalTaxAmount[0] = totalTaxAmount[0] + taxAmount;

                });

            });
        }
        resultBean.setTotalImageNum(totalImageNum[0]);
        resultBean.setTotalAmountWithTax(new BigDecimal(totalAmountWithTax[0]).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        resultBean.setTotalTaxAmount(new BigDecimal(totalTaxAmount[0]).setScale(2, BigDecimal.ROUND_HALF_UP).toString());

        return resultBean;
    }

    /**
     * Works like insertImages, but on raw field maps. The parent gains a "0" suffix, each map gets
     * the parent order plus its padded index, and saveForMap creates them.
     */
    @Override
    public List<Long> insertImagesForMap(ImageEntity imageEntity, List<JSONObject> entities) {
        ImageEntity update = new ImageEntity();
        update.setFileOrder(imageEntity.getFileOrder() + sequence(0, entities.size()));

        entityService.updateById(entityClass(), imageEntity.getId(), BeanUtils.convertJSON(update));
        AtomicInteger index = new AtomicInteger();
        entities.forEach(entity ->
                entity.put(EntityMeta.Image.FILE_ORDER.code(),imageEntity.getFileOrder() + sequence(index.incrementAndGet(), entities.size())));
        return saveForMap(entities);
    }

    /**
     * Sets countCoverFlag on the caller's bean, so that only cover images are counted under the
     * same filters as selectImagePage. It returns 0 when the ticket filter matches nothing.
     */
    @Override
    public long countBillImageCover(ImageSearchBean searchBean){
        searchBean.setCountCoverFlag(true);
        RequestBuilder builder = setRequestBuilder(searchBean);
        if (null == builder) {
            return 0;
        }
        ConditionQueryRequest request = builder.build();
        return entityService.count(entityClass(), request);
    }

}
