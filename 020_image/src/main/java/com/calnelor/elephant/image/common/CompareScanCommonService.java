/*
 * Saves scanned images and turns the bill images among them into bill records or bill recognition
 * info, plus ticket attachment info for attached sales images. saveImage and newSaveImage both
 * take a per-user Redis lock before writing. saveImage stores images, then pushes one recognition
 * bean and one websocket notice over MQ per bill image. newSaveImage first creates or updates bill
 * records grouped by bill type, then creates the images and starts OCR. insertBillScan saves
 * images one at a time, under an optional parent, records a virtual ticket for each, forwards
 * attached sales images as ticket attachment recognition info, and moves a bill in status _6 back
 * to _0.
 */
package com.calnelor.elephant.image.common;

import com.alibaba.fastjson.JSONObject;
import com.google.api.client.util.Lists;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.common.WebsocketNoticeTypeEnum;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.bill.service.BillService;
import com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.domain.common.TicketSupport;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.expand.bean.BillRecogBean;
import com.calnelor.elephant.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.facade.application.compare.ticket.CompareTicketFacade;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.BackType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.BillDataStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.CalculateStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.ImageType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.ReceiveStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BaseBill;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.CompareImage;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.Image;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose only state is the injected services and the three lock settings, so all
 * per-call data lives in method arguments.
 */
@Component
public class CompareScanCommonService {

    private static final Logger log = LoggerFactory.getLogger(CompareScanCommonService.class);

    /**
     * Supplies the distributed lock that serializes saveImage and newSaveImage calls for the same
     * user.
     */
    private final RedisUtils redisUtils;

    private final TicketSupport ticketSupport;

    private final CompareTicketFacade ticketFacade;

    /**
     * Image store used by saveImage and insertBillScan; newImageService is used only by
     * newSaveImage.
     */
    private final CompareImageService imageService;

    private final CompareBillImageTicketService billImageTicketService;

    private final CompareBaseBillService baseBillService;

    private final BillService billService;

    private final ImageService newImageService;

    private final BeanDispatcher beanDispatcher;

    private final MQUtils mqUtils;

    /**
     * Lease passed to the lock call, 180000 ms (three minutes) unless configured.
     */
    @Value("${image.lock.leaseTimeMillis:180000}")
    private Integer leaseTimeMillis;

    /**
     * Retry count passed to the lock call, 10 unless configured.
     */
    @Value("${image.lock.maxRetryTimes:10}")
    private Integer maxRetryTimes;

    /**
     * Wait between lock attempts passed to the lock call, 2000 ms unless configured.
     */
    @Value("${image.lock.retryIntervalTimeMillis:2000}")
    private Integer retryIntervalTimeMillis;

    /**
     * The key embeds userId, so two saves by one user run one after the other while saves by
     * different users do not contend. Key and value are the same string, and release uses the same
     * pair.
     */
    public List<Long> saveImage(List<Image> images, Map<String, BaseBill> mainBillMap, long userId) {
        String key = String.format("scan:saveImage:%s", userId);
        List<Long> imageIds = Lists.newArrayList();
        // Starts false so the finally block releases only a lock this frame acquired; if
        // tryGetDistributedLock throws, nothing is released.
        boolean lock = false;
        try {
            lock = redisUtils.tryGetDistributedLock(
                    key, key, leaseTimeMillis, maxRetryTimes, retryIntervalTimeMillis);
            // When the lock is not obtained, the method calls itself with the same arguments and
            // returns that call's ids. The nested call takes and releases its own lock, while this
            // frame's finally sees lock false and does nothing.
            if (!lock) {
                log.info("混扫通用逻辑{} 获取锁:{}失败!", userId, key);
                // 重新调用
                imageIds.addAll(saveImage(images, mainBillMap, userId));

                return imageIds;
            }
            // 保存图片
            imageIds.addAll(imageService.saveImages(images));
            // 处理单据
            toBill(images, mainBillMap);
        } catch (Exception e) {
            // 失败了先打错误日志
            log.error("混扫通用逻辑{} 异常:{}", userId, e);
            // Any exception, checked or not, is rethrown wrapped; the finally block still releases
            // the lock first.
            throw new RuntimeException(e);
        } finally {
            if (lock) {
                redisUtils.releaseDistributedLock(key, key);
            }
        }

        // Exceptions are logged and rethrown to the caller, so ids are returned only when both
        // the image save and toBill succeeded.
        return imageIds;
    }

