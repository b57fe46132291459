/*
 * Links tickets and their images to bills, unlinks them, and builds the JSON-style maps that
 * several downstream systems receive about bills, images and tickets. The hook and unhook methods
 * change ticket, image and reuse records through the injected services. They then put messages on
 * the RabbitMQ direct-exchange queues for bill exception checks and ticket status sync. The push
 * methods load images and base tickets, read each ticket's sub-table row through
 * selectByParentTicketID, and rename its fields through a config dictionary. Shared private
 * helpers pick invoice types, detail rows, old/new ticket identifiers and file bytes. The service
 * keeps no state between calls beyond its injected collaborators and configuration values.
 */
package com.calnelor.elephant.wilmar.image.core.expand.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.enums.bill.ExtStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.EntityEnum;
import com.calnelor.elephant.basecommon.enums.common.SystemOrigEnum;
import com.calnelor.elephant.basecommon.enums.common.TenantCodeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.log.ReceiverEnum;
import com.calnelor.elephant.basecommon.enums.log.SenderEnum;
import com.calnelor.elephant.basecommon.enums.log.SystemTypeEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.log.MainHeader;
import com.calnelor.elephant.basecommon.log.MyThreadLocal;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.openapi.entity.TicketBackResultEntity;
import com.calnelor.elephant.basecommon.openapi.settings.OpenapiWilmarSettings;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.system.paas.CompanyUtils;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.wilmar.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.BillTicketReuseService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketDetailService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.enums.IsPublicEnum;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.OpenapiService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillTicketReuseEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import io.vavr.Tuple2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StreamUtils;

@Service
public class OpenapiServiceImpl implements OpenapiService {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private TicketService ticketService;

    @Autowired
    private ImageService imageService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Autowired
    private ConfigDictionaryService configDictionaryService;

    @Autowired
    private TicketDetailService ticketDetailService;

    @Autowired
    private BillTicketReuseService billTicketReuseService;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private CompanyUtils companyUtils;

    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;

    @Autowired
    private OpenapiWilmarSettings openapiWilmarSettings;

    @Autowired
    private ConfigSettingsService configSettingsService;

    @Autowired
    private OrgUtils orgUtils;

    /**
     * Defaults to empty, so when the property is unset the built image URLs start directly with
     * /api/image/v1/image/.
     */
    @Value("${image.host:}")
    private String imageHost;

    /**
     * Only the string "1" selects the older org lookup in getCurrentUserOrgIds; the default "0"
     * and any other value use the paged org query.
     */
    @Value("${xforce.userOrg.model:0}")
    private String userOrgModel;

    /**
     * Has no default after the colon, so Spring cannot resolve the placeholder and the bean fails
     * to start when this property is missing.
     */
    @Value("${openapi.wilmar.authSapUrl}")
    private String authSapUrl;

    /**
     * Detaches every ticket of a bill. Copies made by reuse are deleted outright, and the other
     * tickets are unhooked and reset. Reuse groups touched by the bill are then recomputed, a bill
     * exception check is queued, and a status sync is queued for tickets of one origin.
     */
    @Override
    public void unHookImageReReuse(Long tenantId, String billCode) {
        //查询单据下所有发票
        List<TicketEntity> entityList = ticketService.selectBaseTicketByBillCode(tenantId,billCode);
        // A bill with no tickets sends no messages at all, not even the exception check.
        if (CollectionUtils.isEmpty(entityList)) {
            return;
        }
        // Captured before the loop from the base entities, so it includes PSZS-origin tickets even
        // if the loop later skips them for lacking a sub-table row.
        List<Long> ticketIds= entityList.stream().filter(ticketEntity-> SystemOrigEnum.PSZS.getCode().equals(ticketEntity.getSystemOrig())).map(BaseEntity::getId).collect(Collectors.toList());
        entityList.forEach(r -> {
            Map<String, Object> paramMap = Maps.newHashMap();
            //查询子表
            Map<String, Object> entityMap = ticketService.selectByParentTicketID("ticket",r.getTicketCode(), r.getId());
            // A ticket without a sub-table row is skipped completely, including the reuse
            // recalculation below.
            if (null == entityMap) {
                return;
            }
            // The sub row's own id and ticket_code address the delete or update. When reserved3
            // equals the YES code as a string, the ticket is a copy created by hookImageReReuse
            // (which sets reserved3 to YES), so the ticket and its image are deleted instead of
            // unhooked.
            Long subId = Long.valueOf(entityMap.get("id").toString());
            String ticketCode = entityMap.get("ticket_code").toString();
            //复用产生的发票和影像直接删除
            if (!StringHelp.safeIsEmpty(r.getReserved3()) && YesOrNoEnum.YES.getCode().toString().equals(r.getReserved3())) {
                //删除发票
                ticketService.deleteTicketByIds(Arrays.asList(subId), ticketCode);
                //删除影像
                imageService.deleteImages(tenantId, Arrays.asList(r.getImageId()));
            } else {
                //脱挂影像
                imageService.unhookImages(tenantId, billCode, Arrays.asList(r.getImageId()));
                //恢复发票对应的单据号，状态
                paramMap.put("bill_code", "-");
                // Together with bill_code "-", these reset the ticket to an unattached, non-reused
                // state so it can be hooked to another bill later.
                paramMap.put("is_hooked", YesOrNoEnum.NO.getCode());
                paramMap.put("ticket_status", ExtStatusEnum.UN_HOOK.getCode());
                paramMap.put("is_reuse", YesOrNoEnum.NO.getCode());
                paramMap.put("reuse_tag", "");
                ticketService.updateTicketByParam(subId, ticketCode, paramMap);
            }
            //重算重新复用赋码
            if (!StringHelp.safeIsEmpty(r.getReuseTag())) {
                // Rows sharing the ticket's reuse tag form one reuse group, linked by the UUID
                // that hookImageReReuse wrote on both the source and the copy.
                List<BillTicketReuseEntity> reuseEntities = billTicketReuseService.selectBillTicketReuse(r.getReuseTag());
                if (!CollectionUtils.isEmpty(reuseEntities)) {
                    String source = "openapi脱挂单证重算复用发票";
                    // With three or more rows only this ticket's row is removed, and every member,
                    // this one included, gets a re-check message. With one or two rows, every row
                    // is deleted and each ticket is re-checked. For example, a group of two
                    // (source and copy) is dissolved completely.
                    if (reuseEntities.size() > 2) {
                        billTicketReuseService.deleteBillTicketReuse(subId, ticketCode);
                        reuseEntities.forEach(l -> billImageTicketService.sendTicketMq(l.getTicketId(), l.getTicketCode(), source));
                    } else {
                        reuseEntities.forEach(l -> {
                            billTicketReuseService.deleteBillTicketReuse(l.getTicketId(), l.getTicketCode());
                            billImageTicketService.sendTicketMq(l.getTicketId(), l.getTicketCode(), source);
                        });
                    }
                }

            }
        });
        //发起单据异常的校验
        Map<String, Object> paramMap = Maps.newHashMap();
        // The exception-check message is sent only when a bill code was given; the status push
        // below is independent of it.
        if (!StringHelp.safeIsEmpty(billCode)) {
            paramMap.put("tenantId", tenantId);
            paramMap.put("billCode", billCode);
            paramMap.put("source", "openapi接口影像脱挂重算单据");
            rabbitmqUtils.sendByDirectExchange("billTicketExceptionQueue", paramMap);
        }
        //推送状态
        if(ValidatorUtil.isNotEmpty(ticketIds)){
            // Only the PSZS-origin ticket ids collected before the loop are pushed, and only when
            // that list is non-empty.
            Map<String, Object> pushMap = Maps.newHashMap();
            pushMap.put("tenantId", tenantId);
            pushMap.put("ticketIds", ticketIds);
            rabbitmqUtils.sendByDirectExchange("syncTicketStatusQueue", pushMap);
        }
    }

