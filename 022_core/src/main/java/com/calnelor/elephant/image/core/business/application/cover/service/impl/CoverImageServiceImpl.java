/*
 * Resolves a cover image URL for an invoice in three tiers: an image that already exists, else a
 * conversion of the OFD or PDF file, else the tenant's configured empty URL. The first tier reads
 * a stored all-electric image for QC or QS invoice types, or calls the taxware voucher service for
 * other electronic types that carry an invoice code. The conversion tier saves a new image file
 * record and links it to the context's image id. It then hands both to the compare or the ordinary
 * upload facade and returns the config's transforming URL rather than a finished image.
 */
package com.calnelor.elephant.image.core.business.application.cover.service.impl;

import com.google.common.collect.ImmutableMap;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.log.MyThreadLocal;
import com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformTypeConfig;
import com.calnelor.elephant.image.core.business.application.cover.domain.CoverContext;
import com.calnelor.elephant.image.core.business.application.cover.domain.CoverResult;
import com.calnelor.elephant.image.core.business.application.cover.service.CoverImageService;
import com.calnelor.elephant.image.core.business.consts.Constants;
import com.calnelor.elephant.image.core.business.enums.FileHeadTypeEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.taxware.TaxwareResponse;
import com.calnelor.elephant.image.core.business.infrastructure.domain.taxware.VoucherRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.taxware.VoucherResultDTO;
import com.calnelor.elephant.image.core.business.infrastructure.port.TaxwareService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.facade.application.collect.upload.UploadFacade;
import com.calnelor.elephant.image.core.facade.application.compare.collect.upload.CompareUploadFacade;
import com.calnelor.elephant.image.core.facade.dto.upload.UploadImageRequestDto;
import com.calnelor.elephant.image.core.repository.dao.AllElectricVoucherDao;
import com.calnelor.elephant.image.core.repository.model.AllElectricVoucherEntity;
import com.calnelor.elephant.image.core.repository.model.AllElectricVoucherExample;
import com.calnelor.elephant.image.core.util.FileHelpUtils;
import com.calnelor.imagesaas.dict.ImageSource;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.dict.IsPublic;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.xlog.core.model.LogContext;