    /**
     * 处理单据
     *
     * @param images 图片
     * @param mainBillMap 单据
     */
    protected void toBill(List<Image> images, Map<String, BaseBill> mainBillMap) {
        // Null or empty input writes nothing, sends no MQ message and returns.
        if (ValidatorUtil.isEmpty(images)) {
            return;
        }
        // 所有单据信息
        List<Image> billImages = images.stream()
                // 过滤单据图片
                .filter(image -> ImageType._1.getCode().equals(image.getImageType()))
                .collect(Collectors.toList());
        // 获取每个单据扫描的图片信息
        Map<String, List<Image>> billImageMap = images.stream().filter(image -> image.getBillCode() != null).collect(Collectors.groupingBy(Image::getBillCode));
        // Re-keys the main bills by their own bill code, ignoring mainBillMap's keys; when two
        // bills share a code the first one met is kept.
        Map<String, BaseBill> billCodeBillMap = mainBillMap.values().stream().collect(Collectors.toMap(
                BaseBill::getBillCode, Function.identity(), (o1, o2) -> o1));
        // 发送单据识别对象
        billImages.forEach(image -> {
            // 发送识别信息
            BillRecogBean bean = new BillRecogBean();
            // The bean carries the scan identity from the image, with the image's bill entity code
            // as the bill type.
            bean.setImageId(image.getId());
            bean.setTenantId(image.getTenantId());
            bean.setBatchNo(image.getBatchNo());
            bean.setIsPublic(image.getIsPublic());
            bean.setScanUserId(image.getCreateUserId());
            bean.setScanUserName(image.getCreateUserName());
            bean.setBillTypeCode(image.getBillEntityCode());

            // 识别数据
            JSONObject discern = wrapperRecogInfo(image, billCodeBillMap.get(image.getBillCode()));
            // Example: bill code B scanned on 3 images gives IMAGE_COUNT 3, receive status _2 and
            // calculate status _99; a single image gives 1, _1 and _1. With a null bill code none
            // of these keys are set.
            if (billImageMap.containsKey(image.getBillCode())) {
                int imageCount = billImageMap.get(image.getBillCode()).size();
                discern.put(EntityMeta.BaseBill.IMAGE_COUNT.code(), imageCount);
                String receiveStatus = imageCount > 1
                        ? ReceiveStatus._2.toString()
                        : ReceiveStatus._1.toString();
                discern.put(EntityMeta.BaseBill.RECEIVE_STATUS.code(), receiveStatus);
                String calculateStatus = imageCount > 1
                        ? CalculateStatus._99.toString()
                        : CalculateStatus._1.toString();
                discern.put(EntityMeta.BaseBill.CALCULATE_STATUS.code(), calculateStatus);
            }
            // Links the recognition record to the bill image that produced it.
            discern.put("billOTOImage.id", image.getId());
            bean.setRecogInfo(discern);
            log.info("发送单据，imageId:【{}】,bill_code：【{}】", image.getId(), image.getBillCode());
            // The recognition info is written before resetLevel and the MQ notice, so listeners
            // are notified only after the write returns.
            billImageTicketService.insertOrUpdateBillRecogInfo(bean);
            // 单据信息等级提升
            billImageTicketService.resetLevel(image.getTenantId(), image.getBillCode());

            // Notice for the websocket queue; isBill true and source imageSaveBill set it apart
            // from the imageInsertAttach notice sent by insertBillScan.
            JSONObject mqMessage = new JSONObject();
            mqMessage.put("noticeType", WebsocketNoticeTypeEnum.IMAGE_DISCERN.getCode());
            mqMessage.put("tenantId", image.getTenantId());
            mqMessage.put("source", "imageSaveBill");
            mqMessage.put("createUserId", image.getCreateUserId());
            mqMessage.put("billCode", image.getBillCode());
            mqMessage.put("isBill", true);
            // The tenant code travels as a message header, while the tenant id goes in the body.
            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode", image.getTenantCode());
            // 发送MQ消息
            mqUtils.sendByTopicExchange("image_compareWebsocketNoticeQueue_v2", mqMessage, headers);
        });
    }