    /**
     * Attaches the given tickets to a bill. A ticket already hooked elsewhere is not moved. Its
     * image and sub row are cloned onto this bill, and the source and the clone are tied by a
     * shared reuse tag. An unhooked ticket is attached in place. Every processed ticket is then
     * queued for status sync.
     */
    @Override
    public void hookImageReReuse(Long tenantId, String billCode, List<Long> ticketIds) {
        // An unknown bill code returns before any update or message.
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (null == baseBillEntity) {
            return;
        }
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicket(tenantId, ticketIds);
        List<Long> pushIds = Lists.newArrayList();
        // A ticket id that matches no record simply yields fewer entities; every returned ticket
        // lands in pushIds in one of the two branches.
        ticketEntityList.stream().forEach(ticketEntity -> {
            // An already-hooked ticket is cloned rather than moved, so its original bill keeps it.
            if (YesOrNoEnum.YES.getCode().equals(ticketEntity.getIsHooked())) {
                pushIds.add(ticketEntity.getId());
                // The clone starts as a full copy of the source's sub-table row; if no row exists
                // it starts empty and gets only the fields set below.
                Map<String, Object> copyTicketMap = Maps.newHashMap();
                Map<String, Object> entityMap = ticketService.selectByParentTicketID("ticket",ticketEntity.getTicketCode(), ticketEntity.getId());
                if (null != entityMap) {
                    copyTicketMap.putAll(entityMap);
                }
                ImageEntity copyImageEntity = new ImageEntity();
                // The source image record is copied field by field so the clone can be stored as a
                // separate image on this bill.
                ImageEntity imageEntity = imageService.selectOne(tenantId, ticketEntity.getImageId());
                BeanUtils.copyProperties(imageEntity, copyImageEntity);
                //标记源影像和发票复用
                JSONObject update = new JSONObject();
                // One fresh UUID per ticket; the source's reuse row and the clone's reuse row both
                // carry it, so unHookImageReReuse can find the pair with selectBillTicketReuse.
                String uuId = UUID.randomUUID().toString();
                update.put("is_reuse", YesOrNoEnum.YES.getCode());
                update.put("reuse_tag", uuId);
                // Marks the source base ticket as reused; the returned count decides whether its
                // reuse bookkeeping is rebuilt.
                Integer updateCount = ticketService.updateTicketByParam(ticketEntity.getId(), "ticket", update);
                // Only when the flag update touched a row is the source's reuse row replaced. Any
                // earlier row for the sub id is deleted first, so the source appears once with the
                // new tag and its original bill code.
                if (updateCount > 0) {
                    Long subId = Long.valueOf(entityMap.get("id").toString());
                    billTicketReuseService.deleteBillTicketReuse(subId,ticketEntity.getTicketCode());
                    BillTicketReuseEntity entity = billTicketReuseService.setBillTicketReuseEntity(subId, ticketEntity.getTicketCode(), uuId, tenantId, ticketEntity.getBillCode(), ticketEntity.getCreateUserName());
                    billTicketReuseService.insertBillTicketReuse(entity);
                }
                //赋值
                copyImageEntity.setId(null);
                // The clone gets no id and no file order, takes this bill's code, and is stored as
                // a new image below.
                copyImageEntity.setBillCode(billCode);
                copyImageEntity.setFileOrder(null);
                // The copied sub row id is dropped so the inherited ticket insert receives a row
                // without the source's id.
                copyTicketMap.remove("id");
                copyTicketMap.put("bill_code", billCode);
                copyTicketMap.put("is_hooked", YesOrNoEnum.YES.getCode());
                copyTicketMap.put("is_reuse", YesOrNoEnum.YES.getCode());
                copyTicketMap.put("reuse_tag", uuId);
                copyTicketMap.put("ticket_status", baseBillEntity.getExtStatus());
                // reserved3 YES is the marker unHookImageReReuse uses to delete this clone instead
                // of unhooking it.
                copyTicketMap.put("reserved3", YesOrNoEnum.YES.getCode());
                List<Long> imageIdList = imageService.insertImages(Arrays.asList(copyImageEntity));
                // The ticket clone is inserted only if the image insert returned an id, and it
                // points at the first new image id.
                if (ValidatorUtil.isNotEmpty(imageIdList)) {
                    copyTicketMap.put("image_id",imageIdList.get(0));
                    Long id = ticketService.insertInheritTicketByCode(ticketEntity.getTicketCode(),copyTicketMap);
                    // The clone gets its own reuse row with the same UUID but with this bill's
                    // code, completing a two-member reuse group.
                    if (null != id) {
                        BillTicketReuseEntity entity = billTicketReuseService.setBillTicketReuseEntity(id, ticketEntity.getTicketCode(), uuId, tenantId, billCode, ticketEntity.getCreateUserName());
                        billTicketReuseService.insertBillTicketReuse(entity);
                    }
                }
            } else {
                // An unhooked ticket is updated in place: it takes the bill's ext status and code
                // and is marked hooked, and then its image is auto-hooked using the ticket's
                // isPublic value.
                pushIds.add(ticketEntity.getId());
                JSONObject update = new JSONObject();
                update.put("ticket_status", baseBillEntity.getExtStatus());
                update.put("bill_code", billCode);
                update.put("is_hooked", YesOrNoEnum.YES.getCode());
                ticketService.updateTicketByParam(ticketEntity.getId(), "ticket", update);
                //自动挂接影像
                imageService.autoHookImages(tenantId, billCode, Arrays.asList(ticketEntity.getImageId()), ticketEntity.getIsPublic());
            }
        });
        //发起单据异常的校验
        Map<String, Object> paramMap = Maps.newHashMap();
        // Unlike the unhook path, the exception check is queued whenever the bill exists, even if
        // no ticket was returned.
        paramMap.put("tenantId", tenantId);
        paramMap.put("billCode", billCode);
        paramMap.put("source", "openapi接口影像挂接重算单据");
        rabbitmqUtils.sendByDirectExchange("billTicketExceptionQueue", paramMap);
        //推送状态
        if (ValidatorUtil.isNotEmpty(pushIds)) {
            // pushIds holds every processed ticket from both branches, so cloned sources are
            // synced as well.
            Map<String, Object> pushMap = Maps.newHashMap();
            pushMap.put("tenantId", tenantId);
            pushMap.put("ticketIds", pushIds);
            rabbitmqUtils.sendByDirectExchange("syncTicketStatusQueue", pushMap);
        }
    }

