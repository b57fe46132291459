/*
 * Implements the image service over a generic entity store. Each method resolves the 'image'
 * entity class, builds a condition request with RequestBuilder, and turns the returned maps into
 * ImageEntity objects, IDs or counts. Methods that take a tenant ID restrict rows to that tenant,
 * either in the query or afterwards through checkImageId and checkImageIds. Images keep a per-bill
 * position in the string field file_order, built from zero-padded pieces by sequence. Inserting,
 * manual hooking and moving lengthen a neighbour's order string so new rows sort right after it,
 * and updateImageFileOrder renumbers a bill once those strings grow long. Saving can start an OCR
 * task through TaskFacade, later queries and updates track recognition progress, and the
 * compression methods shrink or rotate image files before uploading them to FileService.
 */
package com.calnelor.elephant.image.core.domain.image.impl;

import com.alibaba.fastjson.JSONObject;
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
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.elephant.image.core.business.domain.ProcessContext;
import com.calnelor.elephant.image.core.business.domain.repository.ImageRepository;
import com.calnelor.elephant.image.core.business.infrastructure.port.FileService;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.common.TicketSupport;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.image.ImageCopyService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchBean;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchResultBean;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.facade.application.collect.task.TaskFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.elephant.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.image.core.util.ImageUtils;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.general.ultraman.store.UltramanDataStoreFacadeWrapper;
import com.calnelor.imagesaas.dict.RecStatus;
import com.calnelor.imagesaas.dict.YesNo;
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

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @description: 影像服务
 */
@Service
public class ImageServiceImpl implements ImageService {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private EntityServiceWrapper entityService;

    @Autowired
    private ImageRepository imageRepository;

    @Autowired
    private ImageCopyService imageCopyService;

    /**
     * Host prefix that getImageUrl puts in front of the path it builds for images whose handle URL
     * is not absolute. The property defaults to an empty string, in which case the returned URL
     * starts with the path itself.
     */
    @Value("${image.host:}")
    private String imageHost;

    @Autowired
    private TicketService ticketService;

    @Autowired
    private ConfigSettingsService configSettingsService;

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private FileService fileService;
    /**
     * Size threshold in bytes (default 512000) compared with the image size by the compression
     * methods. At or below it, the base64 variant uploads the bytes unchanged and the URL variants
     * return the source URL. Above it, Thumbnailator scales and re-encodes the image.
     */
    @Value("${image.imagePressSize:512000}")
    private Long imagePressSize;

    @Autowired
    private TaskFacade taskFacade;

    @Autowired
    private ContextService contextService;

    @Autowired
    private TicketSupport ticketSupport;

    @Autowired
    private UltramanDataStoreFacadeWrapper ultramanDataStoreFacadeWrapper;

    /**
     * Looks up the 'image' entity class on every call. Optional.get throws NoSuchElementException
     * if the store does not know that code, so any method that calls this fails that way rather
     * than returning an empty result.
     */
    private IEntityClass entityClass() {
        Optional<IEntityClass> entityOpt = entityService.loadByCode("image");
        return entityOpt.get();
    }

    /**
     * Keeps only those of the given IDs whose stored row belongs to tenantId, so the update and
     * delete methods that loop over this result touch no other tenant's images. Returns a new
     * empty list for empty input, for a store error or when nothing is found. IDs without a row
     * simply drop out.
     */
    private List<Long> checkImageIds(Long tenantId, List<Long> imageIds) {
        if (ValidatorUtil.isEmpty(imageIds)) {
            return new ArrayList<>();
        }
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByConditionWithIds(entityClass(), imageIds, new RequestBuilder().build());
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return new ArrayList<>();
        }