    /**
     * 单据OCR识别信息
     *
     * @param image 图片
     * @param baseBill 单据信息
     * @return oqs信息
     */
    protected JSONObject wrapperRecogInfo(Image image, BaseBill baseBill) {
        // Main bill fields are copied first and the image fields are put afterwards, so bill_code,
        // create_user_code, system_source and serial_number always come from the image.
        JSONObject discern = new JSONObject();
        if (baseBill != null) {
            // The main bill's ID is removed so the recognition data never carries the main bill's
            // id. Its data status is carried over as the main bill data status.
            discern.putAll(new JSONObject(baseBill.toOQSMap()));
            // 不带入主单据ID
            discern.remove(EntityMeta.BaseBill.ID.code());
            discern.put(EntityMeta.BaseBill.MAIN_BILL_DATA_STATUS.code(), baseBill.getBillDataStatus());
        }
        discern.put("bill_code", image.getBillCode());
        discern.put("create_user_code", image.getCreateUserCode());
        discern.put("system_source", image.getImageSource());
        discern.put("serial_number", image.getSerialNumber());

        return discern;
    }

    /**
     * 处理单据后续逻辑
     * @param user user
     * @param bill bill
     * @param parentImage 父图片
     * @param images 图片
     * @return 结果
     */
    public List<Long> insertBillScan(IAuthorizedUser user, BaseBill bill,
                                     Image parentImage, List<JSONObject> images) {
        // The two branches below differ only in how an item is saved: without a parent through
        // saveForMap, or under parentImage through insertImagesForMap.
        List<JSONObject> billImages = new ArrayList<>();
        List<Long> imageIds = new ArrayList<>();
        if (ValidatorUtil.isEmpty(parentImage)) {
            // Each item is saved in its own call, so an item whose save returns no ids is skipped
            // without affecting the others.
            images.forEach(item -> {
                List<Long> itemIds = imageService.saveForMap(Arrays.asList(item));
                if (ValidatorUtil.isEmpty(itemIds)) {
                    return;
                }
                // Only items whose image_type passes isAttachSalesImage are gathered for
                // attachment recognition, and only after they were saved.
                if (ticketSupport.isAttachSalesImage(item.getString("image_type"))) {
                    billImages.add(item);
                }
                // With a single item per save call, the first returned id belongs to this item and
                // keys its virtual ticket.
                ticketFacade.saveTicketVirtual(CompareImage.fromOQSMap(item), itemIds.get(0));
                imageIds.addAll(itemIds);
            });
        } else {
            images.forEach(item -> {
                List<Long> itemIds = imageService.insertImagesForMap(parentImage, Arrays.asList(item));
                if (ValidatorUtil.isEmpty(itemIds)) {
                    return;
                }
                if (ticketSupport.isAttachSalesImage(item.getString("image_type"))) {
                    billImages.add(item);
                }
                // Same virtual ticket step as the parentless branch, keyed by the id returned for
                // this item under the parent.
                ticketFacade.saveTicketVirtual(CompareImage.fromOQSMap(item), itemIds.get(0));
                imageIds.addAll(itemIds);
            });
        }
        // Attachment recognition, the level reset and the notice all happen once per call, and
        // only when at least one attached sales image was saved.
        if (ValidatorUtil.isNotEmpty(billImages)) {
            toAnnex(billImages);
            // 销票信息等级提升
            billImageTicketService.resetLevel(user.getTenantId(), bill.getBillCode());
            JSONObject mqMessage = new JSONObject();
            mqMessage.put("noticeType", WebsocketNoticeTypeEnum.IMAGE_DISCERN.getCode());
            // Tenant and creator come from the calling user, not from the images, unlike the
            // notice in toBill.
            mqMessage.put("tenantId", user.getTenantId());
            mqMessage.put("source", "imageInsertAttach");
            mqMessage.put("createUserId", user.getId());
            mqMessage.put("billCode", bill.getBillCode());
            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode", user.getTenantCode());
            // 发送MQ消息
            mqUtils.sendByTopicExchange("image_compareWebsocketNoticeQueue_v2", mqMessage, headers);
        }
        // Runs even when no image was saved: a bill in data status _6 is set back to _0 through a
        // selective update of that one field.
        if (BillDataStatus.fromCode(bill.getBillDataStatus()) == BillDataStatus._6) {
            JSONObject updater = new JSONObject();
            updater.put(EntityMeta.BaseBill.BILL_DATA_STATUS.code(),
                    BillDataStatus._0.getCode());
            baseBillService.updateByBillIdSelective(bill.getId(), updater);
        }
        // Ids are in input order and include only items whose save returned ids.
        return imageIds;
    }


