/*
 * Streams tenant images to an OutputStream, either one file or several as a ZIP, and adds a text
 * watermark when the tenant's watermark config is enabled. Each public method loads the images
 * with their bill and ticket, builds a WatermarkContext for the download scene, gets the watermark
 * text from WatermarkConfig, and passes it to renderWaterMark. renderWaterMark resolves the file
 * URL through getUrl, then uses the image watermark utility, the PDF watermark utility or a plain
 * download, and returns the file type. The ZIP methods buffer every file in memory before
 * DownloadService writes the archive, while the single-file methods write straight to the caller's
 * stream.
 */
package com.calnelor.elephant.image.core.facade.application.push.download;

import com.calnelor.elephant.basecommon.help.image.ImageUtils;
import com.calnelor.elephant.basecommon.help.image.WaterMarkBO;
import com.calnelor.elephant.basecommon.help.pdf.PdfUtil;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.bill.service.BillService;
import com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.elephant.image.core.business.application.config.common.domain.WatermarkConfig;
import com.calnelor.elephant.image.core.business.application.config.common.domain.WatermarkContext;
import com.calnelor.elephant.image.core.business.application.config.common.domain.WatermarkScene;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.application.push.download.domain.DownloadItem;
import com.calnelor.elephant.image.core.business.application.push.download.service.DownloadService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.elephant.image.core.business.infrastructure.port.FileService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.imagesaas.dict.ImageType;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class DownloadFacadeImpl implements DownloadFacade {

    private static final Logger log = LoggerFactory.getLogger(DownloadFacadeImpl.class);

    private final ImageService imageService;

    private final FileService fileService;

    private final DownloadService downloadService;

    private final ImageFileService imageFileService;

    private final TicketService ticketService;

    private final ConfigService configService;

    private final BillService billService;

    /**
     * A value starting with "http" is returned unchanged; any other value is parsed as a numeric
     * file id, its URL is fetched from FileService, and "//public" is collapsed to "/public". A
     * non-numeric id or a FileService failure is logged and returns null, but a null url throws
     * before the try.
     */
    private String getUrl(Long tenantId, Long userId, String url) {
        if (url.startsWith("http")) {
            return url;
        }
        try {
            return this.fileService.getFileUrl(tenantId, userId, Long.parseLong(url)).replace("//public", "/public");
        } catch (Exception e) {
            log.error(String.format("获取url异常:%s", url), e);
            return null;
        }
    }

    @Override
    public void downloadZIPImagesByBillCode(IAuthorizedUser user, List<String> billCodes, OutputStream os, boolean isCompare) {
        // isCompare switches the image, ticket and bill entity codes together, so all three
        // lookups read the same side.
        String imageBoCode = isCompare ? EntityMeta.CompareImage.code() : EntityMeta.Image.code();
        String ticketBoCode = isCompare ? EntityMeta.CompareTicket.code() : EntityMeta.Ticket.code();
        String billBoCode = isCompare ? EntityMeta.CompareBaseBill.code() : EntityMeta.BaseBill.code();

        List<Image> images = imageService.selectImageByBillCode(user.getTenantId(), billCodes, imageBoCode);
        // With no images this method returns before downloadZIP, so it writes nothing to os.
        if (ValidatorUtil.isEmpty(images)) {
            return;
        }
        List<Long> imageIds = images.stream().map(Image::getId).collect(Collectors.toList());
        // Tickets are keyed by image id, and when an image has several tickets toMap keeps the
        // first one for the watermark.
        Map<Long, Ticket> ticketMap = ticketService.selectBaseTicketByImageIds(user.getTenantId(), imageIds, ticketBoCode)
                .stream().collect(Collectors.toMap(Ticket::getImageId, Function.identity(), (t1, t2) -> t1));

        // Bills are keyed by bill code, and the first bill wins on duplicates. An image whose bill
        // is not found gets a null bill in its context.
        Map<String, Map<String, Object>> billMap = billService.selectBillByBillCodes(user.getTenantId(), billCodes, billBoCode).stream()
                .collect(Collectors.toMap(map -> MapUtils.getString(map, EntityMeta.BaseBill.BILL_CODE.code()), Function.identity(), (t1, t2) -> t1));

        //水印配置
        WatermarkConfig watermarkConfig = configService.selectDictObj(user.getTenantId(), DictEnum.WATERMARK_CONFIG.getCode(), WatermarkConfig.class);

        // The config is read once per call and shared by all images. A null or disabled config
        // leaves the watermark null, so each file is downloaded unchanged.
        List<DownloadItem> items = images.stream().map(image -> {
            // 水印内容
            String watermark = null;
            if (watermarkConfig != null && watermarkConfig.enable()) {
                WatermarkContext context = new WatermarkContext();
                context.setUserInfo(user);
                context.setImage(image.toOQSMap());
                context.setBill(billMap.get(image.getBillCode()));
                Optional.ofNullable(ticketMap.get(image.getId())).ifPresent(ticket -> context.setTicket(ticket.toOQSMap()));
                context.setScene(WatermarkScene.download);
                watermark = watermarkConfig.watermark(context);
            }

            // Each file is rendered into its own buffer because a ZIP entry needs both its name
            // and its bytes, so memory use grows with the total size of the images.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String fileType = renderWaterMark(user, watermark, image, baos);
            // Entries are grouped into one folder per bill: bill "B1" and image 42 give "B1", then
            // the separator, then "42" and the file type. File.separator comes from the host
            // system, so it is a backslash on Windows.
            String fileName = image.getBillCode() +  File.separator +  image.getId() + fileType;
            return new DownloadItem(fileName, baos.toByteArray());
        }).collect(Collectors.toList());
        downloadService.downloadZIP(items, os);
    }

    @Override
    public void downloadZIPImagesByImageId(IAuthorizedUser user, List<Long> imageIds, OutputStream os) {
        // Unlike the bill-code variant, this method always uses the non-compare entity codes.
        List<Image> images = imageService.selectImages(user.getTenantId(), imageIds, EntityMeta.Image.code());
        if (ValidatorUtil.isEmpty(images)) {
            return;
        }
        Map<Long, Ticket> ticketMap = ticketService.selectBaseTicketByImageIds(user.getTenantId(), imageIds, EntityMeta.Ticket.code())
                .stream().collect(Collectors.toMap(Ticket::getImageId, Function.identity(), (t1, t2) -> t1));

        List<String> billCodes = images.stream().map(Image::getBillCode).collect(Collectors.toList());
        Map<String, Map<String, Object>> billMap = new HashMap<>();
        // billCodes holds one entry per image, and any of them may be null; a null code simply
        // finds no bill.
        if (ValidatorUtil.isNotEmpty(billCodes)) {
            billMap.putAll(billService.selectBillByBillCodes(user.getTenantId(), billCodes, EntityMeta.BaseBill.code()).stream()
                .collect(Collectors.toMap(map -> MapUtils.getString(map, EntityMeta.BaseBill.BILL_CODE.code()), Function.identity(), (t1, t2) -> t1)));
        }

        //水印配置
        WatermarkConfig watermarkConfig = configService.selectDictObj(user.getTenantId(), DictEnum.WATERMARK_CONFIG.getCode(), WatermarkConfig.class);

        List<DownloadItem> items = images.stream().map(image -> {
            // 水印内容
            String watermark = null;
            if (watermarkConfig != null && watermarkConfig.enable()) {
                WatermarkContext context = new WatermarkContext();
                context.setUserInfo(user);
                context.setImage(image.toOQSMap());
                context.setBill(billMap.get(image.getBillCode()));
                Optional.ofNullable(ticketMap.get(image.getId())).ifPresent(ticket -> context.setTicket(ticket.toOQSMap()));
                context.setScene(WatermarkScene.download);
                watermark = watermarkConfig.watermark(context);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String fileType = renderWaterMark(user, watermark, image, baos);
            // Entries here sit flat in the archive, each named by its image id plus file type,
            // with no bill folder.
            String fileName = image.getId() + fileType;
            return new DownloadItem(fileName, baos.toByteArray());
        }).collect(Collectors.toList());
        downloadService.downloadZIP(items, os);
    }

    @Override
    public void downloadImage(IAuthorizedUser user, Long imageId, OutputStream os) {
        // If the image is not found, the method returns without writing anything.
        Image image = imageService.getImage(user.getTenantId(), imageId, EntityMeta.Image.code());
        if (image == null) {
            return;
        }
        BaseBill baseBill = null;
        // The bill lookup is skipped when the image has no bill code, so the context's bill stays
        // unset.
        if (ValidatorUtil.isNotEmpty(image.getBillCode())) {
            baseBill = billService.selectBaseBillByCode(user.getTenantId(), image.getBillCode(), EntityMeta.BaseBill.code());
        }

        // 水印内容
        String watermark = null;
        WatermarkConfig watermarkConfig = configService
                .selectDictObj(user.getTenantId(), DictEnum.WATERMARK_CONFIG.getCode(),
                        WatermarkConfig.class);
        if (watermarkConfig != null && watermarkConfig.enable()) {
            WatermarkContext context = new WatermarkContext();
            context.setUserInfo(user);
            context.setImage(image.toOQSMap());
            Optional.ofNullable(baseBill).ifPresent(bill -> context.setBill(bill.toOQSMap()));
            // The ticket is queried only when a watermark will be built, and when there are
            // several tickets the first one returned is used.
            ticketService.selectBaseTicketByImageIds(user.getTenantId(), Arrays.asList(imageId), EntityMeta.Ticket.code())
                    .stream().findFirst().ifPresent(ticket -> context.setTicket(ticket.toOQSMap()));
            context.setScene(WatermarkScene.download);
            watermark = watermarkConfig.watermark(context);
        }
        // Writes straight into the caller's stream, so the file type returned here is not used.
        renderWaterMark(user, watermark, image, os);

    }

    @Override
    public void downloadImageFile(IAuthorizedUser user, Long imageId, OutputStream os) {
        Image image = imageService.getImage(user.getTenantId(), imageId, EntityMeta.Image.code());
        // A null, zero or negative file id, or a missing ImageFile record, makes the method return
        // without writing anything.
        if (image == null || image.getFileId() == null || image.getFileId() <= 0) {
            return;
        }
        ImageFile imageFile = imageFileService.selectOne(image.getFileId());
        if (imageFile == null) {
            return;
        }

        BaseBill baseBill = null;
        if (ValidatorUtil.isNotEmpty(image.getBillCode())) {
            baseBill = billService.selectBaseBillByCode(user.getTenantId(), image.getBillCode(), EntityMeta.BaseBill.code());
        }

        // 水印内容
        String watermark = null;
        WatermarkConfig watermarkConfig = configService
                .selectDictObj(user.getTenantId(), DictEnum.WATERMARK_CONFIG.getCode(),
                        WatermarkConfig.class);
        if (watermarkConfig != null && watermarkConfig.enable()) {
            WatermarkContext context = new WatermarkContext();
            context.setUserInfo(user);
            context.setImage(image.toOQSMap());
            Optional.ofNullable(baseBill).ifPresent(bill -> context.setBill(bill.toOQSMap()));
            ticketService.selectBaseTicketByImageIds(user.getTenantId(), Arrays.asList(imageId), EntityMeta.Ticket.code())
                    .stream().findFirst().ifPresent(ticket -> context.setTicket(ticket.toOQSMap()));
            context.setScene(WatermarkScene.download);
            watermark = watermarkConfig.watermark(context);
        }

        // Setting the image type to _5 and copying the ImageFile URL and suffix makes
        // renderWaterMark read the raw file fields. These setters run after the watermark context
        // was built, so the context holds the image as it was loaded.
        image.setImageType(ImageType._5.getCode());
        image.setFileUrl(imageFile.getFileUrl());
        image.setFileType(imageFile.getFileSuffix());
        renderWaterMark(user, watermark, image, os);
    }

    private String renderWaterMark(IAuthorizedUser user,
                                   String watermark,
                                   Image image,
                                   OutputStream os) {
        // The handle getters are the default source of type and URL, and images of type _5 use the
        // raw fileType and fileUrl fields instead.
        String fileType = image.getFileTypeHandle();
        String fileUrl = image.getFileUrlHandle();
        if (ImageType._5.getCode().equals(image.getImageType())) {
            fileType = image.getFileType();
            fileUrl = image.getFileUrl();
        }
        String url = getUrl(user.getTenantId(), user.getId(), fileUrl);
        // Image types are matched with List.contains, which is case-sensitive, while PDF is
        // compared ignoring case. A non-blank watermark on any other file type goes to the plain
        // download.
        if(StringUtils.isNotBlank(watermark)
                && Arrays.asList(FileTypeEnum.PNG.getCode(), FileTypeEnum.JPG.getCode(), FileTypeEnum.JPEG.getCode()).contains(fileType)
                ) {
            ImageUtils.waterMarkWord(os, new WaterMarkBO(url, watermark, null, null, 30));
        } else if(StringUtils.isNotBlank(watermark)
                && FileTypeEnum.PDF.getCode().equalsIgnoreCase(fileType)
        ){
            PdfUtil.waterMarkWord(os, new WaterMarkBO(url, watermark, null, null, 30));
        }else {
            // This branch is also taken when the watermark is null or blank, whatever the file
            // type, and url is null here when getUrl failed.
            downloadService.download(url, os);
            log.info("无水印：{}", url);
        }
        // The ZIP methods use this file type to build their entry names.
        return fileType;
    }

    /**
     * Spring injects all seven collaborators through this constructor.
     */
    public DownloadFacadeImpl(
            ImageService imageService, FileService fileService, DownloadService downloadService, ImageFileService imageFileService,
            TicketService ticketService, ConfigService configService, BillService billService) {
        this.imageService = imageService;
        this.fileService = fileService;
        this.downloadService = downloadService;
        this.imageFileService = imageFileService;
        this.ticketService = ticketService;
        this.configService = configService;
        this.billService = billService;
    }
}
