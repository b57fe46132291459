/*
 * Stores and looks up image records through a generic entity service, using the entity class found
 * under the code "image". It queries by tenant, bill code, upload batch, creator and recognition
 * status, counts images per type and per status, creates images and sends them to OCR, attaches
 * images to bills and detaches them, and maintains each image's place in a bill. Every call
 * resolves the class through entityClass() and gets back an Either whose left side means failure,
 * which most methods turn into an empty list, null or false. Id-based operations first keep only
 * the records whose tenant_id matches the caller's tenant. file_order is a string sort key made of
 * zero-padded segments from sequence(): hooking, inserting and moving append segments to a
 * neighbour's order, and updateImageFileOrder rewrites a bill's orders as flat numbers.
 */
package com.calnelor.elephant.wilmar.image.core.domain.image.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.enums.common.EntityEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageExceptionStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReservedEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.file.FileManager;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.basecommon.system.paas.ImageCloudUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageCopyService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.image.bean.ImageSearchBean;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.enums.IsPublicEnum;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImageServiceImpl implements ImageService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Every query, count, create, update and delete in this class goes through this wrapper,
     * always against the class returned by entityClass().
     */
    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * Used only by deleteImages, which removes an image's copy rows before deleting the image
     * records themselves.
     */
    @Autowired
    private ImageCopyService imageCopyService;

    /**
     * Opens storage paths that are not http URLs, for the two stream getters.
     */
    @Autowired
    private FileManager fileManager;

    /**
     * Read only by saveImages, for the per-tenant image_task_service_count setting that spreads
     * batches over task_sign values.
     */
    @Autowired
    private ConfigSettingsService configSettingsService;

    /**
     * Consulted only by selectImagePage, to turn a ticket type filter into a list of image ids.
     */
    @Autowired
    private TicketService ticketService;

    /**
     * Used only by sendOCR to submit an image for recognition and get a task id back.
     */
    @Autowired
    private ImageCloudUtils imageCloudUtils;

    /**
     * Resolved on every call instead of being kept in a field; each method calls it again for each
     * backend request it makes.
     */
    private IEntityClass entityClass() {
        Optional<IEntityClass> entityOpt = entityService.loadByCode("image");
        return entityOpt.get();
    }

    /**
     * Keeps only the ids whose stored record belongs to tenantId, in the order the backend returns
     * them. Ids with no record drop out. An empty input or a failed lookup gives an empty list, so
     * callers such as deleteImages and updateImagesDeleted then do nothing.
     */
    private List<Long> checkImageIds(Long tenantId, List<Long> imageIds) {
        if (ValidatorUtil.isEmpty(imageIds)) {
            return new ArrayList<>();
        }
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByConditionWithIds(entityClass(), imageIds, new RequestBuilder().build());
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return new ArrayList<>();
        }
        // tenant_id and id come back as map values of unknown boxed type, so both go through
        // String.valueOf before parsing. A stored 42 becomes 42L whether it was an Integer or a
        // Long.
        return either.get()._2.stream().filter(map -> Long.valueOf(String.valueOf(map.get("tenant_id"))).equals(tenantId)).map(map -> Long.parseLong(String.valueOf(map.get("id")))).collect(Collectors.toList());
    }

    /**
     * Returns the record only when its tenant matches. A failed lookup and a record owned by
     * another tenant both give null, so callers cannot tell "missing" from "not yours", and both
     * refuse the operation.
     */
    private ImageEntity checkImageId(Long tenantId, Long imageId) {
        Either<String, Map<String, Object>> either = entityService.findOne(entityClass(), imageId);
        if (either.isLeft()) {
            return null;
        }
        ImageEntity entity = BeanUtils.convertObject(either.get(), ImageEntity.class);
        if (!entity.getTenantId().equals(tenantId)) {
            return null;
        }
        return entity;
    }

    /**
     * Zero-pads index to the number of digits in size. Size 7 gives one digit, so 3 becomes "3".
     * Size 12 gives two digits, so 3 becomes "03" and 12 stays "12". Size 100 gives three digits.
     * All segments in one group share a width, so string order matches numeric order within the
     * group. Index 0 gives an all-zero segment, which callers append to a parent so that it sorts
     * ahead of the children numbered from 1.
     */
    private String sequence(int index, int size) {
        int digits = (int) Math.log10(size) + 1;
        DecimalFormat format = new DecimalFormat(StringUtils.repeat("0", digits));
        return format.format(index);
    }

    /**
     * Pages through one bill's images in file order under the tenant. Page number and size are
     * applied only when given. Exception status, ticket type and image source each narrow the
     * query only when present.
     */
    @Override
    public ListResult<ImageEntity> selectImagePage(ImageSearchBean searchBean) {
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
        // An unknown code makes fromCode return null and adds no filter. NO matches exactly. ERROR
        // or WARNING also matches the combined ERROR_AND_WARNING code, so an image flagged with
        // both shows up under either filter.
        if (ImageExceptionStatusEnum.fromCode(searchBean.getExceptionStatus()) != null) {
            switch (ImageExceptionStatusEnum.fromCode(searchBean.getExceptionStatus())) {
                case NO:
                    builder.field("exception_status", ConditionOp.eq, searchBean.getExceptionStatus());
                    break;
                case ERROR:
                case WARNING:
                    builder.field("exception_status", ConditionOp.in, searchBean.getExceptionStatus(), ImageExceptionStatusEnum.ERROR_AND_WARNING.getCode());
                    break;
                default:
                    break;
            }
        }
        // The ticket type is first turned into image ids through the ticket service. When there
        // are none, the method returns a page with count 0 and does not run the image query at
        // all.
        if (ValidatorUtil.isNotEmpty(searchBean.getTicketType())) {
            List<Long> ticketImageIds = ticketService.getTicketImageIdList(searchBean.getTenantId(), searchBean.getBillCode(), searchBean.getTicketType());
            if (ValidatorUtil.isEmpty(ticketImageIds)) {
                return new ListResult<>(0L, new ArrayList<>());
            }
            builder.field("id", ConditionOp.in, ticketImageIds);
        }
        if (searchBean.getImageSource() != null) {
            builder.field("image_source", ConditionOp.eq, searchBean.getImageSource());
        }
        ConditionQueryRequest request = builder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ListResult<>(0L, new ArrayList<>());
        }
        // _1 is the backend's total for the whole condition, not the size of this page;
        // selectImageByBillCode relies on the same value to decide when to stop paging.
        long count = either.get()._1;
        List<ImageEntity> imageEntities = BeanUtils.convertObject(either.get()._2, ImageEntity.class);
        return new ListResult<>(count, imageEntities);
    }

    /**
     * Returns the bill's images whose return status is BACK or MODIFY, in file order. These values
     * are written by updateImageBackStatus. returnReason narrows the result only when it is not
     * null.
     */
    @Override
    public List<ImageEntity> selectReturnImagesByBillCode(Long tenantId, String billCode, Integer returnReason) {
        RequestBuilder requestBuilder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("return_status", ConditionOp.in, ImageReturnStatusEnum.BACK.getCode(), ImageReturnStatusEnum.MODIFY.getCode())
                .sort("file_order", "asc");
        if (null != returnReason) {
            requestBuilder.field("return_reason", ConditionOp.eq, returnReason);
        }
        ConditionQueryRequest request = requestBuilder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * Returns one upload batch of a creator's images that are on no bill. Bill code "-" marks an
     * image without a bill, and is_manual_unhook NO leaves out images a user detached through
     * unhookImages, which sets both fields.
     */
    @Override
    public List<ImageEntity> selectNoRelImageByBatchNoCreateUserId(Long userId, String batchNo) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, userId)
                .field("batch_no", ConditionOp.eq, batchNo)
                .field("bill_code", ConditionOp.eq, "-")
                .field("is_manual_unhook", ConditionOp.eq, YesOrNoEnum.NO.getCode())
                .sort("file_order", "asc").build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * Works all-or-nothing: the whole batch is returned only when every record has FINISH_REC. If
     * any image is still pending, the result is empty. A batch with no records passes allMatch and
     * also yields an empty list, as does a failed query.
     */
    @Override
    public List<ImageEntity> selectFinishedByBatchNo(Long userId, String batchNo) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, userId)
                .field("batch_no", ConditionOp.eq, batchNo).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        List<ImageEntity> imageEntities = BeanUtils.convertObject(either.get()._2, ImageEntity.class);
        if (imageEntities.stream().allMatch(entity -> RecStatusEnum.FINISH_REC.getCode().equals(entity.getRecStatus()))) {
            return imageEntities;
        }
        return new ArrayList<>();
    }

    /**
     * Applies the same unhooked, not-manually-detached filter as
     * selectNoRelImageByBatchNoCreateUserId, then the same all-finished check as
     * selectFinishedByBatchNo. One unfinished image in the batch empties the result.
     */
    @Override
    public List<ImageEntity> selectFinishedUnhookByBatchNo(Long userId, String batchNo) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, userId)
                .field("batch_no", ConditionOp.eq, batchNo)
                .field("bill_code", ConditionOp.eq, "-")
                .field("is_manual_unhook", ConditionOp.eq, YesOrNoEnum.NO.getCode())
                .sort("file_order", "asc").build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        List<ImageEntity> imageEntities = BeanUtils.convertObject(either.get()._2, ImageEntity.class);
        if (imageEntities.stream().allMatch(entity -> RecStatusEnum.FINISH_REC.getCode().equals(entity.getRecStatus()))) {
            return imageEntities;
        }
        return new ArrayList<>();
    }

    /**
     * Returns the creator's image with the lowest file_order on the bill, or null when the query
     * fails or matches nothing.
     */
    @Override
    public ImageEntity selectFirstByBillCode(Long userId, String billCode) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, userId)
                .field("bill_code", ConditionOp.eq, billCode)
                .sort("file_order", "asc").pageSize(1).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(entityClass(), request);
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return null;
        }
        return BeanUtils.convertObject(either.get()._2.get(0), ImageEntity.class);
    }

    /**
     * Collects every image of the bill in file order by paging in blocks of 500 until the
     * backend's total is reached.
     */
    @Override
    public List<ImageEntity> selectImageByBillCode(Long tenantId, String billCode) {
        List<ImageEntity> result = new ArrayList<>();

        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .sort("file_order", "asc");

        // total starts at one page's worth, so the loop runs at least once; each successful page
        // then replaces it with the backend's total. With 1200 records, pages 1, 2 and 3 run
        // (offsets 0, 500 and 1000), and the check before page 4 stops because 1500 is not below
        // 1200.
        int pageNo = 1, pageSize = 500, total = pageNo * pageSize;
        while ((pageNo - 1) * pageSize < total) {
            // The same builder is reused on every pass; only its page number and size are set
            // again. pageNo is advanced here, before the outcome of the query is known.
            ConditionQueryRequest request = builder.pageNo(pageNo++).pageSize(pageSize).build();
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                    .findByCondition(entityClass(), request);
            // A failed page is skipped after pageNo has already moved on, so its rows are absent
            // from the result and total keeps its previous value.
            if (either.isLeft()) {
                continue;
            }
            total = either.get()._1;
            result.addAll(BeanUtils.convertObject(either.get()._2, ImageEntity.class));
        }
        return result;
    }

    /**
     * Picks up to 100 images flagged NEED that are still NOT_REC, ordered by batch. The
     * create_time bound leaves out records created in the last 10 seconds, which includes those
     * saveImages is still dispatching through sendImageOCR.
     */
    @Override
    public List<ImageEntity> selectNeedOCRImages() {
        ConditionQueryRequest request = new RequestBuilder()
                .field("require_ocr_flag", ConditionOp.eq, RequireOcrFlagEnum.NEED.getCode())
                .field("rec_status", ConditionOp.eq, RecStatusEnum.NOT_REC.getCode())
                .field("create_time", ConditionOp.le, System.currentTimeMillis() - 10000)
                .sort("batch_no", "asc").pageSize(100).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * Finds up to 100 images that have been IN_REC for more than 120000 ms (two minutes) since the
     * rec_start_time set by updateImageInRec. When taskSign is given, only records with that
     * task_sign value, as assigned in saveImages, are returned.
     */
    @Override
    public List<ImageEntity> selectInOCRImages(Integer taskSign) {
        RequestBuilder builder = new RequestBuilder()
                .field("rec_status", ConditionOp.eq, RecStatusEnum.IN_REC.getCode())
                .field("rec_start_time", ConditionOp.le, System.currentTimeMillis() - 120000)
                .sort("batch_no", "asc").pageSize(100);
        if (taskSign != null) {
            builder.field("task_sign", ConditionOp.eq, taskSign);
        }
        ConditionQueryRequest request = builder.build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * Returns up to 100 images whose file_url_local is still "-", ordered by batch;
     * updateImageFileUrlLocal is what replaces that value. A non-empty createTimeStr, parsed as
     * yyyy-MM-dd HH:mm:ss, keeps only records created at or after that moment in milliseconds.
     */
    @Override
    public List<ImageEntity> selectUnSavedImages(String createTimeStr) {
        RequestBuilder requestBuilder = new RequestBuilder()
                .field("file_url_local", ConditionOp.eq, "-")
                .sort("batch_no", "asc");
        if (ValidatorUtil.isNotEmpty(createTimeStr)) {
            Date date = DateHelp.convertStrToDate(createTimeStr, "yyyy-MM-dd HH:mm:ss");
            requestBuilder.field("create_time", ConditionOp.ge, date.getTime());
        }
        ConditionQueryRequest request = requestBuilder.pageSize(100).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * Fetches the images by id, then drops other tenants' records in memory. Unlike checkImageIds,
     * it returns whole entities, and ids with no record simply do not appear.
     */
    @Override
    public List<ImageEntity> selectImages(Long tenantId, List<Long> imageIds) {
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByConditionWithIds(entityClass(), imageIds, new RequestBuilder().build());
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        List<ImageEntity> imageEntities = BeanUtils.convertObject(either.get()._2, ImageEntity.class);
        imageEntities.removeIf(t -> !t.getTenantId().equals(tenantId));
        return imageEntities;
    }

    /**
     * Returns the ids of all the tenant's images on any of the given bills in one query, with no
     * page size set. A failed query gives an empty list.
     */
    @Override
    public List<Long> selectImageIdsByBillCodes(Long tenantId, List<String> billCodes) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.in, billCodes)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return either.get()._2.stream().map(map -> Long.parseLong(String.valueOf(map.get("id")))).collect(Collectors.toList());
    }

    /**
     * Prefers the local URL and falls back to the handled URL when the local one is empty. A URL
     * starting with "http" (lower case) is fetched over HTTP, and anything else is read as a
     * storage path through the file manager. A missing image or another tenant's image gives null.
     */
    @Override
    public InputStream getImageStream(Long tenantId, Long imageId) {
        ImageEntity entity = checkImageId(tenantId, imageId);
        if (entity == null) {
            return null;
        }
        String url = entity.getFileUrlLocal();
        if (ValidatorUtil.isEmpty(url)) {
            url = entity.getFileUrlHandle();
        }
        if (url.startsWith("http")) {
            return HttpUtils.doGetInputStream(url);
        }
        return fileManager.getFile(url);
    }

    /**
     * imageFlag true reads the handled file and false reads the original file_url. The scheme
     * check here ignores case and skips blank URLs, which go to the file manager as paths.
     */
    @Override
    public InputStream getRealImageStream(Long tenantId, Long imageId, boolean imageFlag) {
        ImageEntity entity = checkImageId(tenantId, imageId);
        if (entity == null) {
            return null;
        }
        String url = entity.getFileUrlHandle();
        if (!imageFlag) {
            url = entity.getFileUrl();
        }
        if (StringUtils.isNotBlank(url) && url.toLowerCase().startsWith("http")) {
            return HttpUtils.doGetInputStream(url);
        }
        return fileManager.getFile(url);
    }

    /**
     * Same as checkImageId: null both for a missing image and for another tenant's image.
     */
    @Override
    public ImageEntity selectOne(Long tenantId, Long imageId) {
        return checkImageId(tenantId, imageId);
    }

    /**
     * Loads by id without the tenant comparison that checkImageId makes. It returns null only when
     * the lookup fails.
     */
    @Override
    public ImageEntity selectOne(Long imageId) {
        Either<String, Map<String, Object>> either = entityService.findOne(entityClass(), imageId);
        if (either.isLeft()) {
            return null;
        }
        return BeanUtils.convertObject(either.get(), ImageEntity.class);
    }

    /**
     * Returns one of the bill's images of type BILL, or null. No sort is given, so when several
     * match, the backend's order decides which one comes back.
     */
    @Override
    public ImageEntity selectCoverByBillCode(Long tenantId, String billCode) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("image_type", ConditionOp.eq, ImageTypeEnum.BILL.getCode())
                .pageSize(1).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(entityClass(), request);
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return null;
        }
        return BeanUtils.convertObject(either.get()._2.get(0), ImageEntity.class);
    }

    /**
     * Returns the whole record with the greatest file_order on the bill (descending sort, one
     * row). manualHookImages uses it as the parent when no valid parent image is given, so new
     * images sort after the bill's current last image.
     */
    @Override
    public ImageEntity getFileOrderByBillCode(Long tenantId, String billCode) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .sort("file_order", "desc")
                .pageSize(1).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(entityClass(), request);
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)){
            return null;
        }
        Map<String, Object> map = either.get()._2.get(0);
        return BeanUtils.convertObject(map, ImageEntity.class);
    }

    /**
     * Counts every image the user created, across all bills and batches.
     */
    @Override
    public Integer countImagesByCreateUserId(Long createUserId) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, createUserId)
                .build();
        return entityService.count(entityClass(), request);
    }

    /**
     * Returns the matching records themselves, not a number. They are the creator's scan-collected
     * images on no bill that were not detached by hand.
     */
    @Override
    public List<ImageEntity> countImagesNoRelByCreateUserId(Long createUserId) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, createUserId)
                .field("bill_code", ConditionOp.eq, "-")
                .field("is_manual_unhook", ConditionOp.eq, YesOrNoEnum.NO.getCode())
                .field("is_public", ConditionOp.eq, IsPublicEnum.SCAN_COLLECT.getCode())
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * The result of DateHelp.getDataZero(day) is used as the lower bound on create_time. Unlike
     * countImagesNoRelByCreateUserId, there is no is_manual_unhook condition, so images detached
     * by hand are included.
     */
    @Override
    public List<ImageEntity> countImagesNoRelLastDayByCreateUserId(Long createUserId, Integer day) {
        long dayZero = DateHelp.getDataZero(day);
        ConditionQueryRequest request = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, createUserId)
                .field("bill_code", ConditionOp.eq, "-")
                .field("is_public", ConditionOp.eq, IsPublicEnum.SCAN_COLLECT.getCode())
                .field("create_time", ConditionOp.ge, dayZero).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * The backend count is narrowed through intValue before being widened back to the long return
     * type.
     */
    @Override
    public long countImageByBillCode(Long tenantId, String billCode) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .build();
        return entityService.count(entityClass(), request).intValue();
    }

    /**
     * Key 0 holds the bill's total. Each ImageTypeEnum code maps to the count of images of that
     * type, so the method makes one count call per enum constant plus one for the total.
     */
    @Override
    public Map<Integer, Long> countImageTypeByBillCode(Long tenantId, String billCode) {
        Map<Integer, Long> countMap = new HashMap<>();

        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .build();
        countMap.put(0, entityService.count(entityClass(), request).longValue());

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
     * Key -1 is a total and each RecStatusEnum code a per-status count. All keys are seeded with 0
     * so the map is complete even on the early return. Only batches on this bill that still hold
     * an unfinished image are counted, and then every image of those batches is counted. If batch
     * A is fully finished and batch B has one pending image, only B's images appear in the
     * numbers.
     */
    @Override
    public Map<Integer, Long> countRecStatusByBillCode(Long tenantId, String billCode) {
        Map<Integer, Long> countMap = new HashMap<>();

        countMap.put(-1, 0L);
        for (RecStatusEnum recStatusEnum : RecStatusEnum.values()) {
            countMap.put(recStatusEnum.getCode(), 0L);
        }

        // Selects only batch_no for images whose rec_status is not FINISH_REC, with no page size
        // set. Each unfinished image gives one row, so the batch numbers are deduplicated below.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("rec_status", ConditionOp.ni, RecStatusEnum.FINISH_REC.getCode())
                .item("batch_no").build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(entityClass(), request);
        // With no unfinished image, or a failed query, the method returns the map of zeros seeded
        // above.
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return countMap;
        }
        List<String> batchNos = either.get()._2.stream().map(map -> String.valueOf(map.get("batch_no"))).distinct().collect(Collectors.toList());
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("batch_no", ConditionOp.in, batchNos);

        countMap.put(-1, entityService.count(entityClass(), builder.build()).longValue());

        // Each status is counted with a builder of its own: the bill's conditions and that rec_status.
        for (RecStatusEnum recStatusEnum : RecStatusEnum.values()) {
            // The status condition goes on a fresh builder for each status, so conditions from one
            // pass never carry into the next count.
            RequestBuilder statusBuilder = new RequestBuilder()
                    .field("tenant_id", ConditionOp.eq, tenantId)
                    .field("bill_code", ConditionOp.eq, billCode)
                    .field("batch_no", ConditionOp.in, batchNos)
                    .field("rec_status", ConditionOp.eq, recStatusEnum.getCode());
            countMap.put(recStatusEnum.getCode(), entityService.count(entityClass(), statusBuilder.build()).longValue());
        }
        return countMap;
    }

    /**
     * Adds the not-FINISH_REC condition and the batch_no projection to the caller's builder,
     * changing it in place, then pages through in blocks of 500 like selectImageByBillCode. A
     * batch number appears once per unfinished image, because nothing is deduplicated here.
     * Callers feed the list into an in-condition.
     */
    private List<String> getUnFinishedBatchNos(RequestBuilder builder) {

        builder.field("rec_status", ConditionOp.ne, RecStatusEnum.FINISH_REC.getCode()).item("batch_no");

        int pageNo = 1, pageSize = 500, total = pageNo * pageSize;
        List<String> result = new ArrayList<>();
        while ((pageNo - 1) * pageSize < total) {
            ConditionQueryRequest request = builder.pageNo(pageNo++).pageSize(pageSize).build();
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                    .findByCondition(entityClass(), request);
            if (either.isLeft()) {
                continue;
            }
            total = either.get()._1;
            either.get()._2.forEach(map -> {
                result.add(String.valueOf(map.get("batch_no")));
            });
        }
        return result;
    }

    /**
     * Works like countRecStatusByBillCode but across the whole tenant. When no batch is
     * unfinished, -1 and every status are 0. When batches exist but the total count is 0, only key
     * -1 is present and the per-status keys are left out.
     */
    @Override
    public Map<Integer, Long> countRecStatusByTenantId(Long tenantId) {

        Map<Integer, Long> countMap = new HashMap<>();

        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId);
        List<String> batchNos = getUnFinishedBatchNos(builder);
        if (batchNos.isEmpty()) {
            countMap.put(-1, 0L);
            for (RecStatusEnum recStatusEnum : RecStatusEnum.values()) {
                countMap.put(recStatusEnum.getCode(), 0L);
            }
            return countMap;
        }

        ConditionQueryRequest request = new RequestBuilder()
                .field("batch_no", ConditionOp.in, batchNos)
                .field("tenant_id", ConditionOp.eq, tenantId).build();
        // The total covers every image of the unfinished batches, including the images in them
        // that are already finished.
        countMap.put(-1, entityService.count(entityClass(), request).longValue());

        if (countMap.get(-1) == 0) {
            return countMap;
        }

        for (RecStatusEnum recStatusEnum : RecStatusEnum.values()) {
            request = new RequestBuilder()
                    .field("batch_no", ConditionOp.in, batchNos)
                    .field("tenant_id", ConditionOp.eq, tenantId)
                    .field("rec_status", ConditionOp.eq, recStatusEnum.getCode())
                    .build();
            countMap.put(recStatusEnum.getCode(), entityService.count(entityClass(), request).longValue());
        }
        return countMap;
    }

    /**
     * Mirrors countRecStatusByTenantId, keyed on the creator instead of the tenant. It returns the
     * same shape, including the map holding only -1 when the total is 0.
     */
    @Override
    public Map<Integer, Long> countRecStatusByCreateUserId(Long userId) {

        Map<Integer, Long> countMap = new HashMap<>();

        RequestBuilder builder = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, userId);
        List<String> batchNos = getUnFinishedBatchNos(builder);
        if (batchNos.isEmpty()) {
            countMap.put(-1, 0L);
            for (RecStatusEnum recStatusEnum : RecStatusEnum.values()) {
                countMap.put(recStatusEnum.getCode(), 0L);
            }
            return countMap;
        }

        ConditionQueryRequest request = new RequestBuilder()
                .field("batch_no", ConditionOp.in, batchNos)
                .field("create_user_id", ConditionOp.eq, userId).build();
        countMap.put(-1, entityService.count(entityClass(), request).longValue());

        if (countMap.get(-1) == 0) {
            return countMap;
        }

        for (RecStatusEnum recStatusEnum : RecStatusEnum.values()) {
            request = new RequestBuilder()
                    .field("batch_no", ConditionOp.in, batchNos)
                    .field("create_user_id", ConditionOp.eq, userId)
                    .field("rec_status", ConditionOp.eq, recStatusEnum.getCode())
                    .build();
            countMap.put(recStatusEnum.getCode(), entityService.count(entityClass(), request).longValue());
        }
        return countMap;
    }

    /**
     * Tenant and batch number are read from the first entity only and applied to every entity in
     * the list. task_sign is |hash of batch number| modulo image_task_service_count: a hash
     * magnitude of 17 with 4 services gives 2, and a count of 0 or less leaves it 0. Each entity
     * is then created, given its id and passed to sendImageOCR. A failed create is logged and
     * leaves null at that entity's position in the returned list.
     */
    @Override
    public List<Long> saveImages(List<ImageEntity> entities) {
        if (ValidatorUtil.isEmpty(entities)) {
            return new ArrayList<>();
        }
        // Advances only for entities that lack a file_order, so entities that already have one use
        // up no numbers. With three entities where only the second has an order, the first gets
        // "1" and the third gets "2", both padded to the width of 3.
        AtomicInteger index = new AtomicInteger();

        Long tenantId = entities.get(0).getTenantId();

        int batchNoHashCode = Math.abs(entities.get(0).getBatchNo().hashCode());

        // The setting is read as an int, and the branch below checks that it is positive before
        // using it as a divisor.
        int imageTaskServiceCount = configSettingsService
                .select(tenantId, "image_task_service_count", int.class);

        // Wrapped in an AtomicInteger so the lambda below can read a value chosen in the
        // if-statement.
        final AtomicInteger taskSign = new AtomicInteger();
        if (imageTaskServiceCount > 0) {
            taskSign.set(batchNoHashCode % imageTaskServiceCount);
        }

        List<Long> result = entities.stream().map(entity -> {
            entity.setTaskSign(taskSign.get());
            if (ValidatorUtil.isEmpty(entity.getFileOrder())) {
                entity.setFileOrder(sequence(index.incrementAndGet(), entities.size()));
            }
            JSONObject obj = BeanUtils.convertJSON(entity);
            Either<String, Long> either = entityService.create(entityClass(), obj);
            if (either.isLeft()) {
                logger.error("保存异常", either.getLeft());
                return null;
            }
            // The id has to be set before sendImageOCR, because the OCR request and the IN_REC
            // update both identify the image by it.
            entity.setId(either.get());
            sendImageOCR(entity);
            return either.get();
        }).collect(Collectors.toList());

        return result;
    }

    /**
     * Places new images directly after an existing one. The anchor's order gets an all-zero
     * segment as wide as the group, so "03" with 12 new images becomes "0300". The new images
     * become "0301" to "0312". saveImages keeps these preset orders, assigns task_sign and sends
     * the images to OCR.
     */
    @Override
    public List<Long> insertImages(ImageEntity imageEntity, List<ImageEntity> entities) {
        ImageEntity update = new ImageEntity();
        update.setFileOrder(imageEntity.getFileOrder() + sequence(0, entities.size()));

        // The update is built from a new entity that has only file_order set, so imageEntity keeps
        // its old order, and that old order is the prefix for the children below.
        entityService.updateById(entityClass(), imageEntity.getId(), BeanUtils.convertJSON(update));

        AtomicInteger index = new AtomicInteger();
        entities.forEach(entity -> {
            entity.setFileOrder(imageEntity.getFileOrder() + sequence(index.incrementAndGet(), entities.size()));
        });

        return saveImages(entities);
    }

    /**
     * Returns true in every case, including when no id belongs to the tenant. Copy rows are
     * removed first, then each image record is deleted one by one without checking the result of
     * each delete.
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
        newImageIds.forEach(imageId -> entityService.deleteOne(entityClass(), imageId));
        return true;
    }

    /**
     * The stored handle URL moves into file_url_origin and the passed entity's handle URL becomes
     * current, so unCoverImage can restore it. The old value is read from a fresh load, not from
     * the passed entity. A second cover stores the first replacement as origin, so uncovering
     * steps back only one level.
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

        Either<String, Integer> updateEither = entityService.updateById(entityClass(), entity.getId(), update);

        return updateEither.isRight();
    }

    /**
     * Copies origin back into handle and blanks origin. If origin was already empty, the handle
     * URL becomes empty as well. Only images owned by the tenant are changed.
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

        return entityService.updateById(entityClass(), entity.getId(), update)
                .isRight();
    }

    /**
     * Soft delete: the records stay and only their status becomes DELETED. Ids not owned by the
     * tenant are skipped, and true is returned whatever the updates return.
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
     * Writes billCode onto the tenant's given images unless they are already on that bill. When
     * isPublic is YES, images already on the bill whose is_public is NO are collected, and the
     * returned list holds only those ids. The number of images updated is only logged.
     */
    @Override
    public List<Long> autoHookImages(Long tenantId, String billCode, List<Long> imageIds, Integer isPublic) {
        List<Long> ids = new ArrayList<>();
        if (ValidatorUtil.isEmpty(billCode) || ValidatorUtil.isEmpty(imageIds)) {
            return ids;
        }
        List<Long> newImageIds = checkImageIds(tenantId, imageIds);

        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(entityClass(), request);
        if (either.isRight()) {
            either.get()._2().forEach(map -> {
                Long imageId = Long.parseLong(String.valueOf(map.get("id")));
                if (YesOrNoEnum.YES.getCode().equals(isPublic) && YesOrNoEnum.NO.getCode().equals(map.get("is_public"))) {
                    ids.add(imageId);
                    // imageId is a Long, so this calls remove(Object) and removes by value, not by
                    // index.
                    newImageIds.remove(imageId);
                }
                // Because the query already matched on this bill code, every record read here is
                // on the bill, and its id is dropped from the update list.
                if (billCode.equals(map.get("bill_code"))) {
                    newImageIds.remove(imageId);
                }
            });
        }

        newImageIds.forEach(imageId -> {
            JSONObject update = new JSONObject();
            update.put("bill_code", billCode);
            entityService.updateById(entityClass(), imageId, update);
        });
        logger.info("更新成功【{}】条", newImageIds.size());
        return ids;
    }

    /**
     * Moves tenant-owned images that are on no bill (bill_code "-") onto the bill, ordered under a
     * parent, and brings each image's attachments along. It throws when none of the ids resolve,
     * or when none are both unattached and owned by the tenant. The parent is parentImageId when
     * it is positive and owned by the tenant, otherwise the bill's last image. Without any parent,
     * the orders start from an empty prefix.
     */
    @Override
    public boolean manualHookImages(Long tenantId, String billCode, Long parentImageId, List<Long> imageIds) {
        if (ValidatorUtil.isEmpty(billCode) || ValidatorUtil.isEmpty(imageIds)) {
            return false;
        }
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByConditionWithIds(entityClass(), imageIds, new RequestBuilder().build());
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            throw new ElephantException("认领影像不存在");
        }
        List<Long> newImageIds = new ArrayList<>();

        either.get()._2.stream()
                .filter(map -> Long.valueOf(String.valueOf(map.get("tenant_id"))).equals(tenantId))
                .filter(map -> "-".equals(String.valueOf(map.get("bill_code"))))
                .forEach(map -> {
                    Long imageId = Long.parseLong(String.valueOf(map.get("id")));
                    // Keeps only ids the caller actually asked for, even if the backend returned
                    // extra rows.
                    if (imageIds.contains(imageId)) {
                        newImageIds.add(imageId);
                    }
                });
        if (newImageIds.isEmpty()) {
            throw new ElephantException("认领影像已挂接");
        }

        ImageEntity imageEntity = null;
        if (parentImageId != null && parentImageId > 0) {
            imageEntity = selectOne(tenantId, parentImageId);
        }
        if (imageEntity == null) {
            imageEntity = getFileOrderByBillCode(tenantId, billCode);
        }
        // The parent gets an all-zero segment sized to the group, so it sorts ahead of its new
        // children. A parent at "05" with 3 images becomes "050", and the images become "051",
        // "052" and "053".
        if (imageEntity != null) {
            ImageEntity imageUpdate = new ImageEntity();
            imageUpdate.setFileOrder(imageEntity.getFileOrder() + sequence(0, newImageIds.size()));

            entityService.updateById(entityClass(), imageEntity.getId(), BeanUtils.convertJSON(imageUpdate));
        }

        // Taken from the record as loaded, so it is the parent's order before the zero segment was
        // appended.
        String parentFileOrder = imageEntity != null ? imageEntity.getFileOrder() : "";

        AtomicInteger index = new AtomicInteger();
        newImageIds.forEach(imageId -> {
            JSONObject update = new JSONObject();
            update.put("bill_code", billCode);
            String fileOrder = parentFileOrder + sequence(index.incrementAndGet(), newImageIds.size());
            update.put("file_order", fileOrder);

            entityService.updateById(entityClass(), imageId, update);

            // 挂接附件和清单
            ConditionQueryRequest attachRequest = new RequestBuilder()
                    .field("ticket_image_id", ConditionOp.eq, imageId)
                    .sort("file_order", "asc")
                    .build();
            // Records whose ticket_image_id is this image are re-ordered directly beneath it and
            // moved onto the same bill. This lookup has no tenant condition.
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> attachEither
                    = entityService.findByCondition(entityClass(), attachRequest);

            // Without attachments, the image keeps the order it was just given and the loop goes
            // on to the next image.
            if (attachEither.isLeft() || ValidatorUtil.isEmpty(attachEither.get()._2)) {
                return;
            }
            // With attachments, the image gets one more zero segment sized to the attachment
            // total, and the attachments take the numbers after it. Image "051" with 2 attachments
            // becomes "0510", and the attachments become "0511" and "0512". The update still
            // carries bill_code, so that field is written again.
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
     * Detaches only the tenant's images that are currently on the given bill. Their bill code goes
     * back to "-" and is_manual_unhook becomes YES, which keeps them out of the batch queries that
     * require NO. Ids on other bills are ignored. The result is false only for empty input or a
     * failed lookup.
     */
    @Override
    public boolean unhookImages(Long tenantId, String billCode, List<Long> imageIds) {
        if (ValidatorUtil.isEmpty(imageIds)) {
            return false;
        }
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByConditionWithIds(entityClass(), imageIds, new RequestBuilder().build());
        if (either.isLeft()) {
            return false;
        }
        either.get()._2.stream().filter(map -> Long.valueOf(String.valueOf(map.get("tenant_id"))).equals(tenantId))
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
     * Records the OCR task id and marks the image IN_REC. rec_start_time is the moment
     * selectInOCRImages measures its two-minute window from.
     */
    @Override
    public boolean updateImageInRec(Long imageId, String taskId) {
        JSONObject update = new JSONObject();
        update.put("task_id", taskId);
        update.put("rec_status", RecStatusEnum.IN_REC.getCode());
        update.put("rec_start_time", System.currentTimeMillis());
        return entityService.updateById(entityClass(), imageId, update).isRight();
    }

    /**
     * Writes the type without a tenant check. handleImageType chooses the value it passes here.
     */
    @Override
    public boolean updateImageType(Long imageId, Integer imageType) {
        JSONObject update = new JSONObject();
        update.put("image_type", imageType);
        return entityService.updateById(entityClass(), imageId, update).isRight();
    }

    /**
     * Sets FINISH_REC and the end time. The batch-finished queries and the rec status counts all
     * test for FINISH_REC.
     */
    @Override
    public boolean updateImageFinishRec(Long imageId) {
        JSONObject update = new JSONObject();
        update.put("rec_status", RecStatusEnum.FINISH_REC.getCode());
        update.put("rec_end_time", System.currentTimeMillis());
        return entityService.updateById(entityClass(), imageId, update).isRight();
    }

    /**
     * Only attachments keep links to their bill image and ticket image. Any other type has both
     * links reset to 0, which also removes it from ticket_image_id lookups.
     */
    @Override
    public boolean updateImageLevel(Long imageId, Integer imageType, Long billImageId, Long ticketImageId) {
        JSONObject update = new JSONObject();
        if (ImageTypeEnum.ATTACHMENT.getCode().equals(imageType)) {
            update.put("bill_image_id", billImageId);
            update.put("ticket_image_id", ticketImageId);
        } else {
            update.put("bill_image_id", 0L);
            update.put("ticket_image_id", 0L);
        }
        return entityService.updateById(entityClass(), imageId, update).isRight();
    }

    /**
     * Any type other than ATTACHMENT is stored as TICKET, so a BILL code passed in is written as
     * TICKET. The links follow the same rule as updateImageLevel, and bill_entity_code is written
     * only when it is non-empty.
     */
    @Override
    public boolean updateImageTypeAndLevel(Long imageId, Integer imageType, Long billImageId, Long ticketImageId, String billEntityCode) {
        JSONObject update = new JSONObject();
        if (ImageTypeEnum.ATTACHMENT.getCode().equals(imageType)) {
            update.put("image_type", ImageTypeEnum.ATTACHMENT.getCode());
            update.put("bill_image_id", billImageId);
            update.put("ticket_image_id", ticketImageId);
        } else {
            update.put("image_type", ImageTypeEnum.TICKET.getCode());
            update.put("bill_image_id", 0L);
            update.put("ticket_image_id", 0L);
        }
        if (ValidatorUtil.isNotEmpty(billEntityCode)) {
            update.put("bill_entity_code", billEntityCode);
        }
        return entityService.updateById(entityClass(), imageId, update).isRight();
    }

    /**
     * Replaces the handled file URL and type for an image owned by the tenant. Unlike coverImage,
     * the previous URL is not kept in file_url_origin.
     */
    @Override
    public boolean updateImageFileUrl(Long tenantId, Long imageId, String fileUrlHandle, String fileTypeHandle, Long updateUserId, String updateUserName) {
        ImageEntity entity = checkImageId(tenantId, imageId);
        if (entity == null) {
            return false;
        }
        JSONObject update = new JSONObject();
        update.put("file_url_handle", fileUrlHandle);
        update.put("file_type_handle", fileTypeHandle);
        Either<String, Integer> updateEither = entityService.updateById(entityClass(), imageId, update);

        return updateEither.isRight();
    }

    /**
     * Writes return status, reason and remark to each tenant-owned id and returns true whatever
     * the updates return. selectReturnImagesByBillCode reads these fields.
     */
    @Override
    public boolean updateImageBackStatus(Long tenantId, List<Long> imageIds, Integer returnStatus, Integer returnReason, String returnRemark, Long updateUserId, String updateUserName) {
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
     * Reads one of the bill's other images in file order, using page fileOrder - 1 with a page
     * size of 1. That target gets "0" appended, and the moved image takes the target's order plus
     * "1", so the moved image sorts directly after the target. A target at "03" becomes "030", and
     * the moved image becomes "031". It returns false when no row is found at that page.
     */
    @Override
    public boolean moveImage(ImageEntity entity, Integer fileOrder) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("bill_code", ConditionOp.eq, entity.getBillCode())
                .field("file_order", ConditionOp.ne, entity.getFileOrder())
                .sort("file_order", "asc")
                .pageNo(fileOrder - 1).pageSize(1).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(entityClass(), request);
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return false;
        }
        Map<String, Object> map = either.get()._2.get(0);
        String targetFileOrder = map.get("file_order").toString();
        Long imageId = Long.parseLong(String.valueOf(map.get("id")));
        // The fetched map itself is sent as the update, so all of its fields are written back
        // along with the new order.
        map.put("file_order", targetFileOrder + "0");
        entityService.updateById(entityClass(), imageId, map);

        ImageEntity update = new ImageEntity();
        update.setFileOrder(targetFileOrder + "1");

        Either<String, Integer> updateEither = entityService
                .updateById(entityClass(), entity.getId(), BeanUtils.convertJSON(update));
        if (updateEither.isRight()) {
            // Each move adds one character, so once the new order reaches 10 characters, the whole
            // bill is renumbered to flat sequence numbers.
            if (update.getFileOrder().length() >= 10) {
                updateImageFileOrder(entity.getTenantId(), entity.getBillCode());
            }
        }
        return updateEither.isRight();
    }

    /**
     * Changes the exception status only for an image owned by the tenant. selectImagePage filters
     * on this status.
     */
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
     * Renumbers every image on the bill in its current file order with flat padded numbers, so 120
     * images become "001" to "120". Only id and file_order are fetched. The index continues across
     * pages, so numbering carries on from one page to the next.
     */
    @Override
    public void updateImageFileOrder(Long tenantId, String billCode) {
        int page = 1, pageSize = 500, total = page * pageSize;
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .sort("file_order", "asc")
                .item("id", "file_order");

        AtomicInteger index = new AtomicInteger();
        while ((page - 1) * pageSize < total) {
            ConditionQueryRequest request = builder.pageNo(page++).pageSize(pageSize).build();
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService.findByCondition(entityClass(), request);
            // Unlike the other paging loops, a failed page is not skipped: get() on a left Either
            // throws, which ends the renumbering.
            total = either.get()._1;
            // A copy is taken because the lambda needs an effectively final value. Every segment
            // is padded to the width of the full total, not of the page.
            int finalTotal = total;
            either.get()._2.forEach(map -> {
                Long imageId = Long.parseLong(String.valueOf(map.get("id")));
                JSONObject update = new JSONObject();
                update.put("file_order", sequence(index.incrementAndGet(), finalTotal));
                entityService.updateById(entityClass(), imageId, update);
            });
        }
    }

    /**
     * Checks only that the image exists, not its tenant, before writing the local URL. Once that
     * URL is set, the image no longer matches selectUnSavedImages.
     */
    @Override
    public boolean updateImageFileUrlLocal(Long imageId, String fileUrlLocal) {
        Either<String, Map<String, Object>> either = entityService.findOne(entityClass(), imageId);
        if (either.isLeft()) {
            return false;
        }
        JSONObject update = new JSONObject();
        update.put("file_url_local", fileUrlLocal);
        Either<String, Integer> updateEither = entityService.updateById(entityClass(), imageId, update);
        return updateEither.isRight();
    }

    /**
     * With no reserved field, openApiIds are image ids: they are parsed as longs, so a non-numeric
     * value throws NumberFormatException, and the results are filtered to the tenant in memory.
     * With a reserved field, its code names the column, and the ids are matched against it with an
     * in-condition under the tenant.
     */
    @Override
    public List<ImageEntity> selectOpenApiImages(Long tenantId, ImageReservedEnum reservedEnum, List<String> openApiIds) {
        if (reservedEnum == null) {
            List<Long> ids = openApiIds.stream().map(Long::parseLong).collect(Collectors.toList());

            Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                    .findByConditionWithIds(entityClass(), ids, new RequestBuilder().build());
            if (either.isLeft()) {
                return new ArrayList<>();
            }
            return BeanUtils.convertObject(either.get()._2, ImageEntity.class).stream()
                    .filter(entity -> entity.getTenantId().equals(tenantId)).collect(Collectors.toList());
        }
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field(reservedEnum.getCode(), ConditionOp.in, openApiIds)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * Matches one value of the reserved field whose code names the column, limited to the tenant's
     * images on one bill.
     */
    @Override
    public List<ImageEntity> selectBillReservedImages(Long tenantId, String billCode, ImageReservedEnum reservedEnum, String key) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field(reservedEnum.getCode(), ConditionOp.eq, key)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * Writes whatever fields BeanUtils.convertJSON produces from the entity to the record with the
     * entity's id, with no tenant check.
     */
    @Override
    public boolean updateImageSelective(ImageEntity imageEntity) {
        Either<String, Integer> updateEither = entityService.updateById(entityClass(), imageEntity.getId(), BeanUtils.convertJSON(imageEntity));
        return updateEither.isRight();
    }

    /**
     * Unlike saveImages, this creates the records exactly as given: no task_sign, no file order
     * and no OCR dispatch. Failed creates are logged and left out, so the result can be shorter
     * than the input, and positions do not line up with it.
     */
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
     * Returns the tenant's images whose ticket_image_id is in the list, meaning the attachments
     * and lists linked by updateImageLevel.
     */
    @Override
    public List<ImageEntity> selectTicketAttachmentAndSalesList(Long tenantId, List<Long> ticketImageId) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("ticket_image_id", ConditionOp.in, ticketImageId)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * Counts the bill's images that are not FINISH_REC; 0 means every image on the bill has
     * finished recognition.
     */
    @Override
    public Integer noFinishRecImageCount(Long tenantId, String billCode) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("rec_status", ConditionOp.ne, RecStatusEnum.FINISH_REC.getCode())
                .build();
        return entityService.count(entityClass(), request);
    }

    /**
     * Runs the caller's builder as given. On failure it returns null, not an empty tuple, so
     * callers must check for null.
     */
    @Override
    public Tuple2<Integer, List<Map<String, Object>>> selectImageByRequestBuilder(RequestBuilder builder) {
        ConditionQueryRequest request = builder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return null;
        }
        return either.get();
    }

    /**
     * Returns at most 10000 rows, ordered by id rather than file order.
     */
    @Override
    public List<ImageEntity> selectAttachmentsImages(Long tenantId, List<Long> imageIds) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("ticket_image_id", ConditionOp.in, imageIds)
                .sort("id", "asc")
                .pageSize(10000).build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either = entityService
                .findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * The entity codes TICKET_ATTACHMENT and TICKET_SALES_LIST make the image an ATTACHMENT. Any
     * other non-blank code makes it a TICKET. A null id or a blank code changes nothing.
     */
    @Override
    public void handleImageType(Long imageId, String ticketCode) {
        if (imageId == null || StringUtils.isBlank(ticketCode)) {
            return;
        }
        Integer imageType = ImageTypeEnum.TICKET.getCode();
        if (EntityEnum.TICKET_ATTACHMENT.getCode().equals(ticketCode) || (EntityEnum.TICKET_SALES_LIST.getCode().equals(ticketCode))) {
            imageType = ImageTypeEnum.ATTACHMENT.getCode();
        }
        updateImageType(imageId, imageType);
    }

    /**
     * Counts the batch's unhooked images with the same filters as selectFinishedUnhookByBatchNo,
     * plus is_public. It does not check recognition status.
     */
    @Override
    public Integer countFinishedUnhookByBatchNo(Long userId, String batchNo, Integer isPublic) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, userId)
                .field("batch_no", ConditionOp.eq, batchNo)
                .field("bill_code", ConditionOp.eq, "-")
                .field("is_manual_unhook", ConditionOp.eq, YesOrNoEnum.NO.getCode())
                .field("is_public", ConditionOp.eq, isPublic)
                .build();
        return entityService.count(entityClass(), request);
    }

    /**
     * 发起 OCR 请求
     *
     * @param entity
     */
    private void sendImageOCR(ImageEntity entity) {
        // Only images flagged NEED that are still NOT_REC are sent. Every exception is caught, so
        // an OCR failure never stops saveImages. Without a task id the image stays NOT_REC, and
        // selectNeedOCRImages can pick it up after its 10-second delay.
        try {
            if (RequireOcrFlagEnum.NEED.getCode().equals(entity.getRequireOcrFlag())
                    && RecStatusEnum.NOT_REC.getCode().equals(entity.getRecStatus())) {
                String taskId = sendOCR(entity);
                if (ValidatorUtil.isNotEmpty(taskId)) {
                    updateImageInRec(entity.getId(), taskId);
                }
            }
        } catch (Exception e) {
            logger.error("发起识别异常", e);
        }
    }

    /**
     * Submits the handled file URL and type, with the category, tenant and id, to the cloud OCR
     * call, and reads taskId from the JSON reply. An empty or unparseable reply ends up in the
     * swallowed exception and returns null.
     */
    @Override
    public String sendOCR(ImageEntity entity) {
        String fileUrl = entity.getFileUrlHandle();
        String fileType = entity.getFileTypeHandle();

        String ocrResult = imageCloudUtils.invoiceGeneralPro(entity.getImageCategory(),
                entity.getTenantId(), entity.getId(), fileUrl, fileType);
        try {
            JSONObject result = JSONObject.parseObject(ocrResult);
            return result.getString("taskId");
        } catch (Exception e) {
        }
        return null;
    }
}
