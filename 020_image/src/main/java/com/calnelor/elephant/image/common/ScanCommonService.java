/*
 * Saves scanned image records, given as JSON maps, through ImageService and then pushes follow-up
 * recognition work for them. saveImage sends bill-type images to bill recognition. For each one it
 * links still-unlinked images with the same tenant and bill code to the returned bill id, resets
 * the ticket-count level and publishes a websocket notice. insertBillScan and personSave send
 * selected images through toAnnex, which builds a ticket recognition bean from the image fields
 * and hands it to a tenant-dispatched DefaultBillImageTicketServiceImpl. Every entry point saves
 * first and runs the recognition steps afterwards, so a failure in those steps comes after the
 * images are stored.
 */
package com.calnelor.elephant.image.common;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.enums.common.WebsocketNoticeTypeEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.common.TicketSupport;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.expand.bean.BillRecogBean;
import com.calnelor.elephant.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.image.core.expand.impl.billimageticket.DefaultBillImageTicketServiceImpl;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.BillDataStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.ImageType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.YesNo;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BaseBill;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.Image;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;
import com.calnelor.ultraman.metadata.domain.vo.dto.ConditionOp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring bean built through the constructor at the end of the class; it keeps no per-call state,
 * only the injected collaborators.
 */
@Component
public class ScanCommonService {

    private static final Logger log = LoggerFactory.getLogger(ScanCommonService.class);

    /**
     * Decides, from an item's image_type string, whether insertBillScan forwards that item to
     * toAnnex.
     */
    private final TicketSupport ticketSupport;

    private final TicketFacade ticketFacade;

    private final ImageService imageService;

    private final BillImageTicketService billImageTicketService;

    private final BaseBillService baseBillService;

    /**
     * Resolves the tenant-specific DefaultBillImageTicketServiceImpl used in toAnnex.
     */
    private final BeanDispatcher beanDispatcher;

    /**
     * Publishes the websocket notices; both send sites use the same routing name and carry the
     * tenant code in a tenantCode header.
     */
    private final MQUtils mqUtils;

    /**
     * 凭证影像保存
     *
     * @param images
     */
    public List<Long> saveImage(List<JSONObject> images) {
        // The whole list is persisted before toBill runs, and the saved ids are returned unchanged
        // whatever toBill does.
        List<Long> imageIds = imageService.saveForMap(images);
        toBill(images);
        return imageIds;
    }