    /**
     * 处理附件
     *
     * @param attachImages 图片
     */
    private void toAnnex(List<JSONObject> attachImages) {
        // Null or empty input sends nothing.
        if (ValidatorUtil.isEmpty(attachImages)) {
            return;
        }
        attachImages.forEach(image -> {
            // The tenant id is read from each item and used to pick the recognition service
            // through beanDispatcher, whereas toBill uses the injected service.
            Long tenantId = image.getLong(EntityMeta.Image.TENANT_ID.code());
            // 销票识别信息
            TicketRecogBean bean = new TicketRecogBean();
            // Fields are read from the item's map by EntityMeta.Image codes; a missing key yields
            // null in the bean.
            bean.setImageId(image.getLong(EntityMeta.Image.ID.code()));
            bean.setTenantId(tenantId);
            bean.setBatchNo(image.getString(EntityMeta.Image.BATCH_NO.code()));
            bean.setIsPublic(image.getString(EntityMeta.Image.IS_PUBLIC.code()));
            bean.setScanUserId(image.getLong(EntityMeta.Image.CREATE_USER_ID.code()));
            bean.setScanUserName(image.getString(EntityMeta.Image.CREATE_USER_NAME.code()));
            JSONObject discern = imageToTicket(image);
            // 附件识别数据
            Map<String, Object> data = new HashMap<>();
            // The recognition list holds one entry, typed as a CompareTicketAttachment, with the
            // item's ticket fields.
            data.put("entityCode", EntityMeta.CompareTicketAttachment.code());
            data.put("recogJson", discern);
            bean.setRecogList(Arrays.asList(data));
            log.info("发送附件，imageId:【{}】,单据号：【{}】，所属单据：【{}】",
                    image.getLong(EntityMeta.Image.ID.code()),
                    image.getString(EntityMeta.Image.BILL_CODE.code()),
                    image.getString(EntityMeta.Image.BILL_ENTITY_CODE.code()));
            // 发送识别信息
            beanDispatcher.dispatch(tenantId, CompareBillImageTicketService.class)
                    .insertOrUpdateRecogInfo(bean);
        });
    }
    /**
     * 图片信息转附件识别信息
     * @param image image
     * @return map
     */
    private JSONObject imageToTicket(JSONObject image) {
        // Every key is always written, so a field missing from the image map appears here as null
        // rather than being absent.
        JSONObject discern = new JSONObject();
        // 单据号
        discern.put("bill_code", image.getString(EntityMeta.Image.BILL_CODE.code()));
        // 所属单据
        discern.put("bill_entity_code", image.getString(EntityMeta.Image.BILL_ENTITY_CODE.code()));
        // The bill entity code fills both bill_entity_code and bill_type_code.
        discern.put("bill_type_code", image.getString(EntityMeta.Image.BILL_ENTITY_CODE.code()));
        // 流水号
        discern.put("serial_number", image.getString(EntityMeta.Image.SERIAL_NUMBER.code()));
        // 系统源
        discern.put("system_orig", image.getString(EntityMeta.Image.IMAGE_SOURCE.code()));
        // The image source fills both system_orig and system_source.
        discern.put("system_source", image.getString(EntityMeta.Image.IMAGE_SOURCE.code()));
        // 上传用户
        discern.put("create_user_code", image.getString(EntityMeta.Image.CREATE_USER_CODE.code()));
        // 扩展字段
        discern.put("ext1", image.getString(EntityMeta.Image.EXT1.code()));
        // ext1 to ext10 are copied one to one from the image's EXT1 to EXT10 fields.
        discern.put("ext2", image.getString(EntityMeta.Image.EXT2.code()));
        discern.put("ext3", image.getString(EntityMeta.Image.EXT3.code()));
        discern.put("ext4", image.getString(EntityMeta.Image.EXT4.code()));
        discern.put("ext5", image.getString(EntityMeta.Image.EXT5.code()));
        discern.put("ext6", image.getString(EntityMeta.Image.EXT6.code()));
        discern.put("ext7", image.getString(EntityMeta.Image.EXT7.code()));
        discern.put("ext8", image.getString(EntityMeta.Image.EXT8.code()));
        discern.put("ext9", image.getString(EntityMeta.Image.EXT9.code()));
        discern.put("ext10", image.getString(EntityMeta.Image.EXT10.code()));

        return discern;
    }