        // tenant_id and id come back as loosely typed map values, so both are turned into strings
        // and parsed to Long before comparing. Long.equals would return false against an Integer
        // holding the same number.
        return either.get()._2.stream().filter(map -> Long.valueOf(String.valueOf(map.get("tenant_id"))).equals(tenantId))
                .map(map -> Long.parseLong(String.valueOf(map.get("id"))))
                .collect(Collectors.toList());
    }

    /**
     * Loads one image by ID and returns it only when it belongs to tenantId. Null stands for a
     * store error, an empty result or a tenant mismatch alike, and the public methods built on
     * this use that null as their 'not found' answer.
     */
    private ImageEntity checkImageId(Long tenantId, Long imageId) {
        Either<String, Map<String, Object>> either =
                entityService.findOne(entityClass(), imageId);
        if (either.isLeft()) {
            return null;
        }
        if(ValidatorUtil.isEmpty(either.get())){
            return null;
        }
        ImageEntity entity = BeanUtils.convertObject(either.get(), ImageEntity.class);
        if (!entity.getTenantId().equals(tenantId)) {
            return null;
        }
        return entity;
    }


    /**
     * 生成序列号，-  O，1，2，3-O，1，2
     *
     * @param index
     * @param size
     * @return
     */
    private String sequence(int index, int size) {
        // Zero-pads index to as many digits as size has, so all orders within one group have the
        // same length. Size 9 gives one digit ('7'), size 12 gives two (index 3 becomes '03'), and
        // size 100 gives three ('003'). Equal length matters because file_order is a string, and
        // callers append these pieces to a parent's order to build nested positions.
        int digits = (int) Math.log10(size) + 1;
        DecimalFormat format = new DecimalFormat(StringUtils.repeat("0", digits));
        return format.format(index);
    }

    /**
     * 影像查询
     *
     * @param searchBean
     * @return
     */
    @Override
    public ListResult<ImageEntity> selectImagePage(ImageSearchBean searchBean) {
        // A null builder means the ticket filters matched no image, so the page is answered as
        // empty without querying images.
        RequestBuilder builder = setRequestBuilder(searchBean);
        if (null == builder) {
            return new ListResult<>(0L, new ArrayList<>());
        }

        ConditionQueryRequest request = builder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ListResult<>(0L, new ArrayList<>());
        }
        // The first tuple element is used as the total number of matching rows, as the paging
        // loops in this class also treat it, not as the size of this page.
        long count = either.get()._1.intValue();
        List<ImageEntity> imageEntities = BeanUtils.convertObject(either.get()._2, ImageEntity.class);
        return new ListResult<>(count, imageEntities);
    }

    /**
     * Builds the shared filter used by paged search, statisticalAmount and countBillImageCover. It
     * filters by tenant and bill code, sorts by ascending file_order, adds optional paging, and
     * adds filters derived from ticket attributes and exception status. It returns null when a
     * ticket filter was requested but no image carries a matching ticket, and each caller treats
     * that null as 'no results'.
     */
    private RequestBuilder setRequestBuilder(ImageSearchBean searchBean) {
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, searchBean.getTenantId())
                .field("bill_code", ConditionOp.eq, searchBean.getBillCode())
                .sort("file_order", "asc");
        if(searchBean.getPageNo() != null){
            builder.pageNo(searchBean.getPageNo());
        }
        if(searchBean.getPageSize() != null){
            builder.pageSize(searchBean.getPageSize());
        }
        Map<String, String> ticketParams = searchBean.getTicketParams();
        // Ticket-level conditions are gathered in the bean's ticketParams map and resolved later
        // into image IDs. The invoice type is one of these conditions.
        if (ValidatorUtil.isNotEmpty(searchBean.getInvoiceType())) {
            ticketParams.put(EntityMeta.Ticket.INVOICE_TYPE.code(), searchBean.getInvoiceType());
        }
        if (searchBean.getExceptionStatus() != null) {
            // exceptionStatus chooses the filter. Values 0, 1 and 2 match the image's own
            // exception_status. Values 3 and 4 require a ticket flagged as added or changed. Value
            // 5 matches images whose return_status is BACK. Any other value adds no filter.
            switch (searchBean.getExceptionStatus()) {
                case 1:
                case 0:
                case 2:
                    builder.field(EntityMeta.Image.EXCEPTION_STATUS.code(), ConditionOp.eq, searchBean.getExceptionStatus());
                    break;
                case 3:
                    ticketParams.put(EntityMeta.Ticket.IS_ADD.code(), YesNo._1.getCode());
                    break;
                case 4:
                    ticketParams.put(EntityMeta.Ticket.IS_CHANGE.code(), YesNo._1.getCode());
                    break;
                case 5:
                    builder.field(EntityMeta.Image.RETURN_STATUS.code(), ConditionOp.eq, ImageReturnStatusEnum.BACK.getCode());
                    break;
                default:
                    break;
            }
        }

        // Ticket conditions become an 'id in' condition: the ticket service is asked which images
        // of this tenant and bill have matching tickets.
        if (ValidatorUtil.isNotEmpty(ticketParams)) {
            List<Long> ticketImageIds = ticketService.getTicketImageIdList(searchBean.getTenantId(),
                    searchBean.getBillCode(), ticketParams);
            // No image matches the ticket conditions, so the search can only return nothing. Null
            // tells callers to skip the image query.
            if (ValidatorUtil.isEmpty(ticketImageIds)) {
                return null;
            }
            builder.field("id", ConditionOp.in, ticketImageIds);
        }
        // Set by countBillImageCover so that only BILL-type images, the type selectCoverByBillCode
        // looks up, are counted.
        if(searchBean.getCountCoverFlag() != null && searchBean.getCountCoverFlag()){
            builder.field("image_type", ConditionOp.eq, ImageTypeEnum.BILL.getCode());
        }
        return builder;
    }

    /**
     * 通过单据号查询单据的退回影像
     *
     * @param tenantId     租户ID
     * @param billCode     单据号
     * @param returnReason 单据退回原因
     * @return
     */
    @Override
    public List<ImageEntity> selectReturnImagesByBillCode(Long tenantId, String billCode, Integer returnReason) {
        // Returns the bill's images whose return_status is BACK or MODIFY, in file_order,
        // optionally narrowed to one return reason. A store error gives an empty list.
        RequestBuilder requestBuilder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("return_status", ConditionOp.in, ImageReturnStatusEnum.BACK.getCode(),
                        ImageReturnStatusEnum.MODIFY.getCode()).sort("file_order", "asc");
        if (null != returnReason) {
            requestBuilder.field("return_reason", ConditionOp.eq, returnReason);
        }
        ConditionQueryRequest request = requestBuilder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * 通过创建人ID/批次号查询查询未关联影像（用于返回前端）
     *
     * @param userId  创建人ID
     * @param batchNo 批次号
     * @return
     */
    @Override
    public List<ImageEntity> selectNoRelImageByBatchNoCreateUserId(Long userId, String batchNo) {
        // Selects the unhooked images of a user's batch. bill_code '-' is the value unhookImages
        // writes for 'no bill', and is_manual_unhook NO leaves out images a user detached by hand.
        RequestBuilder requestBuilder = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, userId)
                .field("batch_no", ConditionOp.eq, batchNo)
                .field("bill_code", ConditionOp.eq, "-")
                .field("is_manual_unhook", ConditionOp.eq, YesOrNoEnum.NO.getCode());
        List<Map<String, Object>> list =  ultramanDataStoreFacadeWrapper.findAllMapWithoutPageAndSort
                (entityClass(), requestBuilder.build());
        // The unpaged fetch is sorted in memory by the fileOrder string, so '10' would sort before
        // '9' unless the orders have the same length. sequence gives equal length within one
        // group.
        return list.stream().map(map -> BeanUtils.convertObject(map, ImageEntity.class)).sorted(Comparator
                .comparing(ImageEntity::getFileOrder)).collect(Collectors.toList());
    }

    /**
     * 通过批次号查询所有影像已识别完成
     *
     * @param userId  创建人ID
     * @param batchNo 批次号
     * @return
     */
    @Override
    public List<ImageEntity> selectFinishedByBatchNo(Long userId, String batchNo) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, userId)
                .field("batch_no", ConditionOp.eq, batchNo)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);

        if (either.isLeft()) {
            return new ArrayList<>();
        }

        List<ImageEntity> imageEntities = BeanUtils.convertObject(either.get()._2, ImageEntity.class);
        // All-or-nothing: the batch is returned only if every image has RecStatus _2 or _3, and a
        // single other status makes the result empty. A batch with no rows also comes back empty,
        // because allMatch over no elements is true and the empty converted list is returned.
        if (imageEntities.stream().allMatch(entity -> Arrays.asList(RecStatus._2.getCode(),
                RecStatus._3.getCode()).contains(String.valueOf(entity.getRecStatus())))) {
            return imageEntities;
        }

        return new ArrayList<>();
    }

    /**
     * 通过批次号查询未关联影像已识别完成
     *
     * @param userId  创建人ID
     * @param batchNo 批次号
     * @return
     */
    @Override
    public List<ImageEntity> selectFinishedUnhookByBatchNo(Long userId, String batchNo) {
        // Applies the same all-or-nothing rule as selectFinishedByBatchNo, limited to the batch's
        // unhooked, public images that were not detached by hand.
        ConditionQueryRequest request = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, userId)
                .field("batch_no", ConditionOp.eq, batchNo)
                .field("bill_code", ConditionOp.eq, "-")
                .field("is_manual_unhook", ConditionOp.eq, YesOrNoEnum.NO.getCode())
                .field("is_public", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);

        if (either.isLeft()) {
            return new ArrayList<>();
        }

        List<ImageEntity> imageEntities = BeanUtils.convertObject(either.get()._2, ImageEntity.class);
        if (imageEntities.stream().allMatch(entity -> Arrays.asList(RecStatus._2.getCode(),
                RecStatus._3.getCode()).contains(String.valueOf(entity.getRecStatus())))) {
            return imageEntities;
        }

        return new ArrayList<>();
    }

    /**
     * 通过单据号查询单据组第一张影像
     *
     * @param userId
     * @param billCode
     * @return
     */
    @Override
    public ImageEntity selectFirstByBillCode(Long userId, String billCode) {
        // Picks the user's image on the bill with the lowest file_order by sorting ascending and
        // asking for a single row. Returns null when there is none or the store fails.
        ConditionQueryRequest request = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, userId)
                .field("bill_code", ConditionOp.eq, billCode)
                .sort("file_order", "asc")
                .pageSize(1)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);

        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return null;
        }
        return BeanUtils.convertObject(either.get()._2.get(0), ImageEntity.class);
    }

    /**
     * 通过单据号查询影像，含业务影像和附件
     *
     * @param tenantId
     * @param billCode
     */
    @Override
    public List<ImageEntity> selectImageByBillCode(Long tenantId, String billCode) {
        RequestBuilder requestBuilder = new RequestBuilder().field("tenant_id", ConditionOp.eq,
                tenantId)
                .field("bill_code", ConditionOp.eq, billCode);

        // Fetches every row of the bill without paging, covers and attachments included, then
        // orders the rows by fileOrder in memory.
        List<Map<String, Object>> list =  ultramanDataStoreFacadeWrapper.findAllMapWithoutPageAndSort
                (entityClass(), requestBuilder.build());

        return list.stream().map(map -> BeanUtils.convertObject(map, ImageEntity.class)).sorted(Comparator
                .comparing(ImageEntity::getFileOrder)).collect(Collectors.toList());
    }

    /**
     * 通过识别状态和创建时间定时查询需要识别的影像
     *
     * @return
     */
    @Override
    public List<ImageEntity> selectNeedOCRImages() {
        // Polling query for OCR. It selects images flagged as needing OCR, not yet recognised and
        // created at least 10 seconds (10000 ms) before now, with at most 100 rows per call.
        ConditionQueryRequest request = new RequestBuilder()
                .field("require_ocr_flag", ConditionOp.eq, RequireOcrFlagEnum.NEED.getCode())
                .field("rec_status", ConditionOp.eq, RecStatusEnum.NOT_REC.getCode())
                .field("create_time", ConditionOp.le, System.currentTimeMillis() - 10000)
                .pageSize(100)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }

        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * 查询识别中的影像
     *
     * @return
     */
    @Override
    public List<JSONObject> selectInOCRImages() {
        // Returns at most 100 in-recognition rows as raw JSONObjects rather than converted
        // entities.
        ConditionQueryRequest request = new RequestBuilder()
                .field("rec_status", ConditionOp.eq, RecStatusEnum.IN_REC.getCode())
                .pageSize(100)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);
        return either.get()._2.stream().map(map -> new JSONObject(map))
                .collect(Collectors.toList());
    }

    /**
     * 查询未保存到本地（临时）影像
     *
     * @return
     */
    @Override
    public List<ImageEntity> selectUnSavedImages() {
        // file_url_local '-' marks an image whose file has no local copy yet. updateImageFileUrl
        // writes that marker and updateImageFileUrlLocal replaces it. Results are ordered by batch
        // number, 100 per call.
        ConditionQueryRequest request = new RequestBuilder()
                .field("file_url_local", ConditionOp.eq, "-")
                .sort("batch_no", "asc")
                .pageSize(100)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);

        if (either.isLeft()) {
            return new ArrayList<>();
        }

        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * 通过影像Id集合查询影像信息
     *
     * @param tenantId
     * @param imageIds
     * @return
     */
    @Override
    public List<ImageEntity> selectImages(Long tenantId, List<Long> imageIds) {
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByConditionWithIds(entityClass(), imageIds, new RequestBuilder().build());

        if (either.isLeft()) {
            return new ArrayList<>();
        }

        List<ImageEntity> imageEntities = BeanUtils.convertObject(either.get()._2, ImageEntity.class);
        // The lookup is by ID only, so rows of other tenants are removed afterwards rather than
        // filtered in the query.
        imageEntities.removeIf(entity -> !entity.getTenantId().equals(tenantId));
        return imageEntities;
    }

    /**
     * 通过文档id查询影像信息
     *
     * @param fileIds
     * @return
     */
    @Override
    public List<ImageEntity> selectImagesByFileIds(List<Long> fileIds) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("file_id", ConditionOp.in, fileIds)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);

        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * @param tenantId
     * @param billCodes
     * @return
     */
    @Override
    public List<Long> selectImageIdsByBillCodes(Long tenantId, List<String> billCodes) {
        // Returns an empty list at once when no bill codes are given. Otherwise it collects,
        // unpaged, the IDs of all the tenant's images on those bills.
        if(ValidatorUtil.isEmpty(billCodes)){
            return new ArrayList<>();
        }
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.in, billCodes)
                .build();
        List<Image> images = ultramanDataStoreFacadeWrapper.findAllWithoutPageAndSort(entityClass(), Image.class,
                request);
        return images.stream().map(Image::getId).collect(Collectors.toList());
    }

    /**
     * @param tenantId
     * @param userId
     * @param imageId
     * @return
     */
    @Override
    public InputStream getImageStream(Long tenantId, Long userId, Long imageId) {
        ImageEntity entity = checkImageId(tenantId, imageId);
        if (entity == null) {
            return null;
        }
        // An http(s) handle URL is downloaded directly, and any other value is passed to
        // FileService as a file location. Returns null when the image is missing or belongs to
        // another tenant.
        if (entity.getFileUrlHandle().startsWith("http")) {
            return HttpUtils.doGetInputStream(entity.getFileUrlHandle());
        }
        return fileService.getFileInputStream(tenantId, userId, entity.getFileUrlHandle());
    }

    /**
     * 查询单个影像详情
     *
     * @param tenantId
     * @param imageId
     * @return
     */
    @Override
    public ImageEntity selectOne(Long tenantId, Long imageId) {
        return checkImageId(tenantId, imageId);
    }

    /**
     * 查询单个影像详情
     *
     * @param imageId
     * @return
     */
    @Override
    public ImageEntity selectOne(Long imageId) {
        // Unlike selectOne(tenantId, imageId), this checks neither the tenant nor an empty result;
        // only a store error yields null.
        Either<String, Map<String, Object>> either =
                entityService.findOne(entityClass(), imageId);
        if (either.isLeft()) {
            return null;
        }
        return BeanUtils.convertObject(either.get(), ImageEntity.class);
    }

    /**
     * 通过单据号查询单据封面影像
     *
     * @param tenantId
     * @param billCode
     * @return
     */
    @Override
    public ImageEntity selectCoverByBillCode(Long tenantId, String billCode) {
        // Returns one BILL-type image of the bill, or null. No sort is given, so when several
        // exist the store decides which one comes back.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("image_type", ConditionOp.eq, ImageTypeEnum.BILL.getCode())
                .pageSize(1)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);

        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return null;
        }
        return BeanUtils.convertObject(either.get()._2.get(0), ImageEntity.class);
    }

    /**
     * 通过单据号查询单据最大排序号
     *
     * @param tenantId 租户ID
     * @param billCode 单据号
     * @return
     */
    @Override
    public ImageEntity getFileOrderByBillCode(Long tenantId, String billCode) {
        // Returns the whole image with the highest file_order on the bill (descending sort, one
        // row), or null. manualHookImages uses it as the anchor after which new images are placed.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .sort("file_order", "desc")
                .pageSize(1)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return null;
        }
        Map<String, Object> map = either.get()._2.get(0);
        return BeanUtils.convertObject(map, ImageEntity.class);

    }


    /**
     * 查询当前租户用户已上传影像数量
     *
     * @param createUserId
     * @return
     */
    @Override
    public Integer countImagesByCreateUserId(Long createUserId) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, createUserId)
                .build();
        return entityService.count(entityClass(), request);
    }


    /**
     * 通过单据号查询影像，含业务影像和附件
     *
     * @param tenantId
     * @param billCode
     */
    @Override
    public List<ImageEntity> selectBillTicketImage(Long tenantId, String billCode) {
        // bill_image_id > 0 keeps only images linked under a bill image. Rows stored with 0 there,
        // which updateImageTypeAndLevel writes for every non-attachment, are left out.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("bill_image_id", ConditionOp.gt, 0)
                .sort("file_order", "asc")
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * 获得个人未关联影像
     *
     * @param createUserId
     * @return
     */
    @Override
    public List<ImageEntity> countImagesNoRelByCreateUserId(Long createUserId) {
        // Returns the images themselves rather than a number. It selects the user's public images
        // that have no bill and were not detached by hand.
        ConditionQueryRequest request = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, createUserId)
                .field("bill_code", ConditionOp.eq, "-")
                .field("is_manual_unhook", ConditionOp.eq, YesOrNoEnum.NO.getCode())
                .field("is_public", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * 获得个人最近几天内创建的未关联影像
     *
     * @param createUserId
     */
    @Override
    public List<ImageEntity> countImagesNoRelLastDayByCreateUserId(Long createUserId, Integer day) {
        // The cut-off is the timestamp DateHelp.getDataZero returns for day. Unlike
        // countImagesNoRelByCreateUserId, this does not leave out manually detached images.
        long dayZero = DateHelp.getDataZero(day);
        ConditionQueryRequest request = new RequestBuilder()
                .field("create_user_id", ConditionOp.eq, createUserId)
                .field("bill_code", ConditionOp.eq, "-")
                .field("is_public", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .field("create_time", ConditionOp.ge, dayZero)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     *
     * @param tenantId
     * @param billCode
     * @return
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
     * 统计单据影像数，业务和附件
     *
     * @param tenantId
     * @param billCode
     * @return
     */
    @Override
    public Map<Integer, Long> countImageTypeByBillCode(Long tenantId, String billCode) {
        // Key 0 holds the bill's total image count, and each ImageTypeEnum code holds the count
        // for that type, with one count query per type. For a bill with 1 BILL image and 4 TICKET
        // images, key 0 maps to 5, the BILL and TICKET codes map to 1 and 4, and other types map
        // to 0.
        Map<Integer, Long> countMap = new HashMap<>();
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .build();
        countMap.put(0, (long) entityService.count(entityClass(), request).intValue());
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
     * 统计单据批次识别影像总数，识别中、完成、未识别数
     *
     * @param tenantId
     * @param billCode
     * @return
     */
    @Override
    public Map<Integer, Integer> countRecStatusByBillCode(Long tenantId, String billCode) {
        // Reports progress for the bill's batches that still have unfinished images. Key -1 is the
        // total number of images in those batches, and FINISH_REC's code is how many of them are
        // already in RecStatus _2 or _3. The NOT_REC and IN_REC entries stay 0.
        Map<Integer, Integer> countMap = new HashMap<>();
        countMap.put(-1, 0);
        countMap.put(RecStatusEnum.NOT_REC.getCode(), 0);
        countMap.put(RecStatusEnum.IN_REC.getCode(), 0);
        countMap.put(RecStatusEnum.FINISH_REC.getCode(), 0);
        // Only batch_no is requested, for images of the bill not yet in RecStatus _2 or _3, to
        // find which batches are still in progress.
        ConditionQueryRequest request = new RequestBuilder()
                .item(EntityMeta.Image.BATCH_NO.code())
                .field(EntityMeta.Image.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Image.BILL_CODE.code(), ConditionOp.eq, billCode)
                .field(EntityMeta.Image.REC_STATUS.code(), ConditionOp.ni, RecStatus._2.getCode(),
                        RecStatus._3.getCode())
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return countMap;
        }

        Set<String> batchNos = either.get()._2.stream().map(map -> String.valueOf(map.get(EntityMeta.Image.BATCH_NO
                .code()))).collect(Collectors.toSet());
        // Counts every image of the bill in those batches, finished ones included. Example: batch
        // A has 5 images, 2 of them finished, and batch B is fully finished. Only A is found,
        // which gives -1 -> 5 and a finished count of 2.
        request = new RequestBuilder()
                .field(EntityMeta.Image.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.Image.BILL_CODE.code(), ConditionOp.eq, billCode)
                .field(EntityMeta.Image.BATCH_NO.code(), ConditionOp.in, batchNos)
                .build();
        Integer count = entityService.count(entityClass(), request);
        // When the count is null or 0 the map keeps its zeros, so the finished count is queried
        // only when there is a total.
        if (null != count && count != 0) {
            countMap.put(-1, count);
            // 完成数
            request = new RequestBuilder()
                    .field(EntityMeta.Image.TENANT_ID.code(), ConditionOp.eq, tenantId)
                    .field(EntityMeta.Image.BILL_CODE.code(), ConditionOp.eq, billCode)
                    .field(EntityMeta.Image.BATCH_NO.code(), ConditionOp.in, batchNos)
                    .field(EntityMeta.Image.REC_STATUS.code(), ConditionOp.in, RecStatus._2.getCode(),
                            RecStatus._3.getCode())
                    .build();

            count = entityService.count(entityClass(), request);
            countMap.put(RecStatusEnum.FINISH_REC.getCode(), count);
        }

        return countMap;
    }

    /**
     * 统计用户批次识别影像总数，识别中、完成、未识别数
     *
     * @param userId
     * @return
     */
    @Override
    public Map<Integer, Integer> countRecStatusByCreateUserId(Long userId) {
        // Uses the same calculation as countRecStatusByBillCode, but over all batches of one
        // creating user instead of one bill.
        Map<Integer, Integer> countMap = new HashMap<>();
        countMap.put(-1, 0);
        countMap.put(RecStatusEnum.NOT_REC.getCode(), 0);
        countMap.put(RecStatusEnum.IN_REC.getCode(), 0);
        countMap.put(RecStatusEnum.FINISH_REC.getCode(), 0);
        ConditionQueryRequest request = new RequestBuilder()
                .item(EntityMeta.Image.BATCH_NO.code())
                .field(EntityMeta.Image.CREATE_USER_ID.code(), ConditionOp.eq, userId)
                .field(EntityMeta.Image.REC_STATUS.code(), ConditionOp.ni, RecStatus._2.getCode(),
                        RecStatus._3.getCode())
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return countMap;
        }

        Set<String> batchNos = either.get()._2.stream().map(map -> String.valueOf(map.get(EntityMeta.Image.BATCH_NO
                .code()))).collect(Collectors.toSet());
        request = new RequestBuilder()
                .field(EntityMeta.Image.BATCH_NO.code(), ConditionOp.in, batchNos)
                .field(EntityMeta.Image.CREATE_USER_ID.code(), ConditionOp.eq, userId)
                .build();
        Integer count = entityService.count(entityClass(), request);
        if (null != count && count != 0) {
            countMap.put(-1, count);
            // 完成数
            request = new RequestBuilder()
                    .field(EntityMeta.Image.BATCH_NO.code(), ConditionOp.in, batchNos)
                    .field(EntityMeta.Image.CREATE_USER_ID.code(), ConditionOp.eq, userId)
                    .field(EntityMeta.Image.REC_STATUS.code(), ConditionOp.in, RecStatus._2.getCode(),
                            RecStatus._3.getCode())
                    .build();

            count = entityService.count(entityClass(), request);
            countMap.put(RecStatusEnum.FINISH_REC.getCode(), count);
        }

        return countMap;
    }

    /**
     * 保存影像（不关联业务信息）
     *
     * @param entities
     * @return
     */
    @Override
    public List<Long> saveImages(List<ImageEntity> entities) {
        // Saves the entities one by one. The result list keeps input order and holds null for each
        // entity the store refused, so callers can receive null IDs.
        AtomicInteger index = new AtomicInteger();
        List<Long> result = entities.stream().map(entity -> {
            // Only entities without an order are numbered, and the counter advances only for them.
            // In a list of 12 where the first two already have orders, the third entity gets '01',
            // padded to the width of the full list size.
            if (ValidatorUtil.isEmpty(entity.getFileOrder())) {
                entity.setFileOrder(sequence(index.incrementAndGet(), entities.size()));
            }

            JSONObject obj = BeanUtils.convertJSON(entity);
            Either<String, Long> either = entityService.create(entityClass(), obj);
            // A failed create is logged and skipped, and no OCR task is started for that entity.
            if (either.isLeft()) {
                logger.error("保存异常", either.getLeft());
                return null;
            }

            entity.setId(either.get());

            try {
                // 发起识别
                if (RequireOcrFlagEnum.NEED.getCode().equals(entity.getRequireOcrFlag()) && RecStatusEnum.NOT_REC.getCode().equals(entity.getRecStatus())) {
                    // OCR starts only for images flagged as needing it and not yet recognised. A
                    // missing tenant is filled from the logged-in user, or else from the request
                    // context. That tenant reaches only the task context, because the row was
                    // already created above without it.
                    if(entity.getTenantId() == null) {
                        if(UserInfoHolder.get() != null){
                            entity.setTenantId(UserInfoHolder.get().getTenantId());
                        }else{
                            String tenantId = contextService.get(ContextKeys.StringKeys.TENANTID_KEY);
                            entity.setTenantId(StringHelp.safeStringToLong(tenantId));
                        }
                    }
                    ProcessContext context = ProcessContext.context().put(entity);
                    taskFacade.initiate(TaskTypeEnum.OCR, context);
                }
            } catch (Exception e) {
                logger.error("发起识别异常", e);
            }

            return either.get();
        }).collect(Collectors.toList());

        return result;
    }

    /**
     * 插入影像（不关联业务信息）
     *
     * @param imageEntity
     * @param entities
     * @return
     */
    @Override
    public List<Long> insertImages(ImageEntity imageEntity, List<ImageEntity> entities) {
        // Makes room after the anchor image by appending zeros to its order. With 12 new images,
        // '03' becomes '0300' and the new images get '0301' to '0312'. Compared character by
        // character, all of these sort after the anchor and before '04'.
        ImageEntity update = new ImageEntity();
        update.setFileOrder(imageEntity.getFileOrder() + sequence(0, entities.size()));
        entityService.updateById(entityClass(),  imageEntity.getId(), BeanUtils.convertJSON(update));

        AtomicInteger index = new AtomicInteger();

        // Reads the anchor's order from the caller's object, which still holds the old value
        // because the update above went through a separate entity.
        entities.forEach(entity -> {
            entity.setFileOrder(imageEntity.getFileOrder() + sequence(index.incrementAndGet(), entities.size()));
        });

        return saveImages(entities);
    }

    /**
     * 删除影像
     *
     * @param tenantId
     * @param imageIds 影像id
     * @return
     */
    @Override
    public boolean deleteImages(Long tenantId, List<Long> imageIds) {
        // Empty input, or IDs that all belong to another tenant, count as nothing to do and still
        // report success.
        if(ValidatorUtil.isEmpty(imageIds)){return true;}
        List<Long> newImageIds = checkImageIds(tenantId, imageIds);
        if (ValidatorUtil.isEmpty(newImageIds)) {
            return true;
        }
        // Copies are deleted through ImageCopyService before the image rows, and the result is
        // true whatever the individual deletes return.
        imageCopyService.deleteByImageIds(tenantId, newImageIds);
        newImageIds.forEach(imageId -> {
            entityService.deleteOne(entityClass(), imageId);
        });
        return true;
    }

    /**
     * 通过影像id集合删除影像（重复识别使用）
     *
     * @param imageIds
     * @return
     */
    @Override
    public boolean deleteImages(List<Long> imageIds) {
        // No tenant check is made; every given ID is deleted as it is. Returns false only for
        // empty input.
        if(ValidatorUtil.isEmpty(imageIds)){
            return false;
        }
        imageIds.forEach(imageId -> {
            entityService.deleteOne(entityClass(), imageId);
        });
        return true;
    }

    /**
     * 覆盖影像
     *
     * @param
     * @return
     */
    @Override
    public boolean coverImage(ImageEntity entity) {
        if(entity == null){
            return false;
        }
        // Keeps the current handle URL in file_url_origin and installs the new one, so
        // unCoverImage can swap them back. A second cover before an uncover overwrites
        // file_url_origin with the first replacement.
        Either<String, Map<String, Object>> either =
                entityService.findOne(entityClass(), entity.getId());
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
     * 还原影像
     *
     * @param tenantId 租户ID
     * @param imageId  影像ID
     * @return
     */
    @Override
    public boolean unCoverImage(Long tenantId, Long imageId) {
        // Restores file_url_handle from file_url_origin and empties file_url_origin. Fails when
        // the image does not belong to the tenant.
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
     * 影像标记为删除
     *
     * @param imageIds 影像ID
     * @return
     */
    @Override
    public boolean updateImagesDeleted(Long tenantId, List<Long> imageIds) {
        // Soft delete: only status is set to DELETED for the tenant's images, so rows and copies
        // stay. Returns true even when no ID matched.
        List<Long> newImageIds = checkImageIds(tenantId, imageIds);
        newImageIds.forEach(imageId -> {
            JSONObject update = new JSONObject();
            update.put("status", ImageStatusEnum.DELETED.getCode());
            entityService.updateById(entityClass(), imageId, update);
        });
        return true;
    }

    /**
     * 影像自动挂接
     *
     * @param tenantId
     * @param billEntity 单据
     * @param imageIds   影像id
     * @return
     */
    @Override
    public List<Long> autoHookImages(Long tenantId, BaseBillEntity billEntity, List<Long> imageIds, Integer isPublic) {
        // Links images to a bill. When the incoming images are public, it returns the IDs of
        // private images already on the bill; those and the already-linked images are left out of
        // the update. An empty bill, bill code or image list returns an empty list and changes
        // nothing.
        List<Long> ids = new ArrayList<>();
        if (ValidatorUtil.isEmpty(billEntity) || ValidatorUtil.isEmpty(billEntity.getBillCode())
                || ValidatorUtil.isEmpty(imageIds)) {
            return ids;
        }
        billEntity.getOrgId();
        billEntity.getOrgCode();
        billEntity.getOrgName();
        // 挂接单据号
        String billCode = billEntity.getBillCode();

        // The tenant-filtered IDs are the candidates, and the loop below removes those already
        // attached to this bill.
        List<Long> newImageIds = checkImageIds(tenantId, imageIds);
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);
        if (either.isRight()) {
            either.get()._2.forEach(map -> {
                        Long imageId = Long.parseLong(String.valueOf(map.get("id")));
                        // 挂接影像中已存在非公用影像
                        if (YesOrNoEnum.YES.getCode().equals(isPublic) && YesOrNoEnum.NO.getCode().equals(map.get("is_public"))) {
                            // Applies only when public images are being hooked: a private image
                            // already on the bill is reported back and not linked again.
                            ids.add(imageId);
                            // imageId is a Long, so this calls List.remove(Object) and removes the
                            // matching ID, not the element at that index. It does nothing when the
                            // ID was not a candidate.
                            newImageIds.remove(imageId);
                        }
                        // 挂接影像中已存在（避免重复挂接）
                        if (ValidatorUtil.isNotEmpty(map.get("billOTMImage.id"))) {
                            // Only IDs that are among the candidates are affected; other rows of
                            // the bill leave newImageIds unchanged.
                            newImageIds.remove(imageId);
                        }
                    }
            );
        }


        // Each remaining image gets the bill code, the bill's ID as billOTMImage.id and the bill
        // type code. The log counts these updates, while the return value lists only the reported
        // private images.
        newImageIds.forEach(imageId -> {
            JSONObject update = new JSONObject();
            update.put("bill_code", billCode);
            update.put("billOTMImage.id", billEntity.getId());
            update.put("bill_entity_code", billEntity.getBillTypeCode());
            update.put("bill_type_code", billEntity.getBillTypeCode());
            entityService.updateById(entityClass(), imageId, update);
        });
        logger.info("更新成功【{}】条", newImageIds.size());
        return ids;
    }

    /**
     * 影像手工挂接
     *
     * @param tenantId
     * @param billCode      单据号
     * @param parentImageId 序列参照影像
     * @param imageIds      选择影像id
     * @param orgId         组织id
     * @param orgCode       组织code
     * @param orgName       组织Name
     * @return
     */
    @Override
    public boolean manualHookImages(Long tenantId, String billCode, Long parentImageId, List<Long> imageIds,
                                    Long orgId, String orgCode, String orgName) {
        if (ValidatorUtil.isEmpty(billCode) || ValidatorUtil.isEmpty(imageIds)) {
            return false;
        }

        // The bill must exist for the tenant. A missing bill, no loaded images or no hookable
        // image ends in ElephantException, while empty input returns false.
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (null == baseBillEntity) {
            throw new ElephantException("单据:" + billCode + "不存在");
        }

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByConditionWithIds(entityClass(), imageIds, new RequestBuilder().build());
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            throw new ElephantException("选择发票影像不存在");
        }

        List<Long> newImageIds = new ArrayList<>();
        // Hookable images belong to the tenant and have bill_code '-', meaning they are on no
        // bill. Images already hooked are dropped without notice unless none remain.
        either.get()._2.stream()
                .filter(map -> Long.valueOf(String.valueOf(map.get("tenant_id"))).equals(tenantId))
                .filter(map -> "-".equals(String.valueOf(map.get("bill_code")))).forEach(map -> {
            Long imageId = Long.parseLong(String.valueOf(map.get("id")));
            // 未挂接影像中的手工挂接影像
            if (imageIds.contains(imageId)) {
                newImageIds.add(imageId);
            }
        });

        if (newImageIds.isEmpty()) {
            throw new ElephantException("选择发票影像已挂接");
        }

        // 获得序列号
        ImageEntity imageEntity = null;
        // Anchor choice: the given parent image if it resolves for this tenant, else the bill's
        // image with the highest file_order. With neither, the new orders start from an empty
        // prefix.
        if (null != parentImageId && parentImageId > 0) {
            imageEntity = selectOne(tenantId, parentImageId);
        }
        if (null == imageEntity) {
            imageEntity = getFileOrderByBillCode(tenantId, billCode);
        }
        // The anchor's order is padded with zeros so the new images sort right after it. With
        // anchor '05' and 2 new images, the anchor becomes '050' and the new images '051' and
        // '052'.
        if (null != imageEntity) {
            ImageEntity imageUpdate = new ImageEntity();
            imageUpdate.setFileOrder(imageEntity.getFileOrder() + sequence(0, newImageIds.size()));
            entityService.updateById(entityClass(), imageEntity.getId(), BeanUtils.convertJSON(imageUpdate));
        }

        Integer checkNVatPermissionValue = configSettingsService.select(tenantId,
                EntityMeta.ConfigSettings.IS_CHECK_N_VAT_PERMISSION.code(), Integer.class, YesOrNoEnum.NO.getCode());
        String parentFileOrder = null != imageEntity ? imageEntity.getFileOrder() : "";
        AtomicInteger index = new AtomicInteger();
        // For each hooked image, it sets the bill and order, then moves the image's attachments
        // onto the same bill, nested under its order. Attachments are the rows whose
        // ticket_image_id is this image.
        newImageIds.forEach(imageId -> {
            JSONObject update = new JSONObject();
            update.put("bill_code", billCode);
            String fileOrder = parentFileOrder + sequence(index.incrementAndGet(), newImageIds.size());
            update.put("file_order", fileOrder);
            entityService.updateById(entityClass(), imageId, update);

            ConditionQueryRequest request = new RequestBuilder()
                    .field("ticket_image_id", ConditionOp.eq, imageId)
                    .sort("file_order", "asc")
                    .build();
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> attachEither =
                    entityService.findByCondition(entityClass(), request);
            // An image with no attachments keeps the order just written.
            if (attachEither.isLeft() || ValidatorUtil.isEmpty(attachEither.get()._2)) {
                return;
            }

            // With attachments, the image's order gets zeros appended and each attachment takes
            // the next slot. Image '051' with 3 attachments becomes '0510', and the attachments
            // become '0511' to '0513'. The padding width comes from the attachment query's total
            // count.
            update.put("file_order", fileOrder +
                    sequence(0, attachEither.get()._1));
            entityService.updateById(entityClass(), imageId, update);
            AtomicInteger attachIndex = new AtomicInteger();
            // 修改附件影像
            attachEither.get()._2.forEach(attachMap -> {
                Long attachImageId = Long.parseLong(String.valueOf(attachMap.get("id")));
                JSONObject attachUpdate = new JSONObject();
                attachUpdate.put("bill_code", billCode);
                attachUpdate.put("file_order", fileOrder + sequence(attachIndex.incrementAndGet(),
                        attachEither.get()._1));
                // 修改属性
                if (YesOrNoEnum.YES.getCode().equals(checkNVatPermissionValue)) {
                    if(null != baseBillEntity.getOrgId() && attachMap.get(EntityMeta.Ticket.ORG_ID.code()) == null){
                        attachMap.put(EntityMeta.Ticket.ORG_ID.code(), baseBillEntity.getOrgId());
                        attachMap.put(EntityMeta.Ticket.ORG_CODE.code(), baseBillEntity.getOrgCode());
                        attachMap.put(EntityMeta.Ticket.ORG_NAME.code(), baseBillEntity.getOrgName());
                        attachMap.put(EntityMeta.Ticket.PURCHASER_TAX_NO.code(), baseBillEntity.getPurchaserTaxNo());
                        attachMap.put(EntityMeta.Ticket.PURCHASER_NAME.code(), baseBillEntity.getPurchaserName());
                    }
                }
                entityService.updateById(entityClass(), attachImageId, attachUpdate);
            });

        });

        return true;
    }

    /**
     * 影像手工解绑
     *
     * @param tenantId
     * @param imageIds 影像id
     * @return
     */
    @Override
    public boolean unhookImages(Long tenantId, String billCode, List<Long> imageIds) {
        if (ValidatorUtil.isEmpty(imageIds)) {
            return false;
        }

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByConditionWithIds(entityClass(), imageIds, new RequestBuilder().build());
        if (either.isLeft()) {
            return false;
        }

        // Only rows of the tenant that are currently on the given bill are detached. Other IDs in
        // the list are ignored, and the result is still true.
        either.get()._2.stream()
                .filter(map -> Long.valueOf(String.valueOf(map.get("tenant_id"))).equals(tenantId))
                .filter(map -> String.valueOf(map.get("bill_code")).equals(billCode)).forEach(map -> {
            Long id = Long.parseLong(String.valueOf(map.get("id")));
            JSONObject update = new JSONObject();
            update.put("bill_code", "-");
            // is_manual_unhook YES keeps the image out of selectNoRelImageByBatchNoCreateUserId,
            // selectFinishedUnhookByBatchNo and countImagesNoRelByCreateUserId, which all require
            // NO.
            update.put("is_manual_unhook", YesOrNoEnum.YES.getCode());
            entityService.updateById(entityClass(), id, update);
        });

        return true;
    }

    /**
     * 识别中更新信息
     *
     * @param imageId
     * @param taskId
     * @return
     */
    @Override
    public boolean updateImageInRec(Long imageId, String taskId) {
        // Marks recognition as started by storing the task ID and a start time in epoch
        // milliseconds. updateImageFinishRec later writes the end time the same way.
        JSONObject update = new JSONObject();
        update.put("task_id", taskId);
        update.put("rec_status", RecStatusEnum.IN_REC.getCode());
        update.put("rec_start_time", System.currentTimeMillis());
        return entityService.updateById(entityClass(), imageId, update).isRight();
    }

    /**
     * 更新影像类型
     *
     * @param imageId
     * @param imageType
     * @return
     */
    @Override
    public boolean updateImageType(Long imageId, Integer imageType) {
        JSONObject update = new JSONObject();
        update.put("image_type", imageType);
        return entityService.updateById(entityClass(), imageId, update).isRight();
    }

    /**
     * Only an attachment keeps its links to the bill and ticket images; any other type is stored
     * as a ticket with both links reset to 0.
     */
    @Override
    public boolean updateImageTypeAndLevel(Long imageId, Integer imageType, Long billImageId, Long ticketImageId) {
        JSONObject update = new JSONObject();
        boolean attachment = ImageTypeEnum.ATTACHMENT.getCode().equals(imageType);
        update.put("image_type", attachment ? imageType : ImageTypeEnum.TICKET.getCode());
        update.put("bill_image_id", attachment ? billImageId : 0L);
        update.put("ticket_image_id", attachment ? ticketImageId : 0L);
        return entityService.updateById(entityClass(), imageId, update).isRight();
    }

    /**
     * 识别完成更新图片识别过程数据
     *
     * @param imageId
     * @return
     */
    @Override
    public boolean updateImageFinishRec(Long imageId) {
        JSONObject update = new JSONObject();
        update.put("rec_status", RecStatusEnum.FINISH_REC.getCode());
        update.put("rec_end_time", System.currentTimeMillis());

        return entityService.updateById(entityClass(), imageId, update).isRight();
    }

    /**
     * 更新加工影像
     *
     * @param tenantId
     * @param fileUrlHandle
     * @param fileTypeHandle
     * @param updateUserId
     * @param updateUserName
     * @return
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
        // A newly processed file has no local copy yet, so file_url_local is reset to '-', which
        // puts the image back into selectUnSavedImages. The update-user parameters are not
        // written.
        update.put("file_url_local", "-");
        Either<String, Integer> updateEither =
                entityService.updateById(entityClass(), imageId, update);
        return updateEither.isRight();
    }

    /**
     * 更新影像退回状态
     *
     * @param tenantId
     * @param imageIds       影像集合
     * @param returnStatus   退回状态
     * @param returnReason   退回原因
     * @param returnRemark   退回备注
     * @param updateUserId   操作人ID
     * @param updateUserName 操作人姓名
     * @return
     */
    @Override
    public boolean updateImageBackStatus(Long tenantId, List<Long> imageIds, Integer returnStatus, Integer returnReason,
                                         String returnRemark, Long updateUserId, String updateUserName) {

        // Only the tenant's images are updated. The user parameters are not stored, and the result
        // is true even if nothing matched.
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
     * 移动影像
     *
     * @param entity
     * @param fileOrder 移动到第几位
     * @return
     */
    @Override
    public boolean moveImage(ImageEntity entity, Integer fileOrder) {
        // Finds the image at the requested position among the bill's other images, reading one row
        // per page in ascending file_order with the moved image's own order excluded. The moved
        // image is then placed right after that image.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, entity.getTenantId())
                .field("bill_code", ConditionOp.eq, entity.getBillCode())
                .field("file_order", ConditionOp.ne, entity.getFileOrder())
                .sort("file_order", "asc")
                .pageNo(fileOrder - 1)
                .pageSize(1)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);

        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return false;
        }

        // Example: target '05' becomes '050' and the moved image '051', so the moved image sorts
        // directly after the target and before '06'.
        Map<String, Object> map = either.get()._2.get(0);
        String targetFileOrder = MapUtils.getString(map, "file_order");
        Long imageId = Long.parseLong(String.valueOf(map.get("id")));

        Map<String, Object> updateMap = new HashMap<>();
        updateMap.put("file_order", targetFileOrder + "0");
        entityService.updateById(entityClass(), imageId, updateMap);

        ImageEntity update = new ImageEntity();
        update.setFileOrder(targetFileOrder + "1");

        Either<String, Integer> updateEither =
                entityService.updateById(entityClass(), entity.getId(), BeanUtils.convertJSON(update));

        // Each move makes orders one character longer. Once the moved image's order reaches 15
        // characters, updateImageFileOrder renumbers the whole bill to short values of fixed
        // width.
        if (updateEither.isRight() && ValidatorUtil.isNotEmpty(entity.getBillCode())
                && update.getFileOrder().length() >= 15) {
            updateImageFileOrder(entity.getTenantId(), entity.getBillCode());
        }
        return updateEither.isRight();
    }

    /**
     * 更新影像错误状态
     *
     * @param tenantId
     * @param imageId
     * @param exceptionStatus
     * @return
     */
    @Override
    public boolean updateImageExceptionStatus(Long tenantId, Long imageId, Integer exceptionStatus) {
        // Checks the tenant; returns false for a foreign or missing image or a failed update.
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
     * 更新序列
     *
     * @param tenantId
     * @param billCode
     */
    @Override
    public void updateImageFileOrder(Long tenantId, String billCode) {
        // Renumbers the bill's images 1..n in their current file_order order, 500 per page. total
        // starts at one page so the loop runs once before the real count is known.
        int page = 1;
        int pageSize = 500;
        int total = page * pageSize;
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .sort("file_order", "asc")
                .item("id", "file_order");
        AtomicInteger index = new AtomicInteger();
        // Stops once the next page would begin past the total. With 1200 images, pages 1, 2 and 3
        // are read, and page 4 would start at 1500.
        while ((page - 1) * pageSize < total) {
            ConditionQueryRequest request = builder.pageNo(page++).pageSize(pageSize).build();
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                    entityService.findByCondition(entityClass(), request);

            total = either.get()._1;
            int finalTotal = total;
            either.get()._2.forEach(map -> {
                Long imageId = Long.parseLong(String.valueOf(map.get("id")));
                JSONObject update = new JSONObject();
                // The counter runs across all pages and the width comes from the total, so 1200
                // images get orders '0001' to '1200'.
                update.put("file_order", sequence(index.incrementAndGet(), finalTotal));
                entityService.updateById(entityClass(), imageId, update);
            });
        }
    }

    /**
     * @param imageId
     * @param fileUrlLocal
     * @return
     */
    @Override
    public boolean updateImageFileUrlLocal(Long imageId, String fileUrlLocal) {
        // Checks that the image can be read before writing the local file URL; no tenant check is
        // made.
        Either<String, Map<String, Object>> either =
                entityService.findOne(entityClass(), imageId);
        if (either.isLeft()) {
            return false;
        }

        JSONObject update = new JSONObject();
        update.put("file_url_local", fileUrlLocal);
        Either<String, Integer> updateEither =
                entityService.updateById(entityClass(), imageId, update);
        return updateEither.isRight();
    }

    /**
     * 查询预留属性影像
     *
     * @param tenantId
     * @param reservedEnum
     * @param openApiIds
     * @return
     */
    @Override
    public List<ImageEntity> selectOpenApiImages(Long tenantId, ImageReservedEnum reservedEnum, List<String> openApiIds) {
        // Without a reserved field, the open API IDs are image IDs. They are parsed as Long, so a
        // non-numeric ID throws NumberFormatException, and the rows are filtered to the tenant
        // after the lookup. With a reserved field, the IDs are matched against that field in the
        // query.
        if (null == reservedEnum) {
            List<Long> ids = openApiIds.stream().map(Long::parseLong).collect(Collectors.toList());
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                    entityService.findByConditionWithIds(entityClass(), ids, new RequestBuilder().build());
            if (either.isLeft()) {
                return new ArrayList<>();
            }
            return BeanUtils.convertObject(either.get()._2, ImageEntity.class).stream().filter(entity ->
                    entity.getTenantId().equals(tenantId)).collect(Collectors.toList());
        }
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field(reservedEnum.getCode(), ConditionOp.in, openApiIds)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * 单据查询预留属性影像
     *
     * @param tenantId
     * @param billCode
     * @param reservedEnum
     * @param key
     * @return
     */
    @Override
    public List<ImageEntity> selectBillReservedImages(Long tenantId, String billCode, ImageReservedEnum reservedEnum, String key) {
        // Matches one reserved field of the bill's images against key. Unlike selectOpenApiImages,
        // reservedEnum cannot be null here because its code is read directly.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field(reservedEnum.getCode(), ConditionOp.eq, key)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * 仅更新有值字段
     *
     * @param imageEntity
     * @return
     */
    @Override
    public boolean updateImageSelective(ImageEntity imageEntity) {
        // The ID to update is taken from the entity itself, and the whole entity, converted to
        // JSON, is sent as the update.
        Either<String, Integer> updateEither =
                entityService.updateById(entityClass(), imageEntity.getId(), BeanUtils.convertJSON(imageEntity));
        return updateEither.isRight();
    }

    /**
     * 查询购物清单与附件影像
     *
     * @param tenantId
     * @param ticketImageId
     * @return
     */
    @Override
    public List<ImageEntity> selectTicketAttachmentAndSalesList(Long tenantId, List<Long> ticketImageId) {
        // Returns the images linked beneath any of the given ticket images through
        // ticket_image_id, the same link manualHookImages follows to move attachments.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("ticket_image_id", ConditionOp.in, ticketImageId)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return new ArrayList<>();
        }
        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);
    }

    /**
     * 单据下未识别完成影像数量
     *
     * @param tenantId
     * @param billCode
     * @return
     */
    @Override
    public Integer noFinishRecImageCount(Long tenantId, String billCode) {
        // Counts the bill's images whose calculate_status is anything other than
        // CALCULATE_COMPLETE.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("calculate_status", ConditionOp.ne, CalculateStatusEnum.CALCULATE_COMPLETE.getCode())
                .build();
        return entityService.count(entityClass(), request);
    }

    /**
     * @param builder
     * @return
     */
    @Override
    public Tuple2<Integer, List<Map<String, Object>>> selectImageByRequestBuilder(RequestBuilder builder) {
        // Returns the raw store result for a condition the caller built. Null stands for a store
        // error, where most other lookups here return an empty list.
        ConditionQueryRequest request = builder.build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);
        if (either.isLeft()) {
            return null;
        }
        return either.get();
    }

    /**
     * @param id
     * @param update
     * @return
     */
    @Override
    public Integer updateByParam(Long id, JSONObject update) {
        // Returns the number the store reports as updated, or 0 when the update fails.
        Either<String, Integer> integerEither = entityService.updateById(entityClass(), id, update);
        if (integerEither.isLeft()) {
            return 0;
        }
        return integerEither.get();
    }

    /**
     * @param entityMaps
     * @return
     */
    @Override
    public List<Long> saveForMap(List<JSONObject> entityMaps) {
        // Map-based counterpart of saveImages, keyed by column names. It follows the same rules
        // for ordering, null IDs on failure and starting OCR.
        AtomicInteger index = new AtomicInteger();
        List<Long> result = entityMaps.stream().map(entity -> {
            if (ValidatorUtil.isEmpty(entity.getString("file_order"))) {
                entity.put("file_order", sequence(index.incrementAndGet(), entityMaps.size()));
            }
            Either<String, Long> either = entityService.create(entityClass(), entity);
            if (either.isLeft()) {
                logger.error("保存异常", either.getLeft());
                return null;
            }
            entity.put("id", either.get());
            try {
                // 发起识别
                if (RequireOcrFlagEnum.NEED.getCode().equals(entity.getInteger("require_ocr_flag")) && RecStatusEnum.NOT_REC.getCode().equals(entity.getInteger("rec_status"))) {
                    // A tenant ID taken from the request context is stored here as the raw string,
                    // not parsed to Long as saveImages does.
                    if(entity.getLong("tenant_id") == null) {
                        if(UserInfoHolder.get() != null){
                            entity.put("tenant_id", UserInfoHolder.get().getTenantId());
                        }else{
                            String tenantId = contextService.get(ContextKeys.StringKeys.TENANTID_KEY);
                            entity.put("tenant_id", tenantId);
                        }
                    }
                    ProcessContext context = ProcessContext.context().put(BeanUtils.convertObject(entity,
                            ImageEntity.class));
                    taskFacade.initiate(TaskTypeEnum.OCR, context);
                }
            } catch (Exception e) {
                logger.error("发起识别异常", e);
            }

            return either.get();
        }).collect(Collectors.toList());

        return result;
    }

    /**
     * 通过条件批量更新，更新每条记录
     *
     * @param builder
     * @param update
     * @return
     */
    @Override
    public Integer updateByCondition(RequestBuilder builder, Map<String, Object> update) {
        ConditionQueryRequest request = builder.build();
        // Updates each matched row separately and sums the counts the store returns. Either.get
        // throws when the lookup or an update fails, so a failure does not show up as a smaller
        // sum.
        return entityService.findByCondition(entityClass(), request).get()._2.stream().mapToInt(map -> {
                    Long id = Long.parseLong(String.valueOf(map.get("id")));
                    return entityService.updateById(entityClass(), id, update).get();
                }
        ).sum();
    }

    /**
     * @param tenantId
     * @param billCodeList
     * @return
     */
    @Override
    public Integer countImage(Long tenantId, List<String> billCodeList) {
        // Counts all of the tenant's images on any of the given bills.
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.in, billCodeList)
                .build();
        return entityService.count(entityClass(), request);
    }

    /**
     * 根据单据号查询单据封面信息（按排序查询）
     *
     * @param tenantId 租户ID
     * @param billCode 单据号
     * @return
     */
    @Override
    public List<ImageEntity> selectCoversByBillCode(Long tenantId, String billCode) {
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, tenantId)
                .field("bill_code", ConditionOp.eq, billCode)
                .field("image_type", ConditionOp.eq, ImageTypeEnum.BILL.getCode())
                .sort("file_order", "asc")
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass(), request);
        // Returns null rather than an empty list when the bill has no BILL-type image or the store
        // fails.
        if (either.isLeft() || ValidatorUtil.isEmpty(either.get()._2)) {
            return null;
        }
        return BeanUtils.convertObject(either.get()._2, ImageEntity.class);

    }

    /**
     * 影像地址（判读是否是http，如果不是拼接域名端口）
     *
     * @param imageEntity
     * @return
     */
    @Override
    public String getImageUrl(ImageEntity imageEntity) {
        // Resolution order: a non-empty local URL comes first, then an http(s) handle URL.
        // Otherwise a URL is built from imageHost, the image ID and the handle file type.
        if (ValidatorUtil.isEmpty(imageEntity)) {
            return "";
        }
        if (ValidatorUtil.isNotEmpty(imageEntity.getFileUrlLocal())) {
            return imageEntity.getFileUrlLocal();
        }
        if (imageEntity.getFileUrlHandle().startsWith("http")) {
            return imageEntity.getFileUrlHandle();
        }
        return imageHost + "/api/image-saas/v1/image/" + imageEntity.getId() + imageEntity.getFileTypeHandle()
                + "?rid=" + imageEntity.getId();
    }

    /**
     * 影像压缩（内存），超过压缩阈值时按比例压缩后上传
     *
     * @param tenantId
     * @param userId
     * @param base64File
     * @param fileName
     * @param imageFile
     * @return
     */
    @Override
    public String imageCompress(Long tenantId, Long userId, String base64File, String fileName, ImageFile imageFile) {
        // Decodes the whole base64 payload into memory, and its byte length is the size compared
        // with imagePressSize.
        byte[] imgBytes = Base64.getDecoder().decode(base64File);
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(imgBytes);
        long imageSize = byteArrayInputStream.available();

        double scaleRate = ImageUtils.getScaleRate(imageSize);
        double qualityRate = ImageUtils.getQualityRate(imageSize);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Above the threshold, the image is scaled and re-encoded with factors that ImageUtils
        // derives from its size. At or below it, the decoded bytes are uploaded unchanged.
        if (imageSize > imagePressSize) {
            try {
                Thumbnails.of(byteArrayInputStream).scale(scaleRate).outputQuality(qualityRate).toOutputStream(baos);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                // If Thumbnailator fails, any partly written output is discarded and the original
                // bytes are uploaded instead, so a compression error does not stop the upload.
                baos.reset();
                baos.write(imgBytes, 0, imgBytes.length);
            }
            byteArrayInputStream = new ByteArrayInputStream(baos.toByteArray());
            logger.info("-----imageCompress,srcSize:{},resultSize:{}", imageSize, byteArrayInputStream.available());
        }

        // Both the file key and the URL must come back non-empty, otherwise ElephantException is
        // thrown. On success the key is also stored on imageFile for the caller.
        Long fileKey = fileService.uploadFile(tenantId, userId, fileName, byteArrayInputStream);
        if (ValidatorUtil.isEmpty(fileKey)) {
            throw new ElephantException("上传至文件服务失败!");
        }
        String url = fileService.getFileUrl(tenantId, userId, fileKey);
        if (ValidatorUtil.isEmpty(url)) {
            throw new ElephantException("上传至文件服务失败!");
        }
        imageFile.setFileKey(fileKey.toString());
        return url;
    }

    /**
     * 影像压缩（内存）
     *
     * @param tenantId  租户Id
     * @param userId    用户Id
     * @param remoteUrl 远程图片地址
     */
    @Override
    public String imageCompress(Long tenantId, Long userId, String remoteUrl) {
        // Builds a file name from the current milliseconds, a number from
        // RandomUtil.randomInt(99999) and the URL's file suffix, then delegates to the
        // four-argument variant.
        String fileName = System.currentTimeMillis() + String.valueOf(RandomUtil.randomInt(99999)) + FileUtils.getFileSuffix(remoteUrl);
        return imageCompress(tenantId, userId, remoteUrl, fileName);
    }

    /**
     * 影像压缩（内存），未超过压缩阈值时返回原地址
     *
     * @param tenantId  租户Id
     * @param userId    用户Id
     * @param remoteUrl 远程图片地址
     * @param fileName  文件名
     */
    @Override
    public String imageCompress(Long tenantId, Long userId, String remoteUrl, String fileName) {
        // The size is read from the remote URL before anything is downloaded. At or below the
        // threshold, the original URL is returned untouched.
        long imageSize = com.calnelor.elephant.basecommon.help.image.ImageUtils.getImageSize(remoteUrl);
        logger.info("-----imageCompress: remoteUrl:{} imageSize:{}", remoteUrl, imageSize);
        if (imageSize <= imagePressSize) {
            return remoteUrl;
        }

        double scaleRate = ImageUtils.getScaleRate(imageSize);
        double qualityRate = ImageUtils.getQualityRate(imageSize);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The download, compression and upload run in a try that catches only IOException, which
        // falls back to the original URL. ElephantException from a failed download or upload
        // reaches the caller.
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
            InputStream input = new ByteArrayInputStream(baos.toByteArray());

            Long fileKey = fileService.uploadFile(tenantId, userId, fileName, input);
            if (ValidatorUtil.isEmpty(fileKey)) {
                throw new ElephantException("上传至文件服务失败!");
            }
            String url = fileService.getFileUrl(tenantId, userId, fileKey);
            if (ValidatorUtil.isEmpty(url)) {
                throw new ElephantException("上传至文件服务失败!");
            }
            return url;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return remoteUrl;
        }
    }

    /**
     * Rotates the image by angle degrees, and also compresses it when it is above imagePressSize.
     * A small image with angle 0 or less is returned as it is. Any exception, upload failures
     * included, is logged and answered with the original URL.
     */
    @Override
    public String imageCompressAndRotate(Long tenantId, Long userId, String remoteUrl, Integer angle) {
        long imageSize = com.calnelor.elephant.basecommon.help.image.ImageUtils.getImageSize(remoteUrl);
        boolean issize = imageSize > imagePressSize;
        if (!issize && angle <= 0) {
            return remoteUrl;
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
            Thumbnails.Builder builder = Thumbnails.of(new ByteArrayInputStream(data));
            // Large images get the size-based scale and quality. Small ones are only rotated, with
            // scale and quality of 1 to keep their size.
            if (issize) {
                double scaleRate = ImageUtils.getScaleRate(imageSize);
                double qualityRate = ImageUtils.getQualityRate(imageSize);
                builder.scale(scaleRate).outputQuality(qualityRate).rotate(angle).toOutputStream(baos);
            } else {
                builder.scale(1).outputQuality(1).rotate(angle).toOutputStream(baos);
            }

            String fileName = System.currentTimeMillis() + String.valueOf(RandomUtil.randomInt(99999)) + FileUtils.getFileSuffix(remoteUrl);
            InputStream input = new ByteArrayInputStream(baos.toByteArray());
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
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return remoteUrl;
        }
    }

    /**
     * 统计图片含税金额及总数
     *
     * @return
     */
    @Override
    public ImageSearchResultBean statisticalAmount(ImageSearchBean searchBean) {
        // Sums the amounts with tax and the tax amounts of the tickets on every image the search
        // matches, and counts those images. An empty result comes back when ticket filters match
        // nothing or the statistics flag is false; a null flag still computes.
        ImageSearchResultBean resultBean = new ImageSearchResultBean();
        // 查询影像
        RequestBuilder builder = setRequestBuilder(searchBean);
        if (null == builder) {
            return resultBean;
        }

        if (Boolean.FALSE.equals(searchBean.getStatistics())) {
            return resultBean;
        }

        // 返回值
        Integer[] totalImageNum = {0};
        Double[] totalAmountWithTax = {0.0};
        Double[] totalTaxAmount = {0.0};

        // Reads pages of 500 with the same loop as updateImageFileOrder. A store error skips that
        // page, whose number has already advanced, and keeps the previous total.
        int pageNo = 1;
        int pageSize = 500;
        int total = pageNo * pageSize;
        while ((pageNo - 1) * pageSize < total) {
            ConditionQueryRequest request = builder.pageNo(pageNo++).pageSize(pageSize).build();
            Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                    entityService.findByCondition(entityClass(), request);
            if (either.isLeft()) {
                continue;
            }
            total = either.get()._1;

            List<Long> imageIds =
                    either.get()._2.stream().map(r -> Image.fromOQSMap(r).getId()).collect(Collectors.toList());
            if (ValidatorUtil.isEmpty(imageIds)) {
                continue;
            }
            List<TicketEntity> ticketList = ticketService.selectBaseTicketByImageIds(searchBean.getTenantId(), imageIds);
            // Counts the page's images whether or not they have tickets.
            totalImageNum[0] = totalImageNum[0] + imageIds.size();
            // 遍历票种计算含税金额（明细）
            Map<String, List<TicketEntity>> ticketMap = ticketList.stream().collect(Collectors.groupingBy(TicketEntity::getTicketCode));
            ticketMap.entrySet().stream().forEach(ticket -> {
                String ticketCode = ticket.getKey();
                // Tickets of type TicketMany and TicketAttachment are left out of both sums.
                if (EntityMeta.TicketMany.code().equals(ticketCode) || EntityMeta.TicketAttachment.code().equals(ticketCode)) {
                    return;
                }
                List<TicketEntity> itemList = ticketMap.get(ticketCode);
                if (ValidatorUtil.isEmpty(itemList)) {
                    return;
                }
                // 处理机票
                if (EntityMeta.TicketPlane.code().equals(ticketCode)) {
                    // Plane tickets are loaded again in full so that fare, fuel surcharge and
                    // total can be read; the total is added to the amount with tax.
                    List<Long> ticketIds = itemList.stream().map(r -> r.getId()).collect(Collectors.toList());
                    ConditionQueryRequest itemRequest = new RequestBuilder()
                            .field(EntityMeta.Ticket.ID.code(), ConditionOp.in, ticketIds)
                            .build();
                    List<Map<String, Object>> itemTicketList = ticketService.selectByCondition(ticketCode, itemRequest);
                    if (ValidatorUtil.isEmpty(itemTicketList)) {
                        return;
                    }

                    itemTicketList.forEach(item -> {
                        double fare = ValidatorUtil.isNotEmpty(item.get(EntityMeta.TicketPlane.FARE.code())) ?
                                Double.valueOf(item.get(EntityMeta.TicketPlane.FARE.code()).toString()) : 0;
                        double fuelSurcharge = ValidatorUtil.isNotEmpty(item.get(EntityMeta.TicketPlane.FUEL_SURCHARGE.code())) ?
                                Double.valueOf(item.get(EntityMeta.TicketPlane.FUEL_SURCHARGE.code()).toString()) : 0;
                        double totalFare = ValidatorUtil.isNotEmpty(item.get(EntityMeta.TicketPlane.TOTAL.code())) ?
                                Double.valueOf(item.get(EntityMeta.TicketPlane.TOTAL.code()).toString()) : 0;
                        // Tax is derived from fare plus surcharge: 1000 + 90 = 1090, and 1090 /
                        // 1.09 * 0.09 = 90.
                        double taxAmount = (fare + fuelSurcharge) / 1.09 * 0.09;
                        totalAmountWithTax[0] = totalAmountWithTax[0] + totalFare;
                        totalTaxAmount[0] = totalTaxAmount[0] + taxAmount;
                    });
                } else {
                    itemList.forEach(item -> {
                        double amountWithTax = ValidatorUtil.isNotEmpty(item.getAmountWithTax()) ? item.getAmountWithTax().doubleValue() : 0;
                        double taxAmount = ValidatorUtil.isNotEmpty(item.getTaxAmount()) ? item.getTaxAmount().doubleValue() : 0;
                        // For train and bus tickets the stored tax is replaced with a derived one:
                        // a train amount of 109 gives 9, and a bus amount of 103 gives 3. Other
                        // types keep their stored tax, and missing values count as 0.
                        if (EntityMeta.TicketTrain.code().equals(ticketCode)) {
                            taxAmount = amountWithTax / 1.09 * 0.09;
                        } else if (EntityMeta.TicketBus.code().equals(ticketCode)) {
                            taxAmount = amountWithTax / 1.03 * 0.03;
                        }
                        totalAmountWithTax[0] = totalAmountWithTax[0] + amountWithTax;
                        totalTaxAmount[0] = totalTaxAmount[0] + taxAmount;
                    });
                }
            });
        }

        resultBean.setTotalImageNum(totalImageNum[0]);
        // Totals are kept as doubles and rounded half-up to two decimals only here. new
        // BigDecimal(double) takes the exact binary value, so 2.675 stored as 2.67499… rounds to
        // 2.67.
        resultBean.setTotalAmountWithTax(new BigDecimal(totalAmountWithTax[0]).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        resultBean.setTotalTaxAmount(new BigDecimal(totalTaxAmount[0]).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
        return resultBean;
    }

    /**
     * 插入影像（不关联业务信息）
     *
     * @param entities
     * @return
     */
    @Override
    public List<Long> insertImagesForMap(ImageEntity imageEntity, List<JSONObject> entities) {
        // Map-based counterpart of insertImages. It pads the anchor's order with zeros, numbers
        // the new maps after the anchor's old order and saves them through saveForMap.
        ImageEntity update = new ImageEntity();
        update.setFileOrder(imageEntity.getFileOrder() + sequence(0, entities.size()));
        entityService.updateById(entityClass(),  imageEntity.getId(), BeanUtils.convertJSON(update));

        AtomicInteger index = new AtomicInteger();

        entities.forEach(entity -> {
            entity.put(EntityMeta.Image.FILE_ORDER.code(), imageEntity.getFileOrder() + sequence(index.incrementAndGet(), entities.size()));
        });

        return saveForMap(entities);
    }

    /**
     * 单据统计封面影像数
     *
     * @param searchBean
     * @return
     */
    @Override
    public long countBillImageCover(ImageSearchBean searchBean) {
        // Sets countCoverFlag on the caller's bean so the shared filter counts only BILL-type
        // images. The flag stays set on that bean afterwards.
        searchBean.setCountCoverFlag(true);
        RequestBuilder builder = setRequestBuilder(searchBean);
        if (null == builder) {
            return 0;
        }

        ConditionQueryRequest request = builder.build();
        return entityService.count(entityClass(), request).intValue();
    }


}