    /**
     * Packs ticket structure for a set of image ids with no bill context: the bill code and
     * creator are empty strings, and the mapping uses the push_image_ticket_field dictionary.
     */
    @Override
    public List<Map<String, Object>> pushImageStructInfo(Long tenantId, List<Long> imageIdList, Integer status, String tenantCode) {
        //查询影像
        List<ImageEntity> imageEntityList = imageService.selectImages(tenantId, imageIdList);
        // The two empty checks are logged separately so a missing image can be told apart from an
        // image that has no ticket.
        if (CollectionUtils.isEmpty(imageEntityList)) {
            logger.info("没有找到影像数据，影像：{}", JSONObject.toJSONString(imageIdList));
            return new ArrayList<>();
        }
        //查询发票
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIdList);
        if (CollectionUtils.isEmpty(ticketEntityList)) {
            logger.info("没有找到影像结构数据，影像：{}", JSONObject.toJSONString(imageIdList));
            return new ArrayList<>();
        }
        return packageDataForSAP(tenantId, imageEntityList, ticketEntityList, status, "", "", tenantCode, "push_image_ticket_field");
    }

    /**
     * Packs every ticket of a bill, splitting them by whether their image is in imageIds. Tickets
     * on listed images are sent as not effective and the others as effective. For example,
     * imageIds [5] with tickets on images 5 and 6 yields the image-6 ticket with YES first, then
     * the image-5 ticket with NO.
     */
    @Override
    public List<Map<String, Object>> pushBillImageStructInfo(Long tenantId, String billCode, List<Long> imageIds,String tenantCode) {
        //查询单据
        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        // Each early return logs which lookup came back empty and returns a new mutable empty
        // list.
        if (null == billEntity) {
            logger.info("没有找到单据数据，业务单号：{}", billCode);
            return new ArrayList<>();
        }
        //查询影像
        List<ImageEntity> imageEntityList = imageService.selectImageByBillCode(tenantId, billCode);
        if (CollectionUtils.isEmpty(imageEntityList)) {
            logger.info("没有找到影像数据，业务单号：{}", billCode);
            return new ArrayList<>();
        }
        //查询发票
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId, billCode);
        if (CollectionUtils.isEmpty(ticketEntityList)) {
            logger.info("没有找到影像结构数据，业务单号：{}", billCode);
            return new ArrayList<>();
        }
        List<Map<String, Object>> resultList = Lists.newArrayList();
        List<TicketEntity> deleList = Lists.newArrayList();
        List<TicketEntity> normList = Lists.newArrayList();
        // A null or empty imageIds list marks every ticket as effective.
        if (!CollectionUtils.isEmpty(imageIds)) {
            ticketEntityList.forEach(r -> {
                if (imageIds.contains(r.getImageId())) {
                    deleList.add(r);
                } else {
                    normList.add(r);
                }
            });
        } else {
            normList.addAll(ticketEntityList);
        }
        if (!CollectionUtils.isEmpty(normList)) {
            // Both calls pass the bill creator's user code; only one tenant branch in the packager
            // reads it.
            resultList.addAll(packageDataForSAP(tenantId, imageEntityList, normList, YesOrNoEnum.YES.getCode(), billCode, billEntity.getCreateUserCode(),tenantCode, "push_image_ticket_field"));
        }
        if (!CollectionUtils.isEmpty(deleList)) {
            resultList.addAll(packageDataForSAP(tenantId, imageEntityList, deleList, YesOrNoEnum.NO.getCode(), billCode, billEntity.getCreateUserCode(),tenantCode, "push_image_ticket_field"));
        }
        return resultList;
    }

    /**
     * Turns tickets into a list of maps, each holding invoiceMain and invoiceDetails. It skips
     * ticketMany tickets and tickets with no sub row, applies tenant-specific filters, and maps
     * fields through the dictionary named by dictCode. It then fills in the image URL, invoice
     * type, effectiveness flag and caller fields.
     */
    @Override
    public List<Map<String, Object>> packageDataForSAP(Long tenantId, List<ImageEntity> imageEntityList, List<TicketEntity> ticketEntityList, Integer status, String billCode, String createUserCode,String tenantCode, String dictCode) {
        List<Map<String, Object>> resultList = Lists.newArrayList();
        // The merge function keeps the first entity on a duplicate id; Collectors.toMap would
        // otherwise throw IllegalStateException.
        Map<Long, ImageEntity> imageMap = imageEntityList.stream().collect(Collectors.toMap(BaseEntity::getId, a -> a, (k1, k2) -> k1));
        //查询数据字典
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, dictCode);
        // Dictionary items are keyed by item code, and duplicates keep the first item in the
        // service's order.
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        ticketEntityList.stream().filter(r -> !"ticketMany".equals(r.getTicketCode())).forEach(r -> {
            Map<String, Object> itemMap = Maps.newHashMap();
            //查询子表
            Map<String, Object> ticketMap = ticketService.selectByParentTicketID("ticket", r.getTicketCode(), r.getId());
            // Tickets without a sub-table row are dropped from the output rather than sent
            // half-filled.
            if (null == ticketMap) {
                return;
            }
            //商业发票且未验真成功的，发票不抛仓控，上单期间过滤发票
            if (TenantCodeEnum.SHIMAO.getCode().equals(tenantCode) && "ticketInvoice".equals(r.getTicketCode())) {
                // For the tenant that gets imageHost URLs, a ticketInvoice is dropped unless its
                // check succeeded or its sub row's is_replace equals the YES code as a string.
                if (!CheckStatusEnum.SUCCESS.getCode().equals(r.getCheckStatus()) && !YesOrNoEnum.YES.getCode().toString().equals(ticketMap.get("is_replace").toString())) {
                    return;
                }
            }

            //WILMAR同步的发票数据，过滤非机打发票
            if (TenantCodeEnum.WILMAR.getCode().equals(tenantCode) && Arrays.asList("ticketInvoice", "ticketVehicle").contains(r.getTicketCode())) {
                // For the tenant that gets local file URLs, invoice and vehicle tickets are
                // dropped unless their check status is SUCCESS.
                if (!CheckStatusEnum.SUCCESS.getCode().equals(r.getCheckStatus())) {
                    return;
                }
                // They are also dropped when invoice_sheet is filled and does not equal the string
                // "1"; an empty invoice_sheet passes.
                if (ValidatorUtil.isNotEmpty(ticketMap.get("invoice_sheet")) && !"1".equals(ticketMap.get("invoice_sheet"))) {
                    return;
                }
            }
            //WILMAR明细表字段抛送--> map
            List<JSONObject> detailList = getDetailList(Long.valueOf(ticketMap.get("id").toString()), r.getTicketCode(), dictionaryMap);
            //根据数据字典作字段转换
            JSONObject invoiceMain = configDictionaryService.getDictionaryJson(dictionaryMap, r.getTicketCode(), ticketMap);
            // After the dictionary mapping, id is overwritten with the base ticket id, whatever
            // the mapping put there.
            invoiceMain.put("id", r.getId());
            // A ticket whose image is not in imageEntityList gets no imageUrl, as happens when
            // callers filter attachment images out beforehand.
            if (null != imageMap && null != imageMap.get(r.getImageId())) {
                ImageEntity imageEntity = imageMap.get(r.getImageId());
                if (TenantCodeEnum.SHIMAO.getCode().equals(tenantCode)) {
                    // For example, image id 12 yields imageHost followed by /api/image/v1/image/12
                    // and then the entity's file type handle.
                    invoiceMain.put("imageUrl", imageHost + "/api/image/v1/image/" + imageEntity.getId() + imageEntity.getFileTypeHandle());
                } else if(TenantCodeEnum.WILMAR.getCode().equals(tenantCode)){
                    invoiceMain.put("imageUrl", imageEntity.getFileUrlLocal());
                }

            }
            //发票类型
            invoiceMain.put("invoiceType", getInvoiceType(r.getTicketCode(), StringHelp.safeToString(ticketMap.get("invoice_type"))));
            //过滤销货清单
            if (TenantCodeEnum.WILMAR.getCode().equals(tenantCode) && "ticketSalesList".equals(r.getTicketCode())) {
                // A sales list is forced to the attachment code so the check right below drops it
                // for this tenant.
                invoiceMain.put("invoiceType", InvoiceTypeEnum.F_ATTACHMENT.getCode());
            }
            //WILMAR过滤附件
            if (TenantCodeEnum.WILMAR.getCode().equals(tenantCode) && InvoiceTypeEnum.F_ATTACHMENT.getCode().equals(invoiceMain.get("invoiceType"))) {
                // Any ticket whose invoice type resolves to F_ATTACHMENT, including unknown ticket
                // codes, ends here for the local-URL tenant.
                logger.debug("示例客户识别发票类型：" + invoiceMain.get("invoiceType").toString());
                return;
            }
            //是否有效
            if (YesOrNoEnum.YES.getCode().equals(status)) {
                // isEffe is set only for the YES and NO codes; a null or other status leaves the
                // key absent.
                invoiceMain.put("isEffe", YesOrNoEnum.YES.getCode());
            } else if (YesOrNoEnum.NO.getCode().equals(status)) {
                invoiceMain.put("isEffe", YesOrNoEnum.NO.getCode());
            }
            //商务接口用到,用户id
            if(TenantCodeEnum.SHIMAO.getCode().equals(tenantCode)) {
                // The imageHost tenant also gets the base ticket id as invoiceId, and gets userId
                // and billCode only when a bill code was passed.
                invoiceMain.put("invoiceId", r.getId());
                if (!StringHelp.safeIsEmpty(billCode)) {
                    invoiceMain.put("userId", createUserCode);
                    invoiceMain.put("billCode", billCode);
                }
            }else if(TenantCodeEnum.WILMAR.getCode().equals(tenantCode)){
                // The local-URL tenant receives isEffe as a string, for example integer 1 becomes
                // "1".
                if(null != invoiceMain.get("isEffe")) {
                    invoiceMain.put("isEffe", invoiceMain.getInteger("isEffe").toString());
                }
            }
            String remark = invoiceMain.getString("remark");
            // Remarks longer than 500 characters are cut to their first 500, for example a
            // 620-character remark keeps characters 0 to 499.
            if(StringUtils.isNotBlank(remark) && remark.length() > 500) {
                invoiceMain.put("remark", remark.substring(0,500));
            }
            itemMap.put("invoiceMain", invoiceMain);
            itemMap.put("invoiceDetails", detailList);
            resultList.add(itemMap);
        });
        logger.debug("推送给EPM的数据：" + resultList.toString());
        return resultList;
    }

    /**
     * W明细数据转JSON list
     *
     * @param ticketId
     * @param ticketCode
     * @param dictionaryMap
     * @return
     */
    private List<JSONObject> getDetailList(Long ticketId, String ticketCode, Map<String, ConfigDictionaryItem> dictionaryMap) {
        // Returns detail rows of the ticket as dictionary-mapped JSON objects, or an empty list
        // when the detail entity is not defined.
        List<JSONObject> detailList = Lists.newArrayList();
        // The detail entity code is the ticket code plus "Detail", for example ticketInvoice
        // becomes ticketInvoiceDetail, and that code is also the dictionary key used for each row.
        String detailCode = ticketCode + "Detail";
        IEntityClass entityClass = ticketDetailService.entityDetailClass(detailCode);
        if (null != entityClass) {
            // ticketId here is the sub-table row id taken from the parent ticket map, not the base
            // ticket id.
            List<Map<String, Object>> detailEntityList = ticketDetailService.selectTicketDetail(entityClass, ticketId);
            detailEntityList.forEach(item -> {
                JSONObject detailJson = configDictionaryService.getDictionaryJson(dictionaryMap, detailCode, item);
                // Rows whose mapping yields nothing (null or no fields) are left out, so a ticket
                // may send an empty details list.
                if (null != detailJson && detailJson.size() > 0) {
                    detailList.add(detailJson);
                }
            });
        }
        return detailList;
    }

    /**
     * 根据发票类型获取字典
     *
     * @param ticketCode
     * @param invoiceType
     * @return
     */
    private String getInvoiceType(String ticketCode, String invoiceType) {
        // Only ticketInvoice is specialised by its invoice_type. For example, ticketInvoice with
        // type X is looked up as ticketInvoice_X, while other codes, such as the ticketTrain_X
        // keys built by the purchaser packager, are looked up unchanged.
        if ("ticketInvoice".equals(ticketCode)) {
            if (ValidatorUtil.isNotEmpty(invoiceType)) {
                ticketCode = ticketCode + "_" + invoiceType;
            }
        }
        // An empty invoice type leaves plain ticketInvoice as the lookup key.
        InvoiceTypeEnum invoiceTypeEnum = InvoiceTypeEnum.fromTicketCode(ticketCode);
        if (null != invoiceTypeEnum) {
            return invoiceTypeEnum.getCode();
        }
        // Any code with no matching enum falls back to the attachment type, which some callers
        // then treat as a reason to drop the ticket.
        return InvoiceTypeEnum.F_ATTACHMENT.getCode();
    }

    /**
     * Packs tickets for the purchaser push without tenant branches. It skips ticketMany, sales
     * lists and attachments. A ticketInvoice passes only if its check succeeded or its isPublic is
     * COOPERATE_ETICKET. Each item also carries the bill serial number when available and the URLs
     * of images linked to the ticket's image.
     */
    public List<Map<String, Object>> packageDataForWilmarPurchaser(Long tenantId, List<ImageEntity> imageEntityList, List<TicketEntity> ticketEntityList, String dictCode) {
        List<Map<String, Object>> resultList = Lists.newArrayList();
        Map<Long, ImageEntity> imageMap = imageEntityList.stream().collect(Collectors.toMap(BaseEntity::getId, a -> a, (k1, k2) -> k1));
        //查询数据字典
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, dictCode);
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        Map<String, BaseBillEntity> billMap = Maps.newHashMap();
        // The three code filters run before any sub-table lookup, so excluded tickets cost no
        // queries.
        ticketEntityList.stream().filter(r -> !"ticketMany".equals(r.getTicketCode()))
                .filter(r -> !"ticketSalesList".equals(r.getTicketCode()))
                .filter(r -> !"ticketAttachment".equals(r.getTicketCode())).forEach(r -> {
            Map<String, Object> itemMap = Maps.newHashMap();
            //查询子表
            Map<String, Object> ticketMap = ticketService.selectByParentTicketID("ticket", r.getTicketCode(), r.getId());
            if (null == ticketMap) {
                return;
            }
            //商业发票且未验真成功的，发票不抛仓控，上单期间过滤发票
            if ("ticketInvoice".equals(r.getTicketCode())) {
                // A commercial invoice that failed or has not finished checking is still sent when
                // it came in as COOPERATE_ETICKET.
                if (!CheckStatusEnum.SUCCESS.getCode().equals(r.getCheckStatus()) && !IsPublicEnum.COOPERATE_ETICKET.getCode().equals(r.getIsPublic())) {
                    return;
                }
            }
            BaseBillEntity billEntity=null;
            // The bill is looked up from the sub row's bill_code; tickets with no bill code get no
            // serialNumber.
            if(ValidatorUtil.isNotEmpty(ticketMap.get("bill_code"))){
                String billCode= ticketMap.get("bill_code").toString();
                if(billMap.get(billCode)!=null){
                    billEntity=billMap.get(billCode);
                }else {
                    billEntity= baseBillService.selectBaseBillByCode(tenantId,billCode);
                }
            }
            //明细表字段抛送--> map
            List<JSONObject> detailList = getDetailList(Long.valueOf(ticketMap.get("id").toString()), r.getTicketCode(), dictionaryMap);
            //根据数据字典作字段转换
            String getDictionaryTicketCode=r.getTicketCode();
            // By default the dictionary key is the ticket code and the invoice type comes from the
            // sub row's invoice_type.
            String getDictionaryInvoiceType=StringHelp.safeToString(ticketMap.get("invoice_type"));
            // Train and plane tickets use their ticket_type for both values. For example,
            // ticketTrain with ticket_type X uses dictionary key ticketTrain_X and invoice type
            // input X.
            if(Arrays.asList("ticketTrain", "ticketPlane").contains(r.getTicketCode())){
                getDictionaryTicketCode=r.getTicketCode()+"_"+StringHelp.safeToString(ticketMap.get("ticket_type"));
                getDictionaryInvoiceType=StringHelp.safeToString(ticketMap.get("ticket_type"));
            }
            // The dictionary key chosen above decides which field mapping applies, so train and
            // plane subtypes can map fields differently.
            JSONObject invoiceMain = configDictionaryService.getDictionaryJson(dictionaryMap, getDictionaryTicketCode, ticketMap);
            if (null != imageMap && null != imageMap.get(r.getImageId())) {
                ImageEntity imageEntity = imageMap.get(r.getImageId());
                // Callers have already stripped the configured URL prefix from file URLs, so this
                // is the shortened path.
                invoiceMain.put("imageUrl", imageEntity.getFileUrlLocal());
            }
            //发票类型
            invoiceMain.put("invoiceType", getInvoiceType(getDictionaryTicketCode, getDictionaryInvoiceType));
            // serialNumber is added only when the bill was found and its serial number is
            // non-empty.
            if(null!=billEntity&& ValidatorUtil.isNotEmpty(billEntity.getSerialNumber())) {
                invoiceMain.put("serialNumber", billEntity.getSerialNumber());
            }
            //获取销货清单映射的影像
            List<String> salesListUrl=imageEntityList.stream().filter(l-> ValidatorUtil.isNotEmpty(l.getTicketImageId())&&r.getImageId().equals(l.getTicketImageId())).map(l->l.getFileUrlLocal()).collect(Collectors.toList());
            // salesList holds the local URLs of every image in the list whose ticketImageId equals
            // this ticket's image id, and it may be empty.
            itemMap.put("invoiceMain", invoiceMain);
            itemMap.put("invoiceDetails", detailList);
            itemMap.put("salesList", salesListUrl);
            resultList.add(itemMap);
        });
        return resultList;
    }

    /**
     * Splits a bill's images into batches and returns the batches together with the number of
     * images whose file could not be read. Each batch map carries the bill code, scan time, bill
     * image type, its image list and an isFinish flag, and only the last batch has isFinish true.
     */
    @Override
    public Tuple2<List<Map<String, Object>>, Integer> pushBillImageInfoSharePoint(Long tenantId, String billCode) {
        // The tuple below wraps this same list, so batches added later appear in the returned
        // tuple.
        LinkedList<Map<String, Object>> resultList = Lists.newLinkedList();
        //返回值
        Tuple2<List<Map<String, Object>>, Integer> result = new Tuple2<>(resultList, 0);
        // An AtomicInteger is used because the counter is incremented inside lambdas, where a
        // plain local int cannot be changed.
        AtomicInteger count = new AtomicInteger();
        // Every early return gives an empty list and a failure count of 0.
        if (ValidatorUtil.isEmpty(billCode)) {
            return result;
        }
        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (null == billEntity) {
            return result;
        }
        //查询单据下影像
        List<ImageEntity> imageEntityList = imageService.selectImageByBillCode(tenantId, billCode);
        if (CollectionUtils.isEmpty(imageEntityList)) {
            return result;
        }
        //过滤掉EPM、MK来源的影像
        imageEntityList.removeIf(entity -> IsPublicEnum.EPM.getCode().equals(entity.getIsPublic()) || IsPublicEnum.MK.getCode().equals(entity.getIsPublic()));
        //过滤后没有影像则不推送
        if (CollectionUtils.isEmpty(imageEntityList)) {
            // The EPM and MK isPublic images are removed first; if nothing remains, nothing is
            // pushed.
            return result;
        }
        //每次发送的限制量
        Map<Integer, List<ImageEntity>> batchMap = Maps.newHashMap();
        int totalNum = imageEntityList.size();
        // The batch size comes from the sharepoint_send_image_num setting with a default of 50.
        Integer initNum = configSettingsService.select(tenantId, "sharepoint_send_image_num", Integer.class, 50);
        int lastNum = 0;
        //不超过限制量只保存一条数据
        if (totalNum <= initNum) {
            // For example, 30 images with size 50 fit in a single batch under key 0.
            batchMap.put(0, imageEntityList);
        } else {
            // For example, 120 images with size 50 give two full batches, keys 0 and 1 covering
            // indexes 0 to 99. The remainder of 20 becomes key 2 covering indexes 100 to 119,
            // while exactly 100 images would yield keys 0 and 1 only.
            int cycelTotal = totalNum / initNum;
            for (int i = 0; i < cycelTotal; i++) {
                // subList returns views over imageEntityList, so the list must not change
                // structurally while the batches are used.
                batchMap.put(i, imageEntityList.subList(i * initNum, (i + 1) * initNum));
                // lastNum records where the full batches end so the remainder batch starts right
                // after them.
                lastNum = (i + 1) * initNum;
            }
            if (totalNum % initNum != 0) {
                batchMap.put(cycelTotal, imageEntityList.subList(lastNum, totalNum));
            }
        }
        //循环赋值
        batchMap.entrySet().forEach(item -> {
            Map<String, Object> billMap = Maps.newHashMap();
            billMap.put("barCode", billCode);
            billMap.put("scanTime", DateHelp.getTimeNormalStr(billEntity.getScanCreateTime()));
            billMap.put("imageType", ImageTypeEnum.BILL.getCode());
            billMap.put("isFinish", false);
            List<ImageEntity> itemList = batchMap.get(item.getKey());
            List<Map<String, Object>> billList = Lists.newArrayList();
            itemList.forEach(r -> {
                Map<String, Object> map = Maps.newHashMap();
                // imgNo is the image id followed by its file type handle.
                map.put("imgNo", r.getId() + r.getFileTypeHandle());
                // An image whose bytes cannot be read, or are empty, is counted as a failure and
                // left out of its batch.
                boolean flag = setFileStream(map, tenantId, r.getId(), true);
                if (!flag) {
                    count.incrementAndGet();
                    return;
                }
                // Bill-type images are inserted at the front. For example, ticket A, bill B and
                // ticket C become B, A, C, so bill images lead the batch.
                if (ImageTypeEnum.BILL.getCode().equals(r.getImageType())) {
                    //单据影像排在最前
                    billList.add(0, map);
                } else {
                    billList.add(map);
                }
            });
            billMap.put("list", billList);
            //最后一条数据标志推送结束
            if (item.getKey() == (batchMap.entrySet().size() - 1)) {
                // The batch with key equal to the batch count minus one is the last one, for
                // example key 2 of three batches.
                billMap.put("isFinish", true);
            }
            resultList.add(billMap);
        });
        // update2 gives a tuple holding the same list and the final failure count.
        return result.update2(count.get());
    }

    /**
     * Builds one map per image whose reserved1 is empty. Bill images are handled as attachments.
     * An attachment gets its linked ticket's identifiers through prepareAttachmentTicketData, and
     * any other image uses the first ticket found on it. Unless the ticket was edited, each map
     * also gets imageType and the file bytes.
     */
    @Override
    public List<Map<String, Object>> pushTicketImageInfoSharePoint(Long tenantId, List<Long> imageIds) {
        List<Map<String, Object>> ticketList = Lists.newArrayList();
        if (CollectionUtils.isEmpty(imageIds)) {
            return ticketList;
        }
        // Returns an empty list when imageIds is empty or no image records come back.
        List<ImageEntity> imageEntityList = imageService.selectImages(tenantId, imageIds);
        if (CollectionUtils.isEmpty(imageEntityList)) {
            return new ArrayList<>();
        }
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        // Tickets are grouped by image id so each image can find its tickets without another
        // query.
        Map<Long, List<TicketEntity>> ticketEntityMap = ticketEntityList.stream().collect(Collectors.groupingBy(r -> r.getImageId()));
        //获取附件和销货清单影响对应的发票id
        List<ImageEntity> attachmentAndSalesList = imageService.selectTicketAttachmentAndSalesList(tenantId, imageIds);
        // This map holds the attachment and sales-list images grouped by their own id; each
        // entry's ticketImageId points at the recognised ticket image.
        Map<Long, List<ImageEntity>> attachmentMap = attachmentAndSalesList.stream().collect(Collectors.groupingBy(r -> r.getId()));
        // Images with a non-empty reserved1 produce no entry at all.
        imageEntityList.stream().filter(r -> StringHelp.safeIsEmpty(r.getReserved1())).forEach(r -> {
            Map<String, Object> ticketMap = Maps.newHashMap();
            Integer imageType = r.getImageType();
            //附件影像的处理
            if (ImageTypeEnum.BILL.getCode().equals(imageType)) {
                // Bill images are reported with the attachment image type.
                imageType = ImageTypeEnum.ATTACHMENT.getCode();
            }
            if (ImageTypeEnum.ATTACHMENT.getCode().equals(imageType)) {
                prepareAttachmentTicketData(ticketEntityMap, ticketList, r, ticketMap, attachmentMap);
                // The identity check tells whether the helper already appended this very map for
                // an edited ticket. If so, that map keeps only old and new identifiers, with no
                // imageType or file bytes.
                if (!ticketList.isEmpty() && ticketList.get(ticketList.size() - 1) == ticketMap) {
                    return;
                }
                //如果存在识别影像，影像类型改变
                if (attachmentMap.get(r.getId()) != null) {
                    // An attachment linked to a recognised ticket image is reported with the
                    // ticket image type instead.
                    imageType = ImageTypeEnum.TICKET.getCode();
                }
            } else {
                // Only the first ticket of the image is used; an image with no ticket still gets
                // imageType and file bytes but no ticket fields.
                if (ticketEntityMap.get(r.getId()) != null) {
                    TicketEntity ticketEntity = ticketEntityMap.get(r.getId()).get(0);
                    if (ticketEntity != null) {
                        ticketMap.put("id", ticketEntity.getId());
                    }
                    Map<String, Object> subMap = ticketService.selectByParentTicketID("ticket",ticketEntity.getTicketCode(), ticketEntity.getId());
                    //SAP、HUB、WGO来源过滤修改的发票
                    if (null != subMap && ValidatorUtil.isNotEmpty(subMap.get("origin_invoice_no"))) {
                        // A filled origin_invoice_no marks an edited ticket, which is sent in the
                        // old/new form without imgNo, imageType or file bytes.
                        setSharepointInfo(ticketMap, subMap, ticketEntity, true);
                        ticketList.add(ticketMap);
                        return;
                    }
                    ticketMap.put("imgNo", r.getId() + r.getFileTypeHandle());
                    // An unedited ticket gets the current invoice number, batch id, type and, for
                    // form or other tickets, the supplier.
                    setSharepointInfo(ticketMap, subMap, ticketEntity, false);
                }
            }
            ticketMap.put("imageType", imageType);
            // The read result is ignored here. A failed read leaves imageBase64 as "", and an
            // empty file leaves the key absent, but the map is still added.
            setFileStream(ticketMap, tenantId, r.getId(), true);
            ticketList.add(ticketMap);
        });
        return ticketList;
    }

    /**
     * Fills ticketMap for an attachment image; for an edited ticket it adds the map to ticketList
     * itself, and the caller then does not add it again.
     */
    private void prepareAttachmentTicketData(Map<Long, List<TicketEntity>> ticketEntityMap, List<Map<String, Object>> ticketList, ImageEntity r, Map<String, Object> ticketMap, Map<Long, List<ImageEntity>> attachmentMap) {
        // An attachment not linked to any ticket image only gets fileName, built from the image id
        // and file type handle.
        if (attachmentMap.get(r.getId()) == null) {
            ticketMap.put("fileName", r.getId() + r.getFileTypeHandle());
        } else {
            // Only the first linked entry is used, and its ticketImageId finds the tickets on the
            // recognised image.
            ImageEntity imageEntity = attachmentMap.get(r.getId()).get(0);
            // When no ticket sits on that image, ticketMap stays empty here and the caller adds
            // only imageType and file bytes.
            if (ticketEntityMap.get(imageEntity.getTicketImageId()) != null) {
                TicketEntity ticketEntity = ticketEntityMap.get(imageEntity.getTicketImageId()).get(0);
                if (ticketEntity != null) {
                    ticketMap.put("id", ticketEntity.getId());
                }
                Map<String, Object> subMap = ticketService.selectByParentTicketID("ticket",ticketEntity.getTicketCode(), ticketEntity.getId());
                //SAP、HUB、WGO来源过滤修改的发票
                if (null != subMap && ValidatorUtil.isNotEmpty(subMap.get("origin_invoice_no"))) {
                    // Edited tickets are sent in the old/new form and appended here, which the
                    // caller detects by identity.
                    setSharepointInfo(ticketMap, subMap, ticketEntity, true);
                    ticketList.add(ticketMap);
                    return;
                }
                // imgNo uses the attachment image's own id, not the recognised ticket image's id.
                ticketMap.put("imgNo", r.getId() + r.getFileTypeHandle());
                setSharepointInfo(ticketMap, subMap, ticketEntity, false);
            }
        }
    }

    /**
     * 影像发布到sharepoint设置发票属性
     *
     * @param ticketMap
     * @param subMap
     * @param ticketEntity
     */
    private void setSharepointInfo(Map<String, Object> ticketMap, Map<String, Object> subMap, TicketEntity ticketEntity, boolean isEdit) {
        // The current invoice number and code come from the base ticket, while the supplier comes
        // from the sub row's seller_no0.
        String invoiceNo = ticketEntity.getInvoiceNo0();
        // Every field starts as an empty string, so missing sub-row values are sent as "" rather
        // than left out.
        String originInvoiceNo = "";
        String invoiceCode = ticketEntity.getInvoiceCode0();
        String originInvoiceCode = "";
        String supplier = "";
        String originSupplier = "";
        //供应商赋码
        if (null != subMap && null != subMap.get("seller_no0")) {
            supplier = subMap.get("seller_no0").toString();
        }
        // The edit form always sends all six old/new keys; the origin values come from the sub
        // row's origin_* columns.
        if (isEdit) {
            //原发票号
            if (null != subMap && null != subMap.get("origin_invoice_no")) {
                originInvoiceNo = subMap.get("origin_invoice_no").toString();
            }
            //原发票代码
            if (null != subMap && null != subMap.get("origin_invoice_code")) {
                originInvoiceCode = subMap.get("origin_invoice_code").toString();
            }
            //原供应商编号
            if (null != subMap && null != subMap.get("origin_seller_no")) {
                originSupplier = subMap.get("origin_seller_no").toString();
            }
            ticketMap.put("oldInvoiceNumber", originInvoiceNo);
            ticketMap.put("oldInvoiceBatchID", originInvoiceCode);
            ticketMap.put("oldSupplier", originSupplier);
            ticketMap.put("newInvoiceNumber", invoiceNo);
            ticketMap.put("newInvoiceBatchID", invoiceCode);
            ticketMap.put("newSupplier", supplier);
        } else {
            // The plain form sends invoiceNumber and invoiceBatchID, and adds supplier only for
            // ticketForm and ticketOther.
            ticketMap.put("invoiceNumber", invoiceNo);
            ticketMap.put("invoiceBatchID", invoiceCode);
            if ("ticketForm".equals(ticketEntity.getTicketCode()) || "ticketOther".equals(ticketEntity.getTicketCode())) {
                ticketMap.put("supplier", supplier);
            }
        }
        //invoice表单
        if ("ticketForm".equals(ticketEntity.getTicketCode())) {
            // ticketForm tickets are typed P and every other ticket code C, in both forms.
            ticketMap.put("type", "P");
        } else {
            ticketMap.put("type", "C");
        }
    }

    /**
     * 赋值文件流
     *
     * @param map
     * @param tenantId
     * @param imageId
     * @param imageFlag
     */
    private boolean setFileStream(Map<String, Object> map, Long tenantId, Long imageId, Boolean imageFlag) {
        // The stream is closed by try-with-resources whether the read succeeds or not.
        try (InputStream is = imageService.getRealImageStream(tenantId, imageId, imageFlag)) {
            // The whole file is read into memory, so memory use grows with the file size.
            byte[] bytes = StreamUtils.copyToByteArray(is);
            // An empty file returns false without adding imageBase64.
            if (bytes == null || bytes.length == 0) {
                return false;
            }
            // The raw byte array is stored under imageBase64; no Base64 encoding happens in this
            // method.
            map.put("imageBase64", bytes);
            return true;
        } catch (Exception e) {
            logger.error("获取文件流异常：" + e.getMessage());
            // On any failure the key is set to "" and false is returned, so callers that ignore
            // the result still get a key.
            map.put("imageBase64", "");
            return false;
        }
    }

    /**
     * Returns the local file URLs of the given images with the configured image URL prefix
     * removed, for example prefix P followed by a/b/1.jpg gives a/b/1.jpg.
     */
    @Override
    public List<String> packageSharePointDeleteInfo(Long tenantId, List<Long> imageIds) {
        if (CollectionUtils.isEmpty(imageIds)) {
            return new ArrayList<>();
        }
        List<ImageEntity> imageEntityList = imageService.selectImages(tenantId, imageIds);
        if (CollectionUtils.isEmpty(imageEntityList)) {
            return new ArrayList<>();
        }
        // String.replace removes every occurrence of the prefix, not only a leading one.
        return imageEntityList.stream().map(r -> r.getFileUrlLocal().replace(openapiWilmarSettings.getImageUrlPrefix(), "")).collect(Collectors.toList());
    }

    /**
     * Builds old/new identifier maps for tickets on the given images whose reserved1 equals the
     * YES code as a string; other tickets are ignored.
     */
    @Override
    public List<Map<String, Object>> packageSharePonitModifyInfo(Long tenantId, List<Long> imageIds) {
        List<Map<String, Object>> resultList = Lists.newArrayList();
        // No empty-list guard on imageIds here, so its handling depends on
        // selectBaseTicketByImageIds.
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        if (CollectionUtils.isEmpty(ticketEntityList)) {
            return new ArrayList<>();
        }
        ticketEntityList.stream().filter(r -> !StringHelp.safeIsEmpty(r.getReserved1()) && YesOrNoEnum.YES.getCode().toString().equals(r.getReserved1())).forEach(r -> {
            Map<String, Object> ticketMap = Maps.newHashMap();
            Map<String, Object> subMap = ticketService.selectByParentTicketID("ticket",r.getTicketCode(), r.getId());
            // subMap may be null, in which case the origin and supplier values are sent as empty
            // strings.
            setSharepointInfo(ticketMap, subMap, r, true);
            resultList.add(ticketMap);
        });
        return resultList;
    }

    /**
     * Returns a map with one IT_IMPORT list: a bill header row first, then one row per ticket,
     * excluding ticketMany, attachments and sales lists. Type "01" loads every ticket of the bill;
     * any other type loads the tickets of the given images and counts the bill's tickets
     * separately.
     */
    @Override
    public Map<String, Object> pushBillTicketInfoSAP(Long tenantId, String billCode, List<Long> imageIds, String type) {
        Map<String, Object> resultMap = Maps.newHashMap();
        List<Map<String, Object>> resultList = Lists.newArrayList();
        List<TicketEntity> ticketEntityList = Lists.newArrayList();
        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        // A one-element array lets the lambda below read a count that is assigned after
        // declaration, which a plain local could not be.
        Integer[] invoiceNum = {0};
        // An unknown bill returns an empty map with no IT_IMPORT key.
        if (null == billEntity) {
            logger.info("没有找到单据数据，业务单号：{}", billCode);
            return new HashMap<>();
        }
        Integer total = 0;
        // Both counts include attachment and sales-list tickets, since they are taken before the
        // row filter.
        if ("01".equals(type)) {
            //SAP过滤场景(单据下查询)
            ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId, billCode);
            if (CollectionUtils.isEmpty(ticketEntityList)) {
                logger.info("没有找到影像结构数据，业务单号：{}", billCode);
                // With no tickets the call stops, except for otherBill bills and bill codes
                // starting with F01, which still send a header row.
                if (!"otherBill".equals(billEntity.getBillTypeCode()) && !billEntity.getBillCode().startsWith("F01")) {
                    return new HashMap<>();
                }
            }
            invoiceNum[0] = ticketEntityList.size();
            // In the "01" case each row's INVAT equals the header's INVAT.
            total = ticketEntityList.size();
        } else {
            //拍照过滤场景(影像下查询)
            total = ticketService.countTicketByBillCode(tenantId, "ticket", billCode);
            // In the image case, INVAT on each row is the bill total minus the tickets on these
            // images. For example, 10 tickets on the bill with 3 on the images gives rows "7" and
            // header "10".
            ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
            if (CollectionUtils.isEmpty(ticketEntityList)) {
                logger.info("没有找到影像结构数据，影像Id集合：{}", JSONObject.toJSONString(imageIds));
                if (!"otherBill".equals(billEntity.getBillTypeCode()) && !billEntity.getBillCode().startsWith("F01")) {
                    return new HashMap<>();
                }
            }
            invoiceNum[0] = total - ticketEntityList.size();
        }
        //查询数据字典
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "push_bill_ticket_field");
        // Fields are renamed through the push_bill_ticket_field dictionary; the bill header uses
        // the item key "bill".
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        //单据字段
        JSONObject billMain = configDictionaryService.getDictionaryJson(dictionaryMap, "bill", BeanUtils.convertJSON(billEntity));
        // The header's INVAT is the bill total as a string, and SCSTS below echoes the scan type
        // passed in.
        billMain.put("INVAT", total + "");
        //增加扫描状态
        billMain.put("SCSTS", type);
        //附件数
        billMain.put("ATCAT", ticketEntityList.stream().filter(r -> "ticketAttachment".equals(r.getTicketCode()) || "ticketSalesList".equals(r.getTicketCode())).count() + "");
        //判断是否个人手机扫描产生的影像,是 创建人，否 审核人为手机扫描账号
        billMain.put("ZSCR", "");
        billMain.put("ZSCRQ", "");
        // A bill with no scan user id, or id 0, is treated as electronic. The creator code and
        // scan date fill ZSCR and ZSCRQ, and ZSMR and ZSMRQ are blanked. Otherwise ZSCR and ZSCRQ
        // stay blank.
        boolean isElectricBill = (billEntity.getScanUserId() == null || billEntity.getScanUserId() == 0);
        if (isElectricBill) {
            billMain.put("ZSCR", billEntity.getCreateUserCode());
            String scanCreateTime = DateHelp.getTimeStrYMD(billEntity.getScanCreateTime());
            billMain.put("ZSCRQ", scanCreateTime);
            billMain.put("ZSMR", "");
            billMain.put("ZSMRQ", "");
        }
        resultList.add(billMain);
        //tips:增加批次号取值,仅针对报销单添加
        String[] batchNo = {""};
        // Only expenses bills get a batch number: the date string plus six random characters,
        // built once so every row of this call shares it.
        if ("expensesBill".equals(billEntity.getBillTypeCode())) {
            batchNo[0] = DateHelp.getYMD(new Date()) + StringHelp.getRandomCode(6);
        }
        //所有发票
        ticketEntityList.stream().filter(r -> !"ticketMany".equals(r.getTicketCode())).filter(r -> !"ticketAttachment".equals(r.getTicketCode())).filter(r -> !"ticketSalesList".equals(r.getTicketCode())).forEach(r -> {
            Map<String, Object> ticketMap = ticketService.selectByParentTicketID("ticket",r.getTicketCode(), r.getId());
            if (null == ticketMap) {
                return;
            }
            JSONObject invoiceMain = configDictionaryService.getDictionaryJson(dictionaryMap, r.getTicketCode(), ticketMap);
            // Invoice and vehicle tickets send their invoice_type upper-cased as ZFPLX.
            if (Arrays.asList("ticketInvoice", "ticketVehicle").contains(r.getTicketCode()) && ticketMap.get("invoice_type") != null) {
                invoiceMain.put("ZFPLX", ticketMap.get("invoice_type").toString().toUpperCase());
            }
            String detailCode = r.getTicketCode() + "Detail";
            IEntityClass entityClass = ticketDetailService.entityDetailClass(detailCode);
            // ZHTAX is the tax_rate of the first detail row. It is blank when no detail entity
            // exists, and it is left unset when the entity exists but has no rows or no rate.
            if (null != entityClass) {
                //明细表字段抛送
                List<Map<String, Object>> detailEntityList = ticketDetailService.selectTicketDetail(entityClass, Long.valueOf(ticketMap.get("id").toString()));
                if (!CollectionUtils.isEmpty(detailEntityList)) {
                    if (null != detailEntityList.get(0).get("tax_rate")) {
                        invoiceMain.put("ZHTAX", detailEntityList.get(0).get("tax_rate").toString());
                    }
                }
            } else {
                invoiceMain.put("ZHTAX", "");
            }
            //增加凭证数
            invoiceMain.put("INVAT", invoiceNum[0].toString());
            //增加扫描状态
            invoiceMain.put("SCSTS", type);
            //增加批次号字段赋值
            if (!ValidatorUtil.isEmpty(billEntity.getSerialNumber())) {
                //切换批次号(使用查询的单据的流水号)
                invoiceMain.put("BCHNR", billEntity.getSerialNumber());
            } else {
                //报销单流水号特殊处理
                if ("expensesBill".equals(billEntity.getBillTypeCode())) {
                    //增值税发票，专用发票，必须按照格式传递批次号
                    if ("ticketInvoice".equals(r.getTicketCode()) && ValidatorUtil.isNotEmpty(ticketMap.get("invoice_type"))) {
                        // Without a bill serial number, an expenses bill gives these two invoice
                        // types a BCHNR of "INE", the batch number and purchaser_no0. For example,
                        // batch B and purchaser P give INEBP.
                        if (InvoiceTypeEnum.S_INVOICE.getCode().equals(ticketMap.get("invoice_type")) || InvoiceTypeEnum.SE_INVOICE.getCode().equals(ticketMap.get("invoice_type"))) {
                            invoiceMain.put("BCHNR", String.format("INE%s%s", batchNo[0], StringHelp.safeToString(ticketMap.get("purchaser_no0"))));
                        }
                    }
                    // Vehicle tickets get the same BCHNR whatever their invoice type; other
                    // tickets on expenses bills get none.
                    if ("ticketVehicle".equals(r.getTicketCode())) {
                        invoiceMain.put("BCHNR", String.format("INE%s%s", batchNo[0], StringHelp.safeToString(ticketMap.get("purchaser_no0"))));
                    }
                }
            }
            // Each amount is normalised with a scale argument of 2 before it is sent as a string;
            // absent amounts leave their key unset.
            if (ticketMap.get("amount_with_tax") != null) {
                invoiceMain.put("ZJSHJ", StringHelp.safeStringToBigDecimal(ticketMap.get("amount_with_tax").toString(), 2).toString());
            }
            if (ticketMap.get("amount_without_tax") != null) {
                invoiceMain.put("ZHJE", StringHelp.safeStringToBigDecimal(ticketMap.get("amount_without_tax").toString(), 2).toString());
            }
            if (ticketMap.get("tax_amount") != null) {
                invoiceMain.put("ZHSE", StringHelp.safeStringToBigDecimal(ticketMap.get("tax_amount").toString(), 2).toString());
            }
            //判断是否个人手机扫描产生的影像 否 审核人为手机扫描账号 是 则为创建人
            processSAPElectricTicketData(invoiceMain, r);
            // ZSCR, ZSCRQ, ZSMR and ZSMRQ were just set per ticket by
            // processSAPElectricTicketData, replacing any dictionary values.
            resultList.add(invoiceMain);
        });
        resultMap.put("IT_IMPORT", resultList);
        return resultMap;
    }

    /**
     * Packs tickets on the given images for the local-URL tenant with the
     * push_epm_image_ticket_field dictionary. Attachments and sales lists are removed first, and
     * only non-attachment images with a local URL are passed on, with the configured prefix
     * stripped.
     */
    @Override
    public List<Map<String, Object>> pushBillImageStructInfoEMP(Long tenantId, List<Long> imageIds, Integer status) {
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        // Sales lists are removed here, before the packager's own sales-list handling is reached.
        ticketEntityList = ticketEntityList.stream()
                .filter(r -> !EntityEnum.TICKET_ATTACHMENT.getCode().equals(r.getTicketCode()) &&
                        !EntityEnum.TICKET_SALES_LIST.getCode().equals(r.getTicketCode()))
                .collect(Collectors.toList());
        logger.debug("过滤单证类型：" + ticketEntityList.toString());
        // The empty check runs after the filter, so images holding only attachments or sales lists
        // also return an empty list.
        if (CollectionUtils.isEmpty(ticketEntityList)) {
            logger.info("没有找到影像结构数据，影像Id集合：{}", JSONObject.toJSONString(imageIds));
            return new ArrayList<>();
        }
        List<ImageEntity> imageEntityList = imageService.selectImages(tenantId, imageIds);
        //获取文件四级路径
        imageEntityList = imageEntityList.stream().filter(r -> ValidatorUtil.isNotEmpty(r.getFileUrlLocal()) && !ImageTypeEnum.ATTACHMENT.getCode().equals(r.getImageType())).map(r -> {
            // The entities themselves are changed, so the returned image objects now hold the
            // shortened path.
            r.setFileUrlLocal(r.getFileUrlLocal().replace(openapiWilmarSettings.getImageUrlPrefix(), ""));
            return r;
        }).collect(Collectors.toList());
        // Because attachment images were filtered out, tickets on them get no imageUrl.
        return packageDataForSAP(tenantId, imageEntityList, ticketEntityList, status, "", "", TenantCodeEnum.WILMAR.getCode(), "push_epm_image_ticket_field");
    }

    /**
     * Packs tickets on the given images for purchasers, keeping every image that has a local URL,
     * attachments included, so linked sales-list images can be reported.
     */
    @Override
    public List<Map<String, Object>> pushImageTicketInfoPurchaser(Long tenantId, List<Long> imageIds) {
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        if (CollectionUtils.isEmpty(ticketEntityList)) {
            logger.info("没有找到影像结构数据，影像Id集合：{}", JSONObject.toJSONString(imageIds));
            return new ArrayList<>();
        }
        List<ImageEntity> imageEntityList = imageService.selectImages(tenantId, imageIds);
        //获取文件四级路径
        imageEntityList = imageEntityList.stream().filter(r -> ValidatorUtil.isNotEmpty(r.getFileUrlLocal())).map(r -> {
            // URLs are shortened in place by removing the configured prefix before the purchaser
            // packager reads them.
            r.setFileUrlLocal(r.getFileUrlLocal().replace(openapiWilmarSettings.getImageUrlPrefix(), ""));
            return r;
        }).collect(Collectors.toList());
        return packageDataForWilmarPurchaser(tenantId, imageEntityList, ticketEntityList, "push_purchaser_image_ticket_field");
    }

    /**
     * Builds one result entity per ticket on the given images, excluding ticketMany, sales lists
     * and attachments. Each carries the passed status as its type, the image id, the tenant and,
     * when the sub row has them, the invoice number and code.
     */
    @Override
    public List<TicketBackResultEntity> setTicketBackResultEntity(Long tenantId, List<Long> imageIds, String status) {
        List<TicketBackResultEntity> resultList = new ArrayList<>();
        //报文返回结果
        if (CollectionUtils.isEmpty(imageIds)) {
            // Returns an empty list for empty imageIds or when no ticket matches.
            return resultList;
        }
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        if (CollectionUtils.isEmpty(ticketEntityList)) {
            return resultList;
        }
        //所有发票
        ticketEntityList.stream().filter(r -> !"ticketMany".equals(r.getTicketCode())).filter(r -> !"ticketSalesList".equals(r.getTicketCode())).filter(r -> !"ticketAttachment".equals(r.getTicketCode())).forEach(r -> {
            TicketBackResultEntity entity = new TicketBackResultEntity();
            Map<String, Object> subMap = ticketService.selectByParentTicketID("ticket",r.getTicketCode(), r.getId());
            entity.setType(status);
            entity.setImageId(r.getImageId());
            entity.setTenantId(tenantId);
            // A missing sub row or a missing value simply leaves invoice number or code unset.
            if (null != subMap && null != subMap.get("invoice_no0")) {
                entity.setInvoiceNo(subMap.get("invoice_no0").toString());
            }
            if (null != subMap && null != subMap.get("invoice_code0")) {
                entity.setInvoiceCode(subMap.get("invoice_code0").toString());
            }
            resultList.add(entity);
        });
        return resultList;
    }

    /**
     * Enriches invoice and vehicle ticket JSON in place; any other ticket code is left unchanged.
     */
    @Override
    public void getCompanyNo(Long tenantId, String ticketCode, JSONObject jsonObject) {
        if(!Arrays.asList("ticketInvoice", "ticketVehicle").contains(ticketCode)){
            return;
        }
        //查询公司号
        if (ValidatorUtil.isNotEmpty(jsonObject.getString("purchaser_tax_no0"))) {
            // The purchaser tax number is resolved to a company, which fills purchaser_no0 ("" if
            // absent) and org_id (0 if absent); a lookup that returns nothing changes neither
            // field.
            JSONObject companyInfo = companyUtils.getCompanyNo(tenantId, jsonObject.getString("purchaser_tax_no0"));
            if (ValidatorUtil.isNotEmpty(companyInfo)) {
                jsonObject.put("purchaser_no0", ValidatorUtil.isEmpty(companyInfo.getString("companyNo")) ? "" : companyInfo.getString("companyNo"));
                jsonObject.put("org_id",ValidatorUtil.isEmpty(companyInfo.getLong("orgId"))?0L:companyInfo.getLong("orgId"));
            }
        }
        //查询供应商号
        if (ValidatorUtil.isNotEmpty(jsonObject.getString("seller_tax_no0"))) {
            // The seller tax number is resolved separately to seller_no0, using its own lookup.
            jsonObject.put("seller_no0", openapiWilmarUtils.getSellerCompanyNo(jsonObject.getString("seller_tax_no0")));
        }
    }

    /**
     * Returns whether the user is bound to every org returned, together with the ids of the orgs
     * the user is bound to. Model "1" uses the older lookup and always reports false for the flag.
     */
    @Override
    public Tuple2<Boolean,List<Long>> getCurrentUserOrgIds(Long tenantId,Long userId) {
        //"1"使用旧机构接口  其他 使用新机构接口
        if ("1".equals(userOrgModel)) {
            return new Tuple2(false,orgUtils.getCurrentUserOrgIds(tenantId,userId));

        }
        // Query parameters: active orgs only (status "1"), with the user-bound flag, in a single
        // page of up to 1000 rows.
        Map<String,String> params= new HashMap<>();
        params.put("tenantId",String.valueOf(tenantId));
        params.put("userId",String.valueOf(userId));
        params.put("withUserBoundFlag","true");
        params.put("row","1000");
        params.put("status","1");
        JSONArray orgs =orgUtils.getOrgs(tenantId,params);
        logger.info("--------++++orgs:{}",JSON.toJSONString(orgs));
        List<Long> orgIds=new ArrayList<>();
        // No orgs returns false with an empty id list.
        if(ValidatorUtil.isEmpty(orgs)){
            return new Tuple2(false,orgIds);
        }
        // isAll starts true and turns false at the first unbound org. For example, three orgs with
        // two bound give false and those two ids.
        boolean isAll = true;
        for (int i =0;i<orgs.size();i++){
            JSONObject org =orgs.getJSONObject(i);
            // getBooleanValue treats a missing userBound as false, so such orgs count as unbound.
            if(org.getBooleanValue("userBound")){
                orgIds.add(org.getLong("orgId"));
            } else{
                isAll = false;
            }
        }
        logger.info("-----isAll:{}",isAll);
        logger.info("getCurrentUserOrgIds tenantId:{},userId:{} model:{} isAll:{} result2:{}"
                , tenantId,userId,userOrgModel,isAll, JSONObject.toJSONString(orgIds));
        return new Tuple2(isAll,orgIds);
    }

    /**
     * Builds the same IT_IMPORT row format as the bill variant but keyed by a serial number,
     * without a bill header row. Each row uses the serial number as BCHNR and the ticket's own
     * creator and creation date as ZSCR and ZSCRQ.
     */
    @Override
    public Map<String, Object> pushMyTicketInfoSAP(Long tenantId, String serialNumber, List<Long> imageIds, String type) {
        Map<String, Object> resultMap = Maps.newHashMap();
        List<Map<String, Object>> resultList = Lists.newArrayList();
        List<TicketEntity> ticketEntityList = Lists.newArrayList();
        Integer[] invoiceNum = {0};
        Integer total = 0;
        if ("01".equals(type)) {
            //SAP过滤场景(单据下查询)
            ticketEntityList = ticketService.selectMyTicketBySerialNumber(tenantId, serialNumber);
            // In the "01" case no tickets returns an empty map; in the image case it continues and
            // returns IT_IMPORT with an empty list.
            if (CollectionUtils.isEmpty(ticketEntityList)) {
                logger.info("没有找到影像结构数据，流水号：{}", serialNumber);
                return new HashMap<>();
            }
            invoiceNum[0] = ticketEntityList.size();
            total = ticketEntityList.size();
        } else {
            //拍照过滤场景(影像下查询)
            total = ticketService.countMyTicketBySerialNumber(tenantId, "ticket", serialNumber);
            ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
            if (CollectionUtils.isEmpty(ticketEntityList)) {
                logger.info("没有找到影像结构数据，影像Id集合：{}", JSONObject.toJSONString(imageIds));
            }
            // For example, 8 tickets under the serial number with 2 on these images gives an INVAT
            // of "7-1" style difference, that is 6, on each row.
            invoiceNum[0] = total - ticketEntityList.size();
        }
        //查询数据字典
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "push_bill_ticket_field");
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        //所有发票
        ticketEntityList.stream().filter(r -> !"ticketMany".equals(r.getTicketCode())).filter(r -> !"ticketAttachment".equals(r.getTicketCode())).filter(r -> !"ticketSalesList".equals(r.getTicketCode())).forEach(r -> {
            //查询发票
            Map<String, Object> ticketMap = ticketService.selectByParentTicketID("ticket",r.getTicketCode(), r.getId());
            if (null == ticketMap) {
                return;
            }
            JSONObject invoiceMain = configDictionaryService.getDictionaryJson(dictionaryMap, r.getTicketCode(), ticketMap);
            if (Arrays.asList("ticketInvoice", "ticketVehicle").contains(r.getTicketCode()) && ticketMap.get("invoice_type") != null) {
                invoiceMain.put("ZFPLX", ticketMap.get("invoice_type").toString().toUpperCase());
            }
            String detailCode = r.getTicketCode() + "Detail";
            IEntityClass entityClass = ticketDetailService.entityDetailClass(detailCode);
            if (null != entityClass) {
                //明细表字段抛送
                List<Map<String, Object>> detailEntityList = ticketDetailService.selectTicketDetail(entityClass, Long.valueOf(ticketMap.get("id").toString()));
                // As in the bill variant, only the first detail row's tax_rate is read.
                if (!CollectionUtils.isEmpty(detailEntityList)) {
                    if (null != detailEntityList.get(0).get("tax_rate")) {
                        invoiceMain.put("ZHTAX", detailEntityList.get(0).get("tax_rate").toString());
                    }
                }
            } else {
                invoiceMain.put("ZHTAX", "");
            }
            //增加凭证数
            invoiceMain.put("INVAT", invoiceNum[0].toString());
            //增加扫描状态
            invoiceMain.put("SCSTS", type);
            //批次号
            invoiceMain.put("BCHNR", serialNumber);
            if (ticketMap.get("amount_with_tax") != null) {
                invoiceMain.put("ZJSHJ", StringHelp.safeStringToBigDecimal(ticketMap.get("amount_with_tax").toString(), 2).toString());
            }
            if (ticketMap.get("amount_without_tax") != null) {
                invoiceMain.put("ZHJE", StringHelp.safeStringToBigDecimal(ticketMap.get("amount_without_tax").toString(), 2).toString());
            }
            if (ticketMap.get("tax_amount") != null) {
                invoiceMain.put("ZHSE", StringHelp.safeStringToBigDecimal(ticketMap.get("tax_amount").toString(), 2).toString());
            }
            // Unlike the bill variant, the creator fields are always filled and ZSMR and ZSMRQ are
            // always blank.
            invoiceMain.put("ZSCR", r.getCreateUserCode());
            String scanCreateTime = DateHelp.getTimeStrYMD(r.getCreateTime());
            invoiceMain.put("ZSCRQ", scanCreateTime);
            invoiceMain.put("ZSMR", "");
            invoiceMain.put("ZSMRQ", "");
            resultList.add(invoiceMain);
        });
        resultMap.put("IT_IMPORT", resultList);
        return resultMap;
    }

    /**
     * Wraps the CVM packaging of the given images into one item with source SCP, the bill code as
     * documentNumber, the packed tickets as invoiceImages, and a head whose attachment list holds
     * ticketAttachment images.
     */
    @Override
    public List<Map<String, Object>> pushBillImageStructInfoCVM(Long tenantId, String billCode, List<Long> imageIds, Integer status) {
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        // Attachment and sales-list tickets are removed before packing; an empty result returns an
        // empty list.
        ticketEntityList = ticketEntityList.stream()
                .filter(r -> !EntityEnum.TICKET_ATTACHMENT.getCode().equals(r.getTicketCode()) &&
                        !EntityEnum.TICKET_SALES_LIST.getCode().equals(r.getTicketCode()))
                .collect(Collectors.toList());
        logger.debug("过滤单证类型：" + ticketEntityList.toString());
        if (CollectionUtils.isEmpty(ticketEntityList)) {
            logger.info("没有找到影像结构数据，影像Id集合：{}", JSONObject.toJSONString(imageIds));
            return new ArrayList<>();
        }
        List<ImageEntity> imageEntityList = imageService.selectImages(tenantId, imageIds);
        //获取文件四级路径
        List<ImageEntity> ticketImageList = imageEntityList.stream().filter(r -> ValidatorUtil.isNotEmpty(r.getFileUrlLocal())&& !ImageTypeEnum.ATTACHMENT.getCode().equals(r.getImageType())).map(r -> {
            r.setFileUrlLocal(r.getFileUrlLocal().replace(openapiWilmarSettings.getImageUrlPrefix(), ""));
            return r;
        }).collect(Collectors.toList());
        // Only non-attachment images with a local URL are passed, so tickets on attachments get no
        // imageUrl.
        List<Map<String, Object>> epmTicketList = packageDataForCVM(tenantId, ticketImageList, ticketEntityList, status, "", "", TenantCodeEnum.WILMAR.getCode(), "push_epm_image_ticket_field");
        // 处理附件
        List<Map<String, Object>> resultList = Lists.newArrayList();
        Map<String, Object> itemMap = Maps.newHashMap();
        Map<String, Object> headMap = Maps.newHashMap();
        itemMap.put("source", "SCP");
        itemMap.put("documentNumber", billCode);
        itemMap.put("invoiceImages", epmTicketList);
        // Attachment images were skipped by the earlier in-place shortening, so their prefix is
        // removed here when the URL is built.
        List<Map<String, Object>> attachmentImageList = imageEntityList.stream().filter(r -> ValidatorUtil.isNotEmpty(r.getFileUrlLocal())
                && ImageTypeEnum.ATTACHMENT.getCode().equals(r.getImageType())
                && "ticketAttachment".equals(r.getTicketCode())).map(r -> {
            Map<String, Object> attachment = Maps.newHashMap();
            // The attachment id is sent as a string, and only images whose own ticket code is
            // ticketAttachment are listed.
            attachment.put("attachmentId", String.valueOf(r.getId()));
            attachment.put("attachmentUrl", r.getFileUrlLocal().replace(openapiWilmarSettings.getImageUrlPrefix(), ""));
            return attachment;
        }).collect(Collectors.toList());
        headMap.put("attachment", attachmentImageList);
        itemMap.put("head", headMap);
        resultList.add(itemMap);
        return resultList;
    }

    /**
     * Repeats the shared packaging for this push, except that the local-URL tenant filters invoice
     * and vehicle tickets only by check status, without the invoice_sheet rule, and the log line
     * names CVM.
     */
    public List<Map<String, Object>> packageDataForCVM(Long tenantId, List<ImageEntity> imageEntityList, List<TicketEntity> ticketEntityList, Integer status, String billCode, String createUserCode, String tenantCode, String dictCode) {
        List<Map<String, Object>> resultList = Lists.newArrayList();
        Map<Long, ImageEntity> imageMap = imageEntityList.stream().collect(Collectors.toMap(BaseEntity::getId, a -> a, (k1, k2) -> k1));
        //查询数据字典
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, dictCode);
        Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        ticketEntityList.stream().filter(r -> !"ticketMany".equals(r.getTicketCode())).forEach(r -> {
            Map<String, Object> itemMap = Maps.newHashMap();
            //查询子表
            Map<String, Object> ticketMap = ticketService.selectByParentTicketID("ticket",r.getTicketCode(), r.getId());
            if (null == ticketMap) {
                return;
            }
            //WILMAR同步的发票数据，过滤未验真成功的发票
            if (TenantCodeEnum.WILMAR.getCode().equals(tenantCode) && Arrays.asList("ticketInvoice", "ticketVehicle").contains(r.getTicketCode())) {
                // Only tickets whose check succeeded pass; there is no invoice_sheet test on this
                // path.
                if (!CheckStatusEnum.SUCCESS.getCode().equals(r.getCheckStatus())) {
                    return;
                }
            }
            //WILMAR明细表字段抛送--> map
            List<JSONObject> detailList = getDetailList(Long.valueOf(ticketMap.get("id").toString()), r.getTicketCode(), dictionaryMap);
            //根据数据字典作字段转换
            JSONObject invoiceMain = configDictionaryService.getDictionaryJson(dictionaryMap, r.getTicketCode(), ticketMap);
            invoiceMain.put("id", r.getId());
            if (null != imageMap && null != imageMap.get(r.getImageId())) {
                ImageEntity imageEntity = imageMap.get(r.getImageId());
                if (TenantCodeEnum.SHIMAO.getCode().equals(tenantCode)) {
                    invoiceMain.put("imageUrl", imageHost + "/api/image/v1/image/" + imageEntity.getId() + imageEntity.getFileTypeHandle());
                } else if(TenantCodeEnum.WILMAR.getCode().equals(tenantCode)){
                    invoiceMain.put("imageUrl", imageEntity.getFileUrlLocal());
                }

            }
            //发票类型
            invoiceMain.put("invoiceType", getInvoiceType(r.getTicketCode(), StringHelp.safeToString(ticketMap.get("invoice_type"))));
            //过滤销货清单
            if (TenantCodeEnum.WILMAR.getCode().equals(tenantCode) && "ticketSalesList".equals(r.getTicketCode())) {
                // Sales lists still get the attachment code here and are dropped by the next check
                // for the local-URL tenant.
                invoiceMain.put("invoiceType", InvoiceTypeEnum.F_ATTACHMENT.getCode());
            }
            //WILMAR过滤附件
            if (TenantCodeEnum.WILMAR.getCode().equals(tenantCode) && InvoiceTypeEnum.F_ATTACHMENT.getCode().equals(invoiceMain.get("invoiceType"))) {
                logger.debug("示例客户识别发票类型：" + invoiceMain.get("invoiceType").toString());
                return;
            }
            //是否有效
            if (YesOrNoEnum.YES.getCode().equals(status)) {
                invoiceMain.put("isEffe", YesOrNoEnum.YES.getCode());
            } else if (YesOrNoEnum.NO.getCode().equals(status)) {
                invoiceMain.put("isEffe", YesOrNoEnum.NO.getCode());
            }
            //商务接口用到,用户id
            if(TenantCodeEnum.SHIMAO.getCode().equals(tenantCode)) {
                invoiceMain.put("invoiceId", r.getId());
                if (!StringHelp.safeIsEmpty(billCode)) {
                    invoiceMain.put("userId", createUserCode);
                    invoiceMain.put("billCode", billCode);
                }
            }else if(TenantCodeEnum.WILMAR.getCode().equals(tenantCode)){
                if(null != invoiceMain.get("isEffe")) {
                    invoiceMain.put("isEffe", invoiceMain.getInteger("isEffe").toString());
                }
            }
            String remark = invoiceMain.getString("remark");
            // The same 500-character remark limit applies as in the shared packager.
            if(StringUtils.isNotBlank(remark) && remark.length() > 500) {
                invoiceMain.put("remark", remark.substring(0,500));
            }
            itemMap.put("invoiceMain", invoiceMain);
            itemMap.put("invoiceDetails", detailList);
            resultList.add(itemMap);
        });
        logger.debug("推送给CVM的数据：" + resultList.toString());
        return resultList;
    }

    /**
     * Works like the other per-image builder, but for certain image sources imgNo uses the raw
     * file type, and file bytes are read with the image flag off.
     */
    @Override
    public List<Map<String, Object>> pushTicketImageSourceFileInfoSharePoint(Long tenantId, List<Long> imageIds) {
        List<Map<String, Object>> ticketList = Lists.newArrayList();
        if (CollectionUtils.isEmpty(imageIds)) {
            return ticketList;
        }
        List<ImageEntity> imageEntityList = imageService.selectImages(tenantId, imageIds);
        if (CollectionUtils.isEmpty(imageEntityList)) {
            return new ArrayList<>();
        }
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(tenantId, imageIds);
        Map<Long, List<TicketEntity>> ticketEntityMap = ticketEntityList.stream().collect(Collectors.groupingBy(r -> r.getImageId()));
        //获取附件和销货清单影响对应的发票id
        List<ImageEntity> attachmentAndSalesList = imageService.selectTicketAttachmentAndSalesList(tenantId, imageIds);
        Map<Long, List<ImageEntity>> attachmentMap = attachmentAndSalesList.stream().collect(Collectors.groupingBy(r -> r.getId()));
        imageEntityList.stream().filter(r -> StringHelp.safeIsEmpty(r.getReserved1())).forEach(r -> {
            Map<String, Object> ticketMap = Maps.newHashMap();
            Integer imageType = r.getImageType();
            //附件影像的处理
            if (ImageTypeEnum.BILL.getCode().equals(imageType)) {
                imageType = ImageTypeEnum.ATTACHMENT.getCode();
            }
            if (ImageTypeEnum.ATTACHMENT.getCode().equals(imageType)) {
                prepareAttachmentTicketData(ticketEntityMap, ticketList, r, ticketMap, attachmentMap);
                if (!ticketList.isEmpty() && ticketList.get(ticketList.size() - 1) == ticketMap) {
                    return;
                }
                //如果存在识别影像，影像类型改变
                if (attachmentMap.get(r.getId()) != null) {
                    imageType = ImageTypeEnum.TICKET.getCode();
                }
            } else {
                if (ticketEntityMap.get(r.getId()) != null) {
                    TicketEntity ticketEntity = ticketEntityMap.get(r.getId()).get(0);
                    if (ticketEntity != null) {
                        ticketMap.put("id", ticketEntity.getId());
                    }
                    Map<String, Object> subMap = ticketService.selectByParentTicketID("ticket",ticketEntity.getTicketCode(), ticketEntity.getId());
                    //SAP、HUB、WGO来源过滤修改的发票
                    if (null != subMap && ValidatorUtil.isNotEmpty(subMap.get("origin_invoice_no"))) {
                        setSharepointInfo(ticketMap, subMap, ticketEntity, true);
                        ticketList.add(ticketMap);
                        return;
                    }
                    ticketMap.put("imgNo", r.getId() + r.getFileTypeHandle());
                    // For images from PERSONAL_COllECT, COOPERATE_ETICKET, SAP, WGO or BMS, imgNo
                    // is rebuilt from the file type instead of the file type handle.
                    if (IsPublicEnum.PERSONAL_COllECT.getCode().equals(r.getIsPublic()) || IsPublicEnum.COOPERATE_ETICKET.getCode().equals(r.getIsPublic()) || IsPublicEnum.SAP.getCode().equals(r.getIsPublic()) || IsPublicEnum.WGO.getCode().equals(r.getIsPublic()) || IsPublicEnum.BMS.getCode().equals(r.getIsPublic())) {
                        ticketMap.put("imgNo", r.getId() + r.getFileType());
                    }
                    setSharepointInfo(ticketMap, subMap, ticketEntity, false);
                }
            }
            ticketMap.put("imageType", imageType);
            // The false flag is passed through to getRealImageStream, unlike the true flag used by
            // the other per-image builder.
            setFileStream(ticketMap, tenantId, r.getId(), false);
            ticketList.add(ticketMap);
        });
        return ticketList;
    }

    /**
     * Sets the scan fields of one ticket row. A ticket counts as electronic when its isPublic is
     * EPM, or when it is MK and its ticket type is one of the seven listed invoice types.
     */
    public void processSAPElectricTicketData(JSONObject invoiceMain, TicketEntity r) {
        // ZSCR and ZSCRQ start blank so that non-electronic tickets send them empty.
        invoiceMain.put("ZSCR", "");
        invoiceMain.put("ZSCRQ", "");
        //判断是否个人手机扫描产生的影像 否 审核人为手机扫描账号 是 则为创建人
        boolean isElectricTicket = IsPublicEnum.EPM.getCode().equals(r.getIsPublic());
        List<String> targetList = new ArrayList<>();
        targetList.add(InvoiceTypeEnum.CE_INVOICE.getCode());
        targetList.add(InvoiceTypeEnum.SE_INVOICE.getCode());
        targetList.add(InvoiceTypeEnum.CB_INVOICE.getCode());
        targetList.add(InvoiceTypeEnum.CT_INVOICE.getCode());
        targetList.add(InvoiceTypeEnum.CD_INVOICE.getCode());
        targetList.add(InvoiceTypeEnum.QC_INVOICE.getCode());
        targetList.add(InvoiceTypeEnum.QS_INVOICE.getCode());
        // For example, an MK ticket of type CE_INVOICE is electronic, while an MK ticket of any
        // other type is not.
        if (IsPublicEnum.MK.getCode().equals(r.getIsPublic()) && targetList.contains(r.getTicketType())) {
            isElectricTicket = true;
        }
        String scanCreateTime = DateHelp.getTimeStrYMD(r.getCreateTime());
        // Electronic tickets put the creator and creation date in ZSCR and ZSCRQ and blank ZSMR
        // and ZSMRQ; the others put them in ZSMR and ZSMRQ.
        if (isElectricTicket) {
            invoiceMain.put("ZSCR", r.getCreateUserCode());
            invoiceMain.put("ZSCRQ", scanCreateTime);
            invoiceMain.put("ZSMR", "");
            invoiceMain.put("ZSMRQ", "");
        } else {
            invoiceMain.put("ZSMR", r.getCreateUserCode());
            invoiceMain.put("ZSMRQ", scanCreateTime);
        }
    }

    /**
     * Posts authentication results as JSON to the configured URL. It returns the response text on
     * success, returns null after marking the log header failed on an unsuccessful reply, and
     * wraps any exception in ElephantException.
     */
    @Override
    @LogApi(methodCode = "authSap", methodDescription = "认证、预认证、手续费认证结果给sap", systemType = SystemTypeEnum.IMAGE, isRetry =0, sender = SenderEnum.IMAGE, receiver = ReceiverEnum.JANUS)
    public String authSap(Long tenantId, String invoiceNo, JSONArray jsonArray) {
        try {
            // The thread-local header is filled with the tenant and the invoice number, which is
            // passed twice, and then given the target URL.
            MainHeader mainHeader = MyThreadLocal.setObject(tenantId, invoiceNo,invoiceNo);
            mainHeader.setMethodUrl(authSapUrl);
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/json");
            // The JSON array is serialised once, and the same string is logged and posted.
            String param = JSON.toJSONString(jsonArray);
            logger.info("认证、预认证、手续费认证，invoiceNo:{}，请求地址:{}，入参:{}", invoiceNo, authSapUrl, param);
            String responseStr = HttpUtils.doJsonPost(authSapUrl, headers, param);
            logger.info("认证、预认证、手续费认证，invoiceNo:{}，返回结果：{}", invoiceNo, responseStr);
            // Success requires code 1 and a non-null result in the reply body.
            if (isSuccess(responseStr)) {
                return responseStr;
            } else {
                mainHeader.fail("接口返回结果异常", responseStr);
                return null;
            }
        } catch (Exception e) {
            logger.error("认证、预认证、手续费认证异常：{}", e.getMessage());
            // Any failure, including a malformed reply that cannot be parsed, surfaces to the
            // caller as ElephantException with the original cause.
            throw new ElephantException("认证、预认证、手续费认证异常", e);
        }
    }

    private boolean isSuccess(String responseStr) {
        // A null reply, or one without the text "code", is a failure without parsing.
        if (null != responseStr && responseStr.contains("code")) {
            JSONObject json = JSONObject.parseObject(responseStr);
            // For example, {"code":1,"result":{}} is a success, while a missing code reads as 0
            // and fails.
            return null != json && json.getIntValue("code") == 1 && null != json.get("result");
        }
        return false;
    }

}