    /**
     * 发送单据需识别数据
     *
     * @param images
     */
    @SuppressWarnings("all")
    private void toBill(List<JSONObject> images) {
        // Only images whose image type equals ImageType._1 go to bill recognition;
        // MapUtils.getString yields null for a missing key, so images without a type are dropped
        // here.
        List<JSONObject> billImages = images.stream()
                .filter(image -> ImageType._1.getCode().equals(MapUtils.getString(image, EntityMeta.Image.IMAGE_TYPE.code())))
                .collect(Collectors.toList());
        // Nothing to send when the call holds no bill image.
        if (ValidatorUtil.isEmpty(billImages)) return;
        // The count map groups every image passed in, not only bill images, so image_count is the
        // number of images in this call sharing the bill code; e.g. one bill image plus two
        // attachments with code B1 gives image_count 3. Images without a bill code are left out
        // of the count map.
        Map<String, List<JSONObject>> billImageMap = images.stream()
                .filter(image -> image.getString(EntityMeta.Image.BILL_CODE.code()) != null)
                .collect(Collectors.groupingBy(image -> image.getString(EntityMeta.Image.BILL_CODE.code())));
        // Each bill image is handled on its own, so two bill images sharing a bill code cause two
        // recognition calls, two level resets and two notices.
        billImages.forEach(image -> {
            BillRecogBean bean = new BillRecogBean();
            bean.setImageId(image.getLong(EntityMeta.Image.ID.code()));
            bean.setTenantId(image.getLong(EntityMeta.Image.TENANT_ID.code()));
            bean.setBatchNo(image.getString(EntityMeta.Image.BATCH_NO.code()));
            bean.setIsPublic(image.getInteger(EntityMeta.Image.IS_PUBLIC.code()));
            bean.setScanUserId(image.getLong(EntityMeta.Image.CREATE_USER_ID.code()));
            bean.setScanUserName(image.getString(EntityMeta.Image.CREATE_USER_NAME.code()));
            bean.setBillTypeCode(image.getString(EntityMeta.Image.BILL_ENTITY_CODE.code()));
            JSONObject discern = wrapperRecogInfo(image);
            // A bill image with a null bill code is absent from the map because null codes were
            // filtered, so its recognition info simply gets no image_count key.
            if (billImageMap.containsKey(image.getString(EntityMeta.Image.BILL_CODE.code()))) {
                discern.put("image_count", billImageMap.get(image.getString(EntityMeta.Image.BILL_CODE.code())).size());
            }
            // Records the bill image's own id next to the base fields from wrapperRecogInfo.
            discern.put("billOTOImage.id", image.getLong(EntityMeta.Image.ID.code()));
            bean.setRecogInfo(discern);
            log.info("发送单据，imageId:【{}】,bill_code：【{}】", image.getLong(EntityMeta.Image.ID.code()), image.getString(EntityMeta.Image.BILL_CODE.code()));
            Long billId = billImageTicketService.insertOrUpdateBillRecogInfo(bean);
            // Only a positive bill id triggers linking; a null or zero result skips straight to
            // the level reset.
            if(billId != null && billId > 0){
                //将同单据号下未关联单据的影像关联到该单据
                RequestBuilder builder = new RequestBuilder()
                        .field("tenant_id", ConditionOp.eq, image.getLong(EntityMeta.Image.TENANT_ID.code()))
                        .field("bill_code", ConditionOp.eq, image.getString(EntityMeta.Image.BILL_CODE.code()))
                        .field("billOTMImage.id", ConditionOp.nil);
                JSONObject update = new JSONObject();
                update.put("billOTMImage.id", billId);
                // Applies the update to every image matching the builder: same tenant, same bill
                // code and no bill link yet. Images already linked to a bill keep their link.
                imageService.updateByCondition(builder, update);
            }

            /*****************重置票据张数等级********************/
            billImageTicketService.resetLevel(image.getLong(EntityMeta.Image.TENANT_ID.code()), image.getString(EntityMeta.Image.BILL_CODE.code()));

            /*****************发送MQ信息********************/
            JSONObject mqMessage = new JSONObject();
            mqMessage.put("noticeType", WebsocketNoticeTypeEnum.IMAGE_DISCERN.getCode());
            mqMessage.put("tenantId", image.getLong(EntityMeta.Image.TENANT_ID.code()));
            mqMessage.put("source", "imageSaveBill");
            mqMessage.put("createUserId", image.getLong(EntityMeta.Image.CREATE_USER_ID.code()));
            mqMessage.put("billCode", image.getString(EntityMeta.Image.BILL_CODE.code()));
            // isBill marks this notice as coming from a bill image; the notice in insertBillScan
            // sets no such key.
            mqMessage.put("isBill", true);
            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode", image.getString(EntityMeta.Image.TENANT_CODE.code()));
            // Tenant code for the header is read from the image map, not from a logged-in user.
            mqUtils.sendByTopicExchange("image_websocketNoticeQueue_v2", mqMessage, headers);
        });
    }

    /**
     * 单据识别信息
     *
     * @param image
     * @return
     */
    private JSONObject wrapperRecogInfo(JSONObject image) {
        // Carries only three fields; any of them is null when the image map lacks the key.
        JSONObject discern = new JSONObject();
        discern.put("bill_code",
                image.getString(EntityMeta.Image.BILL_CODE.code()));
        discern.put("create_user_code",
                image.getString(EntityMeta.Image.CREATE_USER_CODE.code()));
        discern.put("system_source",
                image.getString(EntityMeta.Image.IMAGE_SOURCE.code()));

        return discern;
    }

