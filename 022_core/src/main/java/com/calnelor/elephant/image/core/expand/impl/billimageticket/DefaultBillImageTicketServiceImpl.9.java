package com.calnelor.elephant.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.ticket.CommitStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.NameUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.pubsub.PubSubUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.bill.service.BillService;
import com.calnelor.elephant.image.core.business.application.collect.label.service.SystemLabelService;
import com.calnelor.elephant.image.core.business.application.config.common.domain.TicketCommitConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.DictionaryService;
import com.calnelor.elephant.image.core.business.infrastructure.domain.UltramanSpecialInvoiceDTO;
import com.calnelor.elephant.image.core.business.infrastructure.domain.UltramanSpecialInvoiceResponse;
import com.calnelor.elephant.image.core.business.infrastructure.port.SpecialInvoiceService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.facade.base.BaseFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.dict.SpecialInvoiceFlag;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.imagesaas.entity.SystemLabel;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import jodd.util.StringUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Dispatch(isDefault = true)
@Primary
@Service
public class DefaultBillImageTicketServiceImpl implements BillImageTicketService {

  @Autowired
  protected ImageService imageService;
  @Autowired
  protected TicketService ticketService;

  @Autowired
  protected ConfigDictionaryService configDictionaryService;

  @Autowired
  private SystemLabelService systemLabelService;

  @Autowired
  protected ImageFileService imageFileService;

  @Autowired
  private BaseFacade baseFacade;

  @Autowired
  private DictionaryService dictionaryService;

  @Autowired
  private BillService billService;

  @Autowired
  private PubSubUtils pubSubUtils;

  @Autowired
  private SpecialInvoiceService specialInvoiceService;

  @Autowired
  private com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService newImageService;

  @Autowired
  private com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService newTicketService;


  /**
   * Builds one publish descriptor per eligible ticket on the given images, covering the main
   * record, details, attachments, sales lists and routing tags. isCompare switches every entity
   * code to its compare variant. A null tenant, empty image ids or no tickets yields an empty
   * list. Tickets whose image row is not found are skipped.
   */
  private List<Map> packageSyncTicket(Long tenantId,
                                      List<Long> imageIds, boolean isCompare,
                                      Consumer<Map<String, Object>> ticketConsumer) {
    List<Map> mapList = Lists.newArrayList();
    if (ValidatorUtil.isEmpty(tenantId) || ValidatorUtil.isEmpty(imageIds)) {
      return mapList;
    }

    String billEntityCode = isCompare ? EntityMeta.CompareBaseBill.code() : EntityMeta.BaseBill.code();
    String imageEntityCode = isCompare ? EntityMeta.CompareImage.code() : EntityMeta.Image.code();
    String ticketEntityCode = isCompare ? EntityMeta.CompareTicket.code() : EntityMeta.Ticket.code();
    String salesEntityCode = isCompare ? EntityMeta.CompareTicketSalesList.code() : EntityMeta.TicketSalesList.code();
    String ticketAttachmentCode = isCompare ? EntityMeta.CompareTicketAttachment.code() : EntityMeta.TicketAttachment.code();

    List<Map<String, Object>> ticketEntityList = newTicketService.selectTicketByImageIds(tenantId, imageIds, ticketEntityCode);
    if (ValidatorUtil.isEmpty(ticketEntityList)) {
      return mapList;
    }

    ConditionQueryRequest imageQuery = new RequestBuilder().field(EntityMeta.Image.TENANT_ID.code(), ConditionOp.eq, tenantId).field(EntityMeta.Image.ID.code(), ConditionOp.in, imageIds).build();

    List<Map<String, Object>> images = baseFacade.findByCondition(imageEntityCode, imageQuery).getRows();
    // Collectors.toMap with no merge function throws IllegalStateException if two image rows share
    // an id, so the image query is expected to return each id at most once.
    Map<Long, Map<String, Object>> imageMap = images.stream().collect(Collectors.toMap(image -> StringHelp.safeStringToLong(String.valueOf(image.get(EntityMeta.Image.ID.code()))), image -> image));
    List<String> billCodes = ticketEntityList.stream().map(ticket -> StringHelp.safeToString(ticket.get(EntityMeta.Ticket.BILL_CODE.code()))).distinct().collect(Collectors.toList());
    Map<String, BaseBillEntity> billMap = new HashMap<>();

    Map<String, Map<String, Object>> billsMap = new HashMap<>();
    if (ValidatorUtil.isNotEmpty(billCodes)) {
      billService.selectBillByBillCodes(tenantId, billCodes, billEntityCode).forEach(bill -> {
        String billCode = MapUtils.getString(bill, EntityMeta.BaseBill.BILL_CODE.code());
        billMap.put(billCode, BeanUtils.convertObject(bill, BaseBillEntity.class));
        billsMap.put(billCode, bill);
      });
    }
    List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "sync_ticket");