    /**
     * 保存图片
     *
     * @param images 图片
     * @param mainBillMap 主单据集合
     * @param billMap 单据集合
     * @param userId 操作人
     */
    public void newSaveImage(List<Image> images, Map<String, BaseBill> mainBillMap,
                             Map<String, BaseBill> billMap, long userId) {
        // Same per-user lock and retry-by-recursion pattern as saveImage. Failures are logged
        // and rethrown to the caller, and nothing is returned.
        String key = String.format("scan:saveImage:%s", userId);
        // Starts false so the finally block releases only a lock this frame acquired.
        boolean lock = false;
        try {
            lock = redisUtils.tryGetDistributedLock(
                    key, key, leaseTimeMillis, maxRetryTimes, retryIntervalTimeMillis);
            // Failure to get the lock leads to a recursive call that holds its own lock; this
            // frame returns without releasing anything.
            if (!lock) {
                log.info("混扫通用逻辑{} 获取锁:{}失败!", userId, key);
                // 重新调用
                newSaveImage(images, mainBillMap, billMap, userId);
                return;
            }

            // Bills are written before the images are created, and OCR starts last, so it runs
            // only after both writes return without an exception.
            newToBill(images, mainBillMap, billMap);
            newImageService.createMultiWithId(images, EntityMeta.CompareImage.code());
            // 触发OCR
            newImageService.ocrInitiate(images, true);
        } catch (Exception e) {
            // 失败了先打错误日志
            log.error(String.format("混扫通用逻辑%s 异常:%s", userId, e.getMessage()), e);
            throw new RuntimeException(e);
        } finally {
            if (lock) {
                redisUtils.releaseDistributedLock(key, key);
            }
        }
    }