    /**
     * Saves each item separately as a one-element list, with the parent image when one is given.
     * Items whose type passes isAttachSalesImage are collected for toAnnex. The returned ids
     * follow input order and leave out items whose save returned nothing.
     */
    public List<Long> insertBillScan(IAuthorizedUser user,
                                     BaseBill bill,
                                     Image parentImage,
                                     List<JSONObject> images) {
        List<JSONObject> billImages = new ArrayList<>();
        List<Long> imageIds = new ArrayList<>();
        // When parentImage counts as empty to ValidatorUtil, items are saved standalone; otherwise
        // they are inserted under parentImage.
        if (ValidatorUtil.isEmpty(parentImage)) {
            images.forEach(item -> {
                List<Long> itemIds = imageService.saveForMap(Arrays.asList(item));
                // Returning from the lambda skips only this item: it gets no virtual ticket and is
                // not sent to toAnnex.
                if (ValidatorUtil.isEmpty(itemIds)) return;
                if (ticketSupport.isAttachSalesImage(item.getString("image_type"))) {
                    billImages.add(item);
                }
                // A virtual ticket is saved for every stored item, not only attach-sales ones;
                // itemIds.get(0) is this item's id because exactly one map was saved.
                ticketFacade.saveTicketVirtual(Image.fromOQSMap(item), itemIds.get(0));
                imageIds.addAll(itemIds);
            });
        } else {
            images.forEach(item -> {
                // Same steps as the branch above, except the item is inserted under parentImage.
                List<Long> itemIds = imageService.insertImagesForMap(parentImage, Arrays.asList(item));
                if (ValidatorUtil.isEmpty(itemIds)) return;
                if (ticketSupport.isAttachSalesImage(item.getString("image_type"))) {
                    billImages.add(item);
                }
                ticketFacade.saveTicketVirtual(Image.fromOQSMap(item), itemIds.get(0));
                imageIds.addAll(itemIds);
            });
        }
        // The level reset and notice run once per call, and only if at least one attach-sales item
        // was saved.
        if (ValidatorUtil.isNotEmpty(billImages)) {
            toAnnex(billImages);

            /****************重置票据张数等级*******************/
            billImageTicketService.resetLevel(user.getTenantId(), bill.getBillCode());

            /*****************mq**************************/
            JSONObject mqMessage = new JSONObject();
            // Unlike toBill, tenant, creator and tenant code come from the authorized user and the
            // bill code from the bill.
            mqMessage.put("noticeType", WebsocketNoticeTypeEnum.IMAGE_DISCERN.getCode());
            mqMessage.put("tenantId", user.getTenantId());
            mqMessage.put("source", "imageInsertAttach");
            mqMessage.put("createUserId", user.getId());
            mqMessage.put("billCode", bill.getBillCode());
            Map<String, Object> headers = new HashMap<>();
            headers.put("tenantCode", user.getTenantCode());
            mqUtils.sendByTopicExchange("image_websocketNoticeQueue_v2", mqMessage, headers);
        }

        // Runs even when no image was saved: a bill in status _6 is moved back to _0, and only the
        // status column is written by the selective update.
        if (BillDataStatus.fromCode(bill.getBillDataStatus()) == BillDataStatus._6) {
            JSONObject updater = new JSONObject();
            updater.put(EntityMeta.BaseBill.BILL_DATA_STATUS.code(), BillDataStatus._0.getCode());
            baseBillService.updateByBillIdSelective(bill.getId(), updater);
        }
        return imageIds;
    }

    /**
     * Builds one TicketRecogBean per image with a single-entry recognition list. A null or empty
     * list returns at once, which personSave relies on when no image skips OCR.
     */
    private void toAnnex(List<JSONObject> images) {
        if (ValidatorUtil.isEmpty(images)) return;
        images.forEach(image -> {
            Long tenantId = image.getLong(EntityMeta.Image.TENANT_ID.code());
            TicketRecogBean bean = new TicketRecogBean();
            bean.setImageId(image.getLong(EntityMeta.Image.ID.code()));
            bean.setTenantId(tenantId);
            bean.setBatchNo(image.getString(EntityMeta.Image.BATCH_NO.code()));
            bean.setIsPublic(image.getInteger(EntityMeta.Image.IS_PUBLIC.code()));
            bean.setScanUserId(image.getLong(EntityMeta.Image.CREATE_USER_ID.code()));
            bean.setScanUserName(image.getString(EntityMeta.Image.CREATE_USER_NAME.code()));
            JSONObject discern = imageToTicket(image);
            Map<String, Object> data = new HashMap<>();
            // The image's ticket code is used when it is not blank; otherwise the TicketAttachment
            // entity code is used. For example, a ticket code of "" or null falls back to the
            // attachment code.
            String entityCode = StringUtils.firstNonBlank(image.getString(EntityMeta.Image.TICKET_CODE.code()), EntityMeta.TicketAttachment.code());
            data.put("entityCode", entityCode);
            data.put("recogJson", discern);
            bean.setRecogList(Arrays.asList(data));
            log.info("发送无需识别数据，imageId:【{}】,单据号：【{}】，所属单据：【{}】", image.getLong(EntityMeta.Image.ID.code()),
                    image.getString(EntityMeta.Image.BILL_CODE.code()),
                    image.getString(EntityMeta.Image.BILL_ENTITY_CODE.code()));
            // The cast requires the dispatched bean for this tenant to be a
            // DefaultBillImageTicketServiceImpl, otherwise a ClassCastException ends the loop and
            // skips the remaining images.
            DefaultBillImageTicketServiceImpl service = (DefaultBillImageTicketServiceImpl) beanDispatcher.dispatch(tenantId, DefaultBillImageTicketServiceImpl.class);
            service.insertOrUpdateRecogInfo(bean);
        });
    }