    // Item codes in the "sync_ticket" dictionary must be unique per tenant; a duplicate code makes
    // toMap throw and aborts the whole batch.
    Map<String, ConfigDictionaryItem> dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, Function.identity()));

    List<Image> attachImages = newImageService.selectTicketAttachmentAndSalesList(tenantId, imageIds, imageEntityCode);

    List<Long> fieldIds = new ArrayList<>();
    images.stream().filter(image -> MapUtils.getLongValue(image, EntityMeta.Image.FILE_ID.code()) > 0L).forEach(image -> fieldIds.add(MapUtils.getLong(image, EntityMeta.Image.FILE_ID.code())));
    attachImages.stream().filter(image -> image.getFileId() != null && image.getFileId() > 0L).forEach(image -> fieldIds.add(image.getFileId()));

    Set<String> filterInvoices = ticketEntityList.stream().map(this::getInvoiceKey).collect(Collectors.toSet());
    Set<String> invoiceNos = ticketEntityList.stream().filter(p -> StringUtils.isNotBlank(MapUtils.getString(p, EntityMeta.Ticket.INVOICE_NO.code()))).map(p -> MapUtils.getString(p, EntityMeta.Ticket.INVOICE_NO.code())).collect(Collectors.toSet());
    List<Map<String, Object>> salesTickets = ticketService.selectTicketByInvoiceNos(tenantId, invoiceNos, CommitStatusEnum.YES, "ticketSalesList");
    // Only sales-list tickets whose invoice code and number pair matches a ticket in this batch
    // are kept. The query itself filters by invoice number alone, so tickets that share a number
    // under a different code are dropped here.
    List<Map<String, Object>> sourceSalesTicket = salesTickets.stream().filter(s -> filterInvoices.contains(getInvoiceKey(s))).collect(Collectors.toList());
    List<Long> salesImageIds = sourceSalesTicket.stream().map(p -> MapUtils.getLong(p, EntityMeta.Ticket.IMAGE_ID.code())).collect(Collectors.toList());
    List<Image> salesImages = newImageService.selectImages(tenantId, salesImageIds, imageEntityCode);
    salesImages.stream().filter(image -> image.getFileId() != null && image.getFileId() > 0L).forEach(image -> fieldIds.add(image.getFileId()));

    List<ImageFile> imageFiles = imageFileService.selectByFileIds(fieldIds.stream().distinct().collect(Collectors.toList()));
    // A file id can be gathered from the image, an attachment and a sales image at once. The ids
    // are made distinct before the query, and duplicate rows keep the first.
    Map<Long, ImageFile> imageFileMap = imageFiles.stream().collect(Collectors.toMap(ImageFile::getId, Function.identity(), (o1, o2) -> o1));

    Map<Long, List<Long>> ticketAttachImageIdsMap = attachImages.stream().collect(Collectors.groupingBy(Image::getTicketImageId, Collectors.mapping(Image::getId, Collectors.toList())));
    Map<Long, List<JSONObject>> imageAttachMap = getTicketAttachments(tenantId, attachImages, dictionaryMap, imageFileMap, ticketAttachmentCode)
        .stream()
        .collect(Collectors.groupingBy(attach -> attach.getLong("imageId")));
    // Attachments are regrouped from attachment-image id to the owning ticket image id. Attachment
    // images with no converted attachment contribute nothing rather than a null.
    Map<Long, List<JSONObject>> ticketAttachesMap = ticketAttachImageIdsMap.entrySet().stream()
        .collect(Collectors.toMap(Map.Entry::getKey,
            entry -> entry.getValue().stream().filter(imageAttachMap::containsKey).map(imageAttachMap::get).flatMap(Collection::stream).collect(Collectors.toList())
        ));

    List<JSONObject> imageSalesList = getTicketAttachments(tenantId, salesImages, dictionaryMap, imageFileMap, salesEntityCode);
    // Sales-list rows are grouped by their converted "invoiceCode"/"invoiceNo" fields via
    // getInvoiceKey2. Tickets look them up with getInvoiceKey on raw entity fields, and both keys
    // must render the same "code,no" string to match.
    Map<String, List<Map<String, Object>>> ticketSalesListMap = imageSalesList.stream()
        .collect(Collectors.groupingBy(this::getInvoiceKey2));

    // Label ids of all tickets are joined into one comma string and split again, because each
    // ticket's "systemLabel.id" may itself hold several comma-separated ids. For example, "3,5"
    // and "5" become the ids 3 and 5 after distinct. Blank entries go through safeStringToLong as
    // they stand.
    List<Long> systemLabelIds = Arrays.asList(ticketEntityList.stream()
        .map(ticket -> StringHelp.safeToString(ticket.get("systemLabel.id")))
        .collect(Collectors.joining(","))
        .split(",")).stream().map(StringHelp::safeStringToLong).distinct().collect(Collectors.toList());
    List<SystemLabel> systemLabels = systemLabelService.selectList(systemLabelIds);
    Map<String, SystemLabel> systemLabelMap = CollectionUtils.isEmpty(systemLabels) ?
        Maps.newHashMap() :
        systemLabels.stream().collect(Collectors.toMap(systemLabel -> systemLabel.getId().toString(), Function.identity()));
    TicketCommitConfig commitConfig = dictionaryService.getTicketCommitConfig(tenantId);
    // A one-element array is used so the lambda-captured flag can be set after it is declared.
    Boolean[] isAttachCommit = {false};
    if (ValidatorUtil.isNotEmpty(commitConfig)) {
      if (Integer.valueOf(YesNo._1.getCode()).equals(commitConfig.getAttachEnable())) {
        isAttachCommit[0] = true;
      }
    }
    ticketEntityList.forEach(ticketMap -> {
      String ticketCode = String.valueOf(ticketMap.get(EntityMeta.Ticket.TICKET_CODE.code()));
      // Multi-ticket and virtual-ticket codes, plain or compare, are skipped entirely and produce
      // no payload.
      if (Arrays.asList(EntityMeta.TicketMany.code(), EntityMeta.CompareTicketMany.code(), EntityMeta.TicketVirtual.code(), EntityMeta.CompareTicketVirtual.code()).contains(ticketCode)) {
        return;
      }
      String ticketId = String.valueOf(ticketMap.get(EntityMeta.Ticket.ID.code()));
      Long imageId = StringHelp.safeStringToLong(String.valueOf(ticketMap.get(EntityMeta.Ticket.IMAGE_ID.code())));
      Map<String, Object> imageEntityMap = imageMap.get(imageId);
      if (ValidatorUtil.isEmpty(imageEntityMap)) {
        return;
      }

      String billCode = String.valueOf(ticketMap.get(EntityMeta.Ticket.BILL_CODE.code()));
      // When no bill matches, the SpEL variable "bill" is null. Dictionary expressions must
      // tolerate this, as "billEntity" may be null too.
      JSONObject bill = billsMap.get(billCode) != null ? new JSONObject(billsMap.get(billCode)) : null;
      ImageEntity imageEntity = (ImageEntity) BeanUtils.convertObject(imageEntityMap, ImageEntity.class);
      EvaluationContext context = new StandardEvaluationContext();
      context.setVariable("billEntity", billMap.get(billCode));
      context.setVariable("image", new JSONObject(imageEntityMap));
      context.setVariable("bill", bill);

      // Compare entity codes map onto the same dictionary mapping as their plain counterparts. For
      // example, "compareTicketPlane" becomes "ticketPlane".
      String mappingCode = NameUtils.firstLowerName(StringUtils.replace(ticketCode, "compare", ""));
      JSONObject invoiceMain = configDictionaryService.getDictionaryJson(dictionaryMap, mappingCode, new JSONObject(ticketMap), context);
      if (invoiceMain.containsKey("systemLabelId")) {
        String labelIdsStr = StringHelp.safeToString(ticketMap.get("systemLabel.id"));
        // One name is produced per id, in the ticket's own order. An id with no loaded label maps
        // to null, which joining writes as the text "null". For example, "3,9" with only 3 loaded
        // gives "nameOf3,null".
        String ticketLabelName = Arrays.stream(labelIdsStr.split(","))
            .map(labelId -> Optional.ofNullable(systemLabelMap.get(labelId))
                .map(SystemLabel::getLabelName)
                .orElse(null)).collect(Collectors.joining(","));
        invoiceMain.put("systemLabelName", ticketLabelName);
      }
      invoiceMain.put("invoiceType", ticketService.getInvoiceType(ticketCode, StringHelp.safeToString(ticketMap.get("invoice_type"))));
      invoiceMain.put("imageUrl", imageService.getImageUrl(imageEntity));
      invoiceMain.put("parentImageId", imageEntity.getTicketImageId());
      String ticketBillEntityCode = MapUtils.getString(ticketMap, EntityMeta.Ticket.BILL_ENTITY_CODE.code());
      // A billEntityCode produced by the dictionary mapping takes precedence over the ticket's own
      // code.
      if (!invoiceMain.containsKey("billEntityCode") && ticketBillEntityCode != null) {
        invoiceMain.put("billEntityCode", NameUtils.firstLowerName(StringUtils.replace(ticketBillEntityCode, "compare", "")));
      }
      invoiceMain.put("sourceImageUrl", imageEntity.getFileUrl());

      String imageFileUrl = "";
      ImageFile imageFile = imageFileMap.get(imageEntity.getFileId());
      if (ValidatorUtil.isNotEmpty(imageFile)) {
        imageFileUrl = imageFile.getFileUrl();
        invoiceMain.put("imageFileMd5", imageFile.getFileMd5());
      }
      invoiceMain.put("imageFileUrl", imageFileUrl);
      String specialInvoiceFlag = String.valueOf(ticketMap.get(EntityMeta.Ticket.SPECIAL_INVOICE_FLAG.code()));
      // String.valueOf turns a missing flag into "null", which is not blank. That case is screened
      // out only because fromCode is expected to return null for it.
      if (StringUtil.isNotBlank(specialInvoiceFlag)
          && !Objects.isNull(SpecialInvoiceFlag.fromCode(specialInvoiceFlag))
          && SpecialInvoiceFlag._0 != SpecialInvoiceFlag.fromCode(specialInvoiceFlag)) {
        UltramanSpecialInvoiceResponse<UltramanSpecialInvoiceDTO> specialInvoiceRes = specialInvoiceService.searchSpecialInvoice(ticketId);
        // The special addition content is added only when the search reports code "1" with a
        // non-null result. Otherwise the field is absent rather than null.
        if ("1".equals(specialInvoiceRes.getCode()) && !Objects.isNull(specialInvoiceRes.getResult()))
          invoiceMain.put("specialAdditionContent", specialInvoiceRes.getResult().getSpecialAdditionContent());
      }
      List<JSONObject> detailList = getDetailList(Long.valueOf(ticketMap.get("id").toString()), ticketCode, StringHelp.safeToString(ticketMap.get(EntityMeta.Ticket.ALL_SYSTEM_LABELS.code())), dictionaryMap);
      List<JSONObject> ticketAttaches = ticketAttachesMap.get(imageId);
      //发票附件
      List<JSONObject> ticketAttachment = Optional.ofNullable(ticketAttaches)
          .map(list -> list.stream()
              .filter(attach -> ticketAttachmentCode.equals(attach.getString("ticketCode")))
              .collect(Collectors.toList()))
          .orElse(new ArrayList<>());

      List<Map<String, Object>> ticketSalesList = ticketSalesListMap.get(getInvoiceKey(ticketMap));
      if (ValidatorUtil.isEmpty(ticketSalesList)) {
        ticketSalesList = new ArrayList<>();
      }

      Map<String, Object> ticketPayload = Maps.newHashMap();
      ticketPayload.put("invoiceMain", invoiceMain);
      ticketPayload.put("invoiceDetails", detailList);
      ticketPayload.put("ticketAttachment", ticketAttachment);
      ticketPayload.put("ticketSalesList", ticketSalesList);

      // The consumer runs before serialization, so changes it makes to the payload are included in
      // the sent message.
      if (ticketConsumer != null) {
        ticketConsumer.accept(ticketPayload);
      }

      String message = JSON.toJSONString(ticketPayload);
      Map<String, String> tags = Maps.newHashMap();
      tags.put("tenantId", String.valueOf(tenantId));
      tags.put("isPublic", String.valueOf(ticketMap.get(EntityMeta.Ticket.IS_PUBLIC.code())));
      tags.put("ticketStatus", String.valueOf((ticketMap.get(EntityMeta.Ticket.TICKET_STATUS.code()))));
      tags.put("systemOrig", String.valueOf(ticketMap.get(EntityMeta.Ticket.SYSTEM_ORIG.code())));
      tags.put("ticketCode", mappingCode);
      tags.put("purchaserTaxNo", String.valueOf(ticketMap.get(EntityMeta.Ticket.PURCHASER_TAX_NO.code())));
      tags.put("billEntityCode", ticketBillEntityCode != null ? NameUtils.firstLowerName(StringUtils.replace(ticketBillEntityCode, "compare", "")) : null);
      // Plane tickets are keyed by e-ticket number and others by invoice number. Either falls back
      // to the image id when the value is empty.
      if (EntityMeta.TicketPlane.code().equals(ticketCode)){
        tags.put("payLoadId", ValidatorUtil.isEmpty(ticketMap.get(EntityMeta.TicketPlane.E_TICKET_NO.code())) ? imageId.toString(): String.valueOf(ticketMap.get(EntityMeta.TicketPlane.E_TICKET_NO.code())));
      }else {
        tags.put("payLoadId", ValidatorUtil.isEmpty(ticketMap.get(EntityMeta.Ticket.INVOICE_NO.code())) ? imageId.toString() : String.valueOf(ticketMap.get(EntityMeta.Ticket.INVOICE_NO.code())) );
      }
      // The ticket's tenant code is preferred, with the image's tenant code as the fallback.
      tags.put("tenantCode", ValidatorUtil.isEmpty(ticketMap.get(EntityMeta.Ticket.TENANT_CODE.code())) ? imageEntity.getTenantCode() : String.valueOf(ticketMap.get(EntityMeta.Ticket.TENANT_CODE.code())));
      Map pushMap = Maps.newHashMap();
      pushMap.put("tenantId", tenantId);
      pushMap.put("requestName", "phoenix.discern.data");
      pushMap.put("description", "同步单证");
      pushMap.put("tags", tags);
      pushMap.put("message", message);
      mapList.add(pushMap);
    });
    return mapList;
  }

  /**
   * This key is built from raw ticket entity fields. A missing part renders as "null", so tickets
   * missing both parts share the key "null,null".
   */
  private String getInvoiceKey(Map<String, Object> map) {
    return MapUtils.getString(map, EntityMeta.Ticket.INVOICE_CODE.code()) + "," +
        MapUtils.getString(map, EntityMeta.Ticket.INVOICE_NO.code());
  }

  /**
   * This key is built from converted attachment fields, and its format must stay identical to
   * getInvoiceKey.
   */
  private String getInvoiceKey2(Map<String, Object> map) {
    return MapUtils.getString(map, "invoiceCode") + "," +
        MapUtils.getString(map, "invoiceNo");
  }

  /**
   * This overload sends each packaged ticket through sealed pub/sub, one message per ticket, in
   * ticket order.
   */
  @Override
  public void syncTicket(Long tenantId,
                         List<Long> imageIds, boolean isCompare) {
    List<Map> syncTickets = packageSyncTicket(tenantId, imageIds, isCompare, null);

    syncTickets.forEach(map -> {
      String description = MapUtils.getString(map, "description");
      String sealedMessage = MapUtils.getString(map, "message");
      String requestName = MapUtils.getString(map, "requestName");
      Map<String, String> tags = MapUtils.getMap(map, "tags");
      pubSubUtils.sendSealedMessage(tenantId, description, requestName, tags, sealedMessage);
    });
  }

  /**
   * Same as the overload above, but the consumer can inspect or alter each payload before it is
   * serialized and sent.
   */
  @Override
  public void syncTicket(Long tenantId,
                         List<Long> imageIds, boolean isCompare,
                         Consumer<Map<String, Object>> ticketConsumer) {
    List<Map> syncTickets = packageSyncTicket(tenantId, imageIds, isCompare, ticketConsumer);

    syncTickets.forEach(map -> {
      String description = MapUtils.getString(map, "description");
      String sealedMessage = MapUtils.getString(map, "message");
      String requestName = MapUtils.getString(map, "requestName");
      Map<String, String> tags = MapUtils.getMap(map, "tags");
      pubSubUtils.sendSealedMessage(tenantId, description, requestName, tags, sealedMessage);
    });
  }

  /**
   * Returns the descriptors without sending them and retags them under the image-package request
   * name. The put works because packageSyncTicket builds mutable HashMaps.
   */
  @Override
  public List<Map> syncImagePackageTicket(Long tenantId, Long imageId, boolean isCompare) {
    List<Map> tickets = packageSyncTicket(tenantId, Arrays.asList(imageId), isCompare, null);
    tickets.forEach(ticket -> {
      ticket.put("requestName", "imagePackageTicket");
      ticket.put("description", "同步套票单证数据");
    });
    return tickets;
  }

}