import feign.FeignException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class CoverImageServiceImpl implements CoverImageService {

  private static final Logger log = LoggerFactory.getLogger(CoverImageServiceImpl.class);

  private final TaxwareService taxwareService;
  private final AllElectricVoucherDao allElectricVoucherDao;
  private final ImageFileService imageFileService;
  private final UploadFacade uploadFacade;
  private final CompareUploadFacade compareUploadFacade;
  private final ImageService imageService;
  private final ConfigSettingsService configSettingsService;

  /**
   * The boolean in CoverResult is true only when the URL came from an existing image; converted
   * and fallback URLs both report false.
   */
  @Override
  public CoverResult coverImage(CoverContext context) {
    // 获取可以直接获取的地址
    String imageUrl = selectUrl(context);
    if (StringUtils.isNotBlank(imageUrl)) {
      return new CoverResult(true, imageUrl);
    }
    // 转换获取
    String coverImageUrl = coverFile(context);
    if (StringUtils.isNotBlank(coverImageUrl)) {
      return new CoverResult(false, coverImageUrl);
    }
    // 默认
    String emptyUrl = configSettingsService.select(context.getTenantId(), EntityMeta.ConfigSettings.EMPTY_URL.code());
    return new CoverResult(false, emptyUrl);
  }

  /**
   * Returns null without an invoice number. A QC or QS invoice goes only to the stored lookup,
   * even when that finds nothing. Other invoices need both an invoice code and a type listed in
   * Constants.ELECTRIC_INVOICE_TYPE to reach the live voucher call.
   */
  private String selectUrl(CoverContext context) {
    if (StringUtils.isBlank(context.getInvoiceNo())) {
      return null;
    }
    // 获取全电图片
    if (Arrays.asList(InvoiceType.QC.getCode(), InvoiceType.QS.getCode()).contains(context.getInvoiceType())) {
      return allElectricImage(context);
    }
    // 获取实时图片
    if (StringUtils.isBlank(context.getInvoiceCode()) || !Constants.ELECTRIC_INVOICE_TYPE.contains(context.getInvoiceType())) {
      return null;
    }
    return voucherImage(context);
  }

  /**
   * Requests the full-page voucher image; an exception, an unsuccessful response or a blank URL
   * yields null, so the caller falls through to conversion.
   */
  private String voucherImage(CoverContext context) {
    VoucherRequest request = VoucherRequest.builder().invoiceCode(context.getInvoiceCode()).invoiceNo(context.getInvoiceNo())
        .pageType(VoucherRequest.PageType.FullPage.name()).build();
    String imageUrl = null;
    try {
      // Stores the tenant id and invoice number through MyThreadLocal before the remote call.
      MyThreadLocal.setObject(context.getTenantId(), context.getInvoiceNo());
      TaxwareResponse<VoucherResultDTO> taxwareResponse = taxwareService.vouchers(context.getTenantCode(), request);
      if (!taxwareResponse.isSuccess()) {
        return null;
      }
      imageUrl = taxwareResponse.getResult().getImageUrl();
      if (StringUtils.isNotBlank(imageUrl)) {
        return imageUrl;
      }
      return null;
    } catch (FeignException.BadRequest e) {
      log.warn("税件生成预览图异常：{}", e.getMessage());
      return null;
    } catch (Exception e) {
      log.error("税件生成预览图异常", e);
      return null;
    }
  }

  private String allElectricImage(CoverContext context) {
    AllElectricVoucherExample example = new AllElectricVoucherExample();
    // Only rows with this invoice number whose OFD preset flag is false qualify.
    example.createCriteria().andInvoiceNoEqualTo(context.getInvoiceNo()).andIsOfdPresetEqualTo(false);
    AllElectricVoucherEntity entity = allElectricVoucherDao.selectOneByExample(example);
    if (entity != null) {
      if (StringUtils.isNotBlank(entity.getImgUrl())) {
        return entity.getImgUrl();
      }
    }
    return null;
  }

  /**
   * Checks in order that some file URL is present, the scene is set and the image id is set; each
   * failure records an error log point and returns null before any record is written.
   */
  private String coverFile(CoverContext context) {
    if (StringUtils.isAllBlank(context.getOfdUrl(), context.getPdfUrl())) {
      LogContext.setLogPoint("error", "没有可使用的转换文件");
      return null;
    }
    if (context.getTransformScene() == null) {
      LogContext.setLogPoint("error", "转换场景为空");
      return null;
    }
    if (context.getImageId() == null) {
      LogContext.setLogPoint("error", "影像未就绪");
      return null;
    }
    // Must run before the upload, because it persists the file record and links it to the image.
    ImageFile imageFile = initImageFile(context);
    // 初始化image 用于任务
    Image image = new Image();
    image.setId(context.getImageId());
    FileTransformTypeConfig fileTransformTypeConfig = imageFileService.getFileTransformTypeConfig(context.getTenantId());
    // An OFD source sends no extra params; a PDF-only source sends pdfToLangImage set to true.
    Map<String, Object> extraParams = StringUtils.isNotBlank(context.getOfdUrl()) ?
        new HashMap<>() : ImmutableMap.of("pdfToLangImage", true);
    // Compare contexts use the compare upload facade; both calls pass null as the first argument.
    if (context.isCompare()) {
      compareUploadFacade.executeUpload(null, imageFile.getFileSuffix(), image, imageFile, fileTransformTypeConfig, extraParams);
    } else {
      uploadFacade.executeUpload(null, imageFile.getFileSuffix(), image, imageFile, fileTransformTypeConfig, extraParams);
    }

    // The upload's outcome is not read here. The returned URL comes from the tenant's transform
    // config and may be blank, which sends coverImage to the empty URL.
    return fileTransformTypeConfig.getTransformingUrl();
  }

  private ImageFile initImageFile(CoverContext context) {
    UploadImageRequestDto uploadImageRequestDto = UploadImageRequestDto.builder().isPublic(IsPublic._0.getCode())
        .imageSource(ImageSource.ANT.getCode()).tenantId(context.getTenantId()).tenantCode(context.getTenantCode())
        .billCode(context.getBillCode()).build();
    ImageFile imageFile = uploadFacade.initImageFile(uploadImageRequestDto);
    // OFD wins over PDF: firstNonBlank picks ofdUrl when it is not blank, and the suffix follows
    // the choice. For example, a blank ofdUrl and a pdfUrl of "a.pdf" give fileUrl "a.pdf" with
    // suffix ".pdf".
    String fileUrl = StringUtils.firstNonBlank(context.getOfdUrl(), context.getPdfUrl());
    String fileSuffix = StringUtils.equals(fileUrl, context.getOfdUrl()) ? ".ofd" : ".pdf";
    imageFile.setFileSuffix(fileSuffix);
    imageFile.setFileUrl(fileUrl);
    imageFile.setIsPublic(IsPublic._0.getCode());
    imageFile.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode().toString());
    imageFile.setSystemOrig(ImageSource._3.getCode());
    imageFile.setTransformScene(context.getTransformScene().getCode());
    // The save returns the new id, which is copied onto the in-memory file so the upload call
    // receives it.
    Long fileId = imageFileService.saveImageFile(imageFile);
    imageFile.setId(fileId);
    if (context.getImageId() != null) {
      Map<String, Object> imageUpdate = new HashMap<>();
      // Both the file id field and the one-to-many image id field get the new file id; compare
      // contexts update the compare image entity instead of the ordinary one.
      imageUpdate.put(EntityMeta.Image.FILE_ID.code(), fileId);
      imageUpdate.put(EntityMeta.Image.IMAGE_FILE_O_T_M_IMAGE_ID.code(), fileId);
      String imageBoCode = context.isCompare() ? EntityMeta.CompareImage.code() : EntityMeta.Image.code();
      imageService.update(context.getImageId(), imageUpdate, imageBoCode);
    }
    return imageFile;
  }

  private String validFileUrl(String ofdUrl, String pdfUrl) {
    // 校验文件，优先使用ofd
    if (StringUtils.isNotBlank(ofdUrl)) {
      FileHeadTypeEnum fileHeadTypeEnum = FileHelpUtils.getFileUrlType(ofdUrl);
      if (FileHeadTypeEnum.OFD == fileHeadTypeEnum) {
        return ofdUrl;
      }
      return pdfUrl;
    }
    return pdfUrl;
  }
}
