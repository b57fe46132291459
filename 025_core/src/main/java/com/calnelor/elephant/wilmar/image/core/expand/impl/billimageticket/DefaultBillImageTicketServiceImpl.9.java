package com.calnelor.elephant.wilmar.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReservedEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageSourceEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.enums.ticket.ExceptionStatusEnum;
import com.calnelor.elephant.basecommon.file.FileManager;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.help.pdf.BarCodeUtil;
import com.calnelor.elephant.basecommon.help.pdf.FreemarkerUtil;
import com.calnelor.elephant.basecommon.help.pdf.PdfUtil;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.openapi.settings.OpenapiWilmarSettings;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.enums.IsPublicEnum;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

@Primary
@Dispatch(isDefault = true)
@Service
public class DefaultBillImageTicketServiceImpl implements BillImageTicketService {
    @Autowired
    protected BaseBillService baseBillService;
    @Autowired
    protected ImageService imageService;
    @Autowired
    protected TicketService ticketService;
    @Autowired
    protected RabbitmqUtils rabbitmqUtils;
    @Autowired
    protected FileManager fileManager;
    @Autowired
    protected OpenapiWilmarUtils openapiWilmarUtils;
    @Autowired
    private FreemarkerUtil freemarkerUtil;
    @Autowired
    private PdfUtil pdfUtil;
    @Autowired
    private OpenapiWilmarSettings openapiWilmarSettings;

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void updateTicketSerialNumber(Long tenantId, String billCode, String serialNumber, String remark) {
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId, billCode);
        // Only logs; the stream below then runs over an empty list if one is returned.
        if (ValidatorUtil.isEmpty(ticketEntityList)) {
            logger.info(remark + "更新单证流水号失败，业务单号：{}", billCode);
        }
        ticketEntityList.stream().filter(r -> ValidatorUtil.isEmpty(r.getSerialNumber())).forEach(r -> {
            TicketEntity update = new TicketEntity();
            update.setId(r.getId());
            update.setSerialNumber(serialNumber);
            int count = ticketService.updateBaseTicket(update);
            if (count == 0) {
                logger.info(remark + "更新单证流水号失败，单证父ID：{},流水号：{}", r.getId(), serialNumber);
            }
        });
    }

    @Override
    public void setAnnexOrgId(Long tenantId, String billCode, Long ticketImageId, JSONObject annexJson, Long updateImageId) {
        if (ValidatorUtil.isNotEmpty(ticketImageId) && ticketImageId > 0) {
            List<TicketEntity> ticketEntities = ticketService.selectBaseTicketByImageID(ticketImageId);
            // Once tickets are found for the image, the method returns here even if they have no
            // org id, so the bill is not consulted as a fallback.
            if (ValidatorUtil.isNotEmpty(ticketEntities)) {
                // An org id of 0 is treated as unset.
                if (ticketEntities.get(0) != null && ticketEntities.get(0).getOrgId() != null && ticketEntities.get(0).getOrgId() != 0L) {
                    annexJson.put("org_id", ticketEntities.get(0).getOrgId());
                    if (ValidatorUtil.isEmpty(updateImageId)) {
                        return;
                    }
                    List<TicketEntity> updateList = ticketService.selectBaseTicketByImageID(updateImageId);
                    if (ValidatorUtil.isEmpty(updateList)) {
                        return;
                    }
                    ticketService.updateTicketByParam(updateList.get(0).getId(), "ticket", annexJson);
                }
                return;
            }
        }
        if (ValidatorUtil.isNotEmpty(billCode)) {
            BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
            if (ValidatorUtil.isNotEmpty(billEntity)) {
                if (billEntity.getOrgId() != null && billEntity.getOrgId() != 0L) {
                    annexJson.put("org_id", billEntity.getOrgId());
                    if (ValidatorUtil.isEmpty(updateImageId)) {
                        return;
                    }
                    List<TicketEntity> updateList = ticketService.selectBaseTicketByImageID(updateImageId);
                    if (ValidatorUtil.isEmpty(updateList)) {
                        return;
                    }
                    ticketService.updateTicketByParam(updateList.get(0).getId(), "ticket", annexJson);
                    return;
                }
            }
        }
    }

    /**
     * Renders the invoice cover template to HTML, converts it to a PDF, rasterises every page and
     * returns one compressed image as Base64, or "" on any failure.
     */
    @Override
    public String getInvoiceCoverImageBase64(Map<String, Object> billMap, List<Map<String, Object>> ticketList) {
        Map<String, Object> map = Maps.newHashMap();
        map.put("bill", billMap);
        map.put("ticket", ticketList);
        long a = System.currentTimeMillis();
        String htmlFile = freemarkerUtil.printString("invoiceCover.ftl", map);
        long b = System.currentTimeMillis();
        logger.info("获取发票清单ftl模板文件耗时：{}", b - a);
        try {
            ByteArrayOutputStream pdfStream = pdfUtil.createPdf(htmlFile);
            long c = System.currentTimeMillis();
            logger.info("获取发票清单pdf输出流耗时：{}", c - b);
            ByteArrayInputStream input = new ByteArrayInputStream(pdfStream.toByteArray());
            List<BufferedImage> piclist = new ArrayList<>();
            PDDocument doc = PDDocument.load(input);
            PDFRenderer renderer = new PDFRenderer(doc);
            int pageCount = doc.getNumberOfPages();
            for (int i = 0; i < pageCount; i++) {
                // Each PDF page is rendered at 150 DPI and the pages are later combined into one
                // image by yPic.
                BufferedImage image = renderer.renderImageWithDPI(i, 150);
                piclist.add(image);
            }
            // The document is closed only when every page renders; an exception while rendering
            // skips this and leaves it open.
            if (doc != null) {
                doc.close();
            }
            ByteArrayOutputStream imageOutStream = new ByteArrayOutputStream();
            pdfUtil.yPic(piclist, imageOutStream);
            long d = System.currentTimeMillis();
            logger.info("发票清单pdf转图片耗时：{}", d - c);
            logger.info("生成发票清单图片总耗时：{}", d - a);
            byte[] imageBytes = imageOutStream.toByteArray();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Re-encodes at the original size with quality 0.3 to shrink the Base64 payload sent
            // to the upload service.
            Thumbnails.of(new ByteArrayInputStream(imageBytes))
                    .scale(1.0).outputQuality(0.3)
                    .toOutputStream(baos);
            return Base64.getEncoder().encodeToString(baos.toByteArray()).trim();
        } catch (Exception e) {
            logger.error("生成发票清单图片异常：{}", e.getMessage());
        }
        // An empty string is the failure signal; saveInvoiceCover checks for it and reports the
        // cover image as not generated.
        return "";
    }

    /**
     * Uploads the image through the open API and returns the prefixed image URL on success; any
     * empty reply, a code other than 1, a missing result or an exception becomes a failed
     * response.
     */
    @Override
    public CommonResponse<String> reSharepointUrl(ImageEntity entity, String fileExt, Long tenantId, String billCode, String imageContent) {
        String imageUrl = "";
        try {
            Map<String, Object> sharepointMap = Maps.newHashMap();
            sharepointMap.put("fileName", entity.getId() + "." + fileExt);
            sharepointMap.put("imageType", entity.getImageType());
            sharepointMap.put("imageBase64", imageContent);
            String response = openapiWilmarUtils.syncImageUploadInfo(tenantId, StringHelp.safeToString(billCode), "", "", sharepointMap);
            if (ValidatorUtil.isEmpty(response)) {
                return CommonResponse.failed("发票清单生成异常：调用sharepoint失败【" + response + "】");
            }
            JSONObject json = JSONObject.parseObject(response);
            // Only a numeric code of 1 with a result present counts as success.
            if (null == json || json.get("code") == null || !json.getInteger("code").equals(1) || json.get("result") == null) {
                return CommonResponse.failed("发票清单生成异常：调用sharepoint失败【" + response + "】");
            }
            JSONArray imageArray = json.getJSONArray("result");
            if (null != imageArray && imageArray.size() > 0) {
                List<Map<String, String>> imageList = JSONArray.parseObject(imageArray.toString(), List.class);
                // When several entries carry an image number, the last one wins, so the returned
                // URL is the one built from the final matching entry.
                for (int i = 0; i < imageList.size(); i++) {
                    Map<String, String> l = imageList.get(i);
                    String imageIdStr = "";
                    if (l.containsKey("imgNo") && ValidatorUtil.isNotEmpty(l.get("imgNo"))) {
                        // The stored image id is the part of "imgNo" before the first dot, e.g.
                        // "1234.jpg" gives "1234"; a value with no dot makes indexOf return -1 and
                        // substring throw, which the catch below turns into a failed response.
                        imageIdStr = l.get("imgNo").substring(0, l.get("imgNo").indexOf("."));
                    }
                    if (ValidatorUtil.isNotEmpty(imageIdStr)) {
                        imageUrl = openapiWilmarSettings.getImageUrlPrefix() + l.get("imgUrl");
                    }
                }
            }
        } catch (Exception e) {
            return CommonResponse.failed("发票清单生成异常：" + e.getMessage());
        }
        if (ValidatorUtil.isEmpty(imageUrl)) {
            return CommonResponse.failed("发票清单生成失败");
        }
        return CommonResponse.ok("成功", imageUrl);
    }

    /**
     * Builds the cover image for a bill and stores it as an attachment image; returns "" on
     * success or a user-facing error message otherwise.
     */
    @Override
    public String saveInvoiceCover(Long tenantId, String billCode, String serialNumber, BaseBillEntity billEntity,
                                   List<Map<String, Object>> mapList, String remark) {
        Map<String, Object> billMap = Maps.newHashMap();
        billMap.put("billCode", billCode);
        billMap.put("serialNumber", serialNumber);
        billMap.put("purchaserName", billEntity.getPurchaserName());
        billMap.put("purchaserNo", billEntity.getPurchaserNo());
        billMap.put("scanUserName", billEntity.getScanUserName());
        billMap.put("scanTime", DateHelp.getTimeNormalStr(billEntity.getScanCreateTime()));
        billMap.put("imageBase64", BarCodeUtil.getCode(serialNumber));
        billMap.put("count", mapList.size());
        String imageBase64 = getInvoiceCoverImageBase64(billMap, mapList);
        if (ValidatorUtil.isEmpty(imageBase64)) {
            return "发票验真成功，单据【" + billCode + "】，流水号【" + serialNumber + "】自动提交生成发票清单图片失败，请联系运维！";
        }
        byte[] imgBytes = Base64.getDecoder().decode(imageBase64);
        String fileExt = "jpg";
        // The millisecond timestamp keeps file names distinct between calls.
        String fileName = new StringBuilder("image_").append(0).append("_")
                .append(System.currentTimeMillis()).append(".").append(fileExt).toString();
        ImageEntity entity = null;
        // An existing reserved2 image for this bill is reused and only its file and URLs are
        // replaced; a new cover record is inserted only when none exists.
        List<ImageEntity> sellerList = imageService.selectBillReservedImages(tenantId, billCode, ImageReservedEnum.RESERVED2, YesOrNoEnum.YES.getCode().toString());
        if (sellerList.size() > 0) {
            entity = sellerList.get(0);
        }
        boolean hasCover = false;
        // A positive bill image id means the bill already has a first image whose order must make
        // room for the cover.
        if (billEntity.getImageId() != null && billEntity.getImageId() > 0) {
            hasCover = true;
        }
        // The file is uploaded before either branch, so a later failure in the upload service or
        // the save still leaves this stored file behind.
        String fileKey = fileManager.uploadFile(fileName, new ByteArrayInputStream(imgBytes));
        if (entity != null) {
            ImageEntity update = new ImageEntity();
            update.setId(entity.getId());
            update.setFileUrl(fileKey);
            update.setFileUrlHandle(fileKey);
            update.setFileType("." + fileExt);
            update.setFileTypeHandle("." + fileExt);
            CommonResponse<String> response = reSharepointUrl(entity, fileExt, tenantId, billCode, imageBase64);
            // The image record is updated only when the upload service succeeds, so on failure the
            // reused image keeps its old file URL even though a new file was stored.
            if (CommonResponse.OK.equals(response.getCode())) {
                update.setFileUrlLocal(response.getResult());
                imageService.updateImageSelective(update);
                return "";
            }
            return "发票验真成功，单据【" + billCode + "】，流水号【" + serialNumber + "】自动提交生成发票清单影像保存失败【" + response.getMessage() + "】，请联系运维！";
        }
        ImageEntity cover = new ImageEntity();
        cover.setTenantId(tenantId);
        cover.setBatchNo(Long.toString(System.currentTimeMillis()));
        cover.setBillCode(billCode);
        cover.setFileUrl(fileKey);
        cover.setFileUrlHandle(fileKey);
        cover.setFileType("." + fileExt);
        cover.setFileTypeHandle("." + fileExt);
        cover.setImageSource(ImageSourceEnum.UPLOAD.getCode());
        cover.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
        cover.setFileOrder("0");
        if (hasCover) {
            ImageEntity firstImage = imageService.selectOne(tenantId, billEntity.getImageId());
            if (firstImage != null) {
                ImageEntity update = new ImageEntity();
                update.setId(firstImage.getId());
                // Reorders the existing first image behind the cover by appending a digit: an
                // order of "3" becomes "30" for the old image and "31" for the cover, so the two
                // sort next to each other as strings.
                update.setFileOrder(firstImage.getFileOrder() + "0");
                imageService.updateImageSelective(update);
                cover.setFileOrder(firstImage.getFileOrder() + "1");
            }
        }
        cover.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
        cover.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
        cover.setStatus(ImageStatusEnum.NORMAL.getCode());
        cover.setIsManualUnhook(YesOrNoEnum.NO.getCode());
        cover.setExceptionStatus(ExceptionStatusEnum.NO.getCode());
        cover.setReturnStatus(ImageReturnStatusEnum.NO_BACK.getCode());
        cover.setIsPublic(IsPublicEnum.SCAN_COLLECT.getCode());
        // Placeholder local URL until the upload service returns the real one below.
        cover.setFileUrlLocal("-");
        cover.setCreateUserCode(billEntity.getCreateUserCode());
        cover.setBillEntityCode(billEntity.getBillTypeCode());
        cover.setReserved2(YesOrNoEnum.YES.getCode().toString());
        cover.setReserved3(YesOrNoEnum.NO.getCode().toString());
        List<Long> ids = imageService.saveImages(Arrays.asList(cover));
        // An empty id list means the insert failed, so nothing is sent to the upload service.
        if (ids.size() == 0) {
            return "发票验真成功，单据【" + billCode + "】，流水号【" + serialNumber + "】自动提交生成发票清单影像保存失败，请联系运维！";
        }
        cover.setId(ids.get(0));
        // Unlike the reuse branch, a failed upload here still returns success; the new cover keeps
        // the "-" placeholder set above as its local URL.
        CommonResponse<String> response = reSharepointUrl(cover, fileExt, tenantId, billCode, imageBase64);
        if (CommonResponse.OK.equals(response.getCode())) {
            ImageEntity updateCover = new ImageEntity();
            updateCover.setId(ids.get(0));
            updateCover.setFileUrlLocal(response.getResult());
            imageService.updateImageSelective(updateCover);
        }
        return "";
    }

    @Override
    public void backHandleSendData(Long tenantId, String billCode) {
        List<ImageEntity> imageEntityList = imageService.selectImageByBillCode(tenantId, billCode);
        if (ValidatorUtil.isEmpty(imageEntityList)) {
            return;
        }
        List<Long> sapImageIds = Lists.newArrayList();
        List<Long> sharepointIds = Lists.newArrayList();
        imageEntityList.forEach(r -> {
            sapImageIds.add(r.getId());
            // A missing commit flag counts as not committed.
            if (ValidatorUtil.isEmpty(r.getIsCommit()) || YesOrNoEnum.NO.getCode().equals(r.getIsCommit())) {
                sharepointIds.add(r.getId());
            }
        });
        Map<String, Object> paramMap = Maps.newHashMap();
        paramMap.put("sapImageIds", sapImageIds);
        // The commit flags are updated before the message is queued, so they are already set even
        // if sending fails.
        updateImageCommit(paramMap, null, null, null, DateHelp.getNowDate());
        Map<String, Object> sendMap = Maps.newHashMap();
        sendMap.put("handleType", Constants.NUMBER_ZERO);
        sendMap.put("sapImageIds", sapImageIds);
        // The key spelling "shareponitIds" is what is sent on the queue and must match the
        // consumer.
        sendMap.put("shareponitIds", sharepointIds);
        sendMap.put("isCover", false);
        sendMap.put("tenantId", tenantId);
        sendMap.put("billCode", billCode);
        sendMap.put("pageCode", "backCommit");
        rabbitmqUtils.sendByDirectExchange("syncImageUploadInfoQueue", sendMap);
    }
}