    /**
     * Maps image fields onto ticket field codes, with ids copied as strings. The image id fills
     * both the image id and the image-to-ticket link, the bill entity code fills both bill entity
     * and bill type, and the image source fills both system origin and system source.
     */
    private JSONObject imageToTicket(JSONObject image) {

        JSONObject discern = new JSONObject();
        discern.put(EntityMeta.Ticket.IMAGE_ID.code(), image.getString(EntityMeta.Image.ID.code()));
        discern.put(EntityMeta.Ticket.IMAGE_O_T_M_TICKET_ID.code(), image.getString(EntityMeta.Image.ID.code()));
        discern.put(EntityMeta.Ticket.BILL_CODE.code(), image.getString(EntityMeta.Image.BILL_CODE.code()));
        discern.put(EntityMeta.Ticket.BILL_ENTITY_CODE.code(), image.getString(EntityMeta.Image.BILL_ENTITY_CODE.code()));
        discern.put(EntityMeta.Ticket.BILL_TYPE_CODE.code(), image.getString(EntityMeta.Image.BILL_ENTITY_CODE.code()));
        discern.put(EntityMeta.Ticket.SERIAL_NUMBER.code(), image.getString(EntityMeta.Image.SERIAL_NUMBER.code()));
        discern.put(EntityMeta.Ticket.SYSTEM_ORIG.code(), image.getString(EntityMeta.Image.IMAGE_SOURCE.code()));
        discern.put(EntityMeta.Ticket.SYSTEM_SOURCE.code(), image.getString(EntityMeta.Image.IMAGE_SOURCE.code()));
        discern.put(EntityMeta.Ticket.CREATE_USER_CODE.code(), image.getString(EntityMeta.Image.CREATE_USER_CODE.code()));
        // EXT1 to EXT10 are copied one to one; missing keys give null values.
        discern.put(EntityMeta.Ticket.EXT1.code(), image.getString(EntityMeta.Image.EXT1.code()));
        discern.put(EntityMeta.Ticket.EXT2.code(), image.getString(EntityMeta.Image.EXT2.code()));
        discern.put(EntityMeta.Ticket.EXT3.code(), image.getString(EntityMeta.Image.EXT3.code()));
        discern.put(EntityMeta.Ticket.EXT4.code(), image.getString(EntityMeta.Image.EXT4.code()));
        discern.put(EntityMeta.Ticket.EXT5.code(), image.getString(EntityMeta.Image.EXT5.code()));
        discern.put(EntityMeta.Ticket.EXT6.code(), image.getString(EntityMeta.Image.EXT6.code()));
        discern.put(EntityMeta.Ticket.EXT7.code(), image.getString(EntityMeta.Image.EXT7.code()));
        discern.put(EntityMeta.Ticket.EXT8.code(), image.getString(EntityMeta.Image.EXT8.code()));
        discern.put(EntityMeta.Ticket.EXT9.code(), image.getString(EntityMeta.Image.EXT9.code()));
        discern.put(EntityMeta.Ticket.EXT10.code(), image.getString(EntityMeta.Image.EXT10.code()));

        return discern;
    }

    /**
     * Saves every image, then sends to toAnnex only images whose REQUIRE_OCR_FLAG string equals
     * YesNo._0. A missing flag reads as null and is excluded. batchNo and userId are used only for
     * the level reset, which runs only if at least one image was sent.
     */
    public List<Long> personSave(List<JSONObject> images, String batchNo, Long userId) {
        List<Long> imageIds = imageService.saveForMap(images);
        List<JSONObject> notRecogImages = images.stream().filter(image -> YesNo._0.getCode().equals(image.getString(EntityMeta.Image.REQUIRE_OCR_FLAG.code()))).collect(Collectors.toList());
        toAnnex(notRecogImages);
        if (CollectionUtils.isNotEmpty(notRecogImages)) {
            billImageTicketService.resetLevel(batchNo, userId);
        }
        return imageIds;
    }

    /**
     * All seven collaborators are required and stored in final fields.
     */
    public ScanCommonService(TicketSupport ticketSupport,
                             TicketFacade ticketFacade,
                             ImageService imageService,
                             BillImageTicketService billImageTicketService,
                             BaseBillService baseBillService,
                             BeanDispatcher beanDispatcher,
                             MQUtils mqUtils) {
        this.ticketSupport = ticketSupport;
        this.ticketFacade = ticketFacade;
        this.imageService = imageService;
        this.billImageTicketService = billImageTicketService;
        this.baseBillService = baseBillService;
        this.beanDispatcher = beanDispatcher;
        this.mqUtils = mqUtils;
    }
}