    /**
     * 处理单据
     *
     * @param images 图片
     * @param mainBillMap 主单据集合
     * @param billMap 单据集合
     */
    protected void newToBill(List<Image> images, Map<String, BaseBill> mainBillMap, Map<String, BaseBill> billMap) {
        // Null or empty input creates and updates no bills.
        if (ValidatorUtil.isEmpty(images)) {
            return;
        }
        // 所有单据信息
        List<Image> billImages = images.stream()
                // 过滤单据图片
                .filter(image -> ImageType._1.getCode().equals(image.getImageType()))
                .collect(Collectors.toList());
        // 获取每个单据扫描的图片信息
        Map<String, List<Image>> billImageMap = images.stream().filter(image -> image.getBillCode() != null).collect(Collectors.groupingBy(Image::getBillCode));
        // 创建的单据，需要按照单据类型分组
        Map<String, List<Map<String, Object>>> createBills = new HashMap<>();
        // 更新的单据
        List<Map<String, Object>> updateBills = new ArrayList<>();
        // Each bill image ends up either in updateBills, when billMap already has its bill code,
        // or in createBills under its bill type. Two bill images with the same code each add an
        // entry.
        billImages.forEach(image -> {
            // 已经存在的单据 需要更新
            if (billMap.containsKey(image.getBillCode())) {
                // The update map is built from a fresh BaseBill carrying only the id, image links,
                // batch, serial number, scan user and times, so other columns of the existing bill
                // are not in the map.
                BaseBill bill = new BaseBill();
                bill.setId(billMap.get(image.getBillCode()).getId());
                bill.setImageId(image.getId());
                bill.setBillOTOImageId(image.getId());
                bill.setBatchNo(image.getBatchNo());
                bill.setSerialNumber(image.getSerialNumber());
                bill.setScanUserId(image.getCreateUserId());
                bill.setScanUserName(image.getCreateUserName());
                bill.setScanCreateTime(LocalDateTime.now());
                bill.setUpdateTime(LocalDateTime.now());
                updateBills.add(bill.toOQSMap());
                return;
            }

            // 单据识别数据
            BaseBill bill = mainBillMap.containsKey(image.getBillCode())
                    ? mainBillMap.get(image.getBillCode()) : new BaseBill();
            // 清空id
            bill.setId(null);
            // The id was cleared just above, so the bill is created as a new record. Creator and
            // creation time come from the image.
            bill.setCreateUserId(image.getCreateUserId());
            bill.setCreateUserName(image.getCreateUserName());
            bill.setCreateTime(LocalDateTime.now());
            // 先将之前的状态同步到扫描状态当中
            bill.setMainBillDataStatus(bill.getBillDataStatus());
            // 重置单据状态
            bill.setBillDataStatus(BillDataStatus._0.getCode());
            // 单据号码
            bill.setBillCode(image.getBillCode());
            // 单据类型
            bill.setBillTypeCode(image.getBillEntityCode());
            // 创建用户
            bill.setCreateUserCode(image.getCreateUserCode());
            // 系统源
            bill.setSystemSource(image.getImageSource());
            // Image identity, tenant, batch and scan user are copied onto the bill, and
            // scanCreateTime is set to now.
            bill.setSerialNumber(image.getSerialNumber());
            bill.setImageId(image.getId());
            bill.setBillOTOImageId(image.getId());
            bill.setTenantId(image.getTenantId());
            bill.setTenantCode(image.getTenantCode());
            bill.setBatchNo(image.getBatchNo());
            bill.setIsPublic(image.getIsPublic());
            bill.setScanUserId(image.getCreateUserId());
            bill.setScanUserName(image.getCreateUserName());
            bill.setScanCreateTime(LocalDateTime.now());
            // 默认为0
            bill.setExceptionCount(0L);
            // Ticket and warning counts start at 0 alongside the exception count, so a new bill
            // never starts with a null count.
            bill.setTicketCount(0L);
            bill.setWarningCount(0L);
            // 回传类型
            bill.setBackType(BackType._0.code());

            // Example: bill code B on 2 images gives imageCount 2, receive status _2 and calculate
            // status _99; one image gives 1, _1 and _1.
            if (billImageMap.containsKey(image.getBillCode())) {
                int scanCount = billImageMap.get(image.getBillCode()).size();
                // 图片数量
                bill.setImageCount((long) scanCount);
                // 这个地方根据扫描次数直接修改
                // 接收状态
                bill.setReceiveStatus(scanCount > 1 ? ReceiveStatus._2.toString() :
                        ReceiveStatus._1.toString());
                // 计算状态
                bill.setCalculateStatus(scanCount > 1 ? CalculateStatus._99.toString() :
                        CalculateStatus._1.toString());
            }
            // 创建单据分组
            if (!createBills.containsKey(bill.getBillTypeCode())) {
                // Groups new bills by bill type code, because each group is created under its own
                // entity code.
                createBills.put(bill.getBillTypeCode(), new ArrayList<>());
            }
            createBills.get(bill.getBillTypeCode()).add(bill.toOQSMap());
        });
        // 更新单据
        if (CollectionUtils.isNotEmpty(updateBills)) {
            // All updates go in one call under the CompareBaseBill entity code, whatever their
            // bill type.
            billService.updateMulti(updateBills, EntityMeta.CompareBaseBill.code());
        }
        // 按照单据类型创建单据
        if (MapUtils.isNotEmpty(createBills)) {
            // One createMulti call per bill type; for example, two new bills of type A and one of
            // type B lead to two calls, with the type code as the entity code.
            createBills.forEach((billTypeCode, bills) -> billService.createMulti(bills, billTypeCode));
        }
    }

    public CompareScanCommonService(
            RedisUtils redisUtils,
            TicketSupport ticketSupport,
            CompareTicketFacade ticketFacade,
            CompareImageService imageService,
            CompareBillImageTicketService billImageTicketService,
            CompareBaseBillService baseBillService,
            BillService billService,
            ImageService newImageService,
            BeanDispatcher beanDispatcher,
            MQUtils mqUtils) {
        this.redisUtils = redisUtils;
        this.ticketSupport = ticketSupport;
        this.ticketFacade = ticketFacade;
        this.imageService = imageService;
        this.billImageTicketService = billImageTicketService;
        this.baseBillService = baseBillService;
        this.billService = billService;
        this.newImageService = newImageService;
        this.beanDispatcher = beanDispatcher;
        this.mqUtils = mqUtils;
    }
}
