/*
 * Sits between callers and WaterMarkService: the two lookups pass straight through, and the four
 * download methods use a config to decide whether to draw the watermark text. A config applies
 * only when it is non-null, its enable flag is not the NO code and its content is not empty. A
 * config returned by the service with null content therefore takes the unmarked path. Raster
 * images go through ImageUtils and classified files through PdfUtil, each in a path-based and a
 * stream-based form.
 */
package com.calnelor.elephant.image.core.facade.application.collect.image;

import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.image.ImageUtils;
import com.calnelor.elephant.basecommon.help.image.WaterMarkBO;
import com.calnelor.elephant.basecommon.help.pdf.PdfUtil;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.config.common.domain.WatermarkConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.WaterMarkService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.util.ZipUtils;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class WaterMarkFacadeImpl implements WaterMarkFacade {

  private static final Logger log = LoggerFactory.getLogger(WaterMarkFacadeImpl.class);

 /**
  * The only collaborator; the facade holds no other state.
  */
 private final WaterMarkService waterMarkService;

 public WaterMarkFacadeImpl(WaterMarkService waterMarkService) {
   this.waterMarkService = waterMarkService;
 }

  /**
   * 功能描述: 获取水印配置
   */
  @Override
  public WatermarkConfig getWaterMark(IAuthorizedUser authorizedUser) {
    return waterMarkService.getWaterMark(authorizedUser);
  }

  /**
   * 功能描述: 获取水印配置
   */
  @Override
  public WatermarkConfig getWaterMark(IAuthorizedUser authorizedUser, ImageEntity imageEntity) {
    return waterMarkService.getWaterMark(authorizedUser, imageEntity);
  }

  /**
   * 功能描述: 图片 - 下载图片到本地 - 添加水印.
   */
  @Override
  public void imageDownloadAndAddWaterMark(WatermarkConfig waterMarkConfig, String sourceUrl, String localPath) {
    // The same applicability test as the other download methods, written as its negation; a
    // disabled config or one with empty content falls back to a plain download.
    if (waterMarkConfig == null || YesOrNoEnum.NO.getCode().equals(waterMarkConfig.getWaterMarkEnable()) || ValidatorUtil.isEmpty(waterMarkConfig.getWaterMarkContent())) {
      ZipUtils.downloadImage(sourceUrl, localPath);
    } else {
      // The source URL and the evaluated text go into a WaterMarkBO with two nulls and 30 as the
      // remaining arguments; the PDF methods pass null in that last position.
      ImageUtils.waterMarkWord(localPath, new WaterMarkBO(sourceUrl, waterMarkConfig.getWaterMarkContent(), null, null, 30));
    }
  }

  /**
   * 功能描述: 图片 - 下载图片到本地 - 添加水印.
   */
  @Override
  public void imageDownloadAndAddWaterMark(WatermarkConfig waterMarkConfig, InputStream inputStream, OutputStream outputStream) {
    // When no watermark applies the input is copied to outputStream unchanged.
    if (waterMarkConfig != null && !YesOrNoEnum.NO.getCode().equals(waterMarkConfig.getWaterMarkEnable()) && !ValidatorUtil.isEmpty(waterMarkConfig.getWaterMarkContent())) {
      ImageUtils.waterMarkWord(outputStream, new WaterMarkBO(inputStream, waterMarkConfig.getWaterMarkContent(), null, null, 30));
    } else {
      try {
        // IOUtils.copy reads until the input ends and closes neither stream, so the caller still
        // owns both and must close them.
        IOUtils.copy(inputStream, outputStream);
      } catch (IOException e) {
        // The checked IOException is rethrown unchecked with the original as its cause, because
        // the interface method declares no exceptions.
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * 功能描述: 影像分类 - 下载图片到本地 - 添加水印.
   */
  @Override
  public void imageFileDownloadAndAddWaterMark(WatermarkConfig waterMarkConfig, String sourceUrl, String localPath) {
    // ValidatorUtil.isEmpty takes the place of the null check used in the image variants; when the
    // whole test holds, PdfUtil writes the watermarked result to localPath.
    if (!ValidatorUtil.isEmpty(waterMarkConfig) && !YesOrNoEnum.NO.getCode().equals(waterMarkConfig.getWaterMarkEnable()) && !ValidatorUtil.isEmpty(waterMarkConfig.getWaterMarkContent())) {
      PdfUtil.waterMarkWord(localPath, new WaterMarkBO(sourceUrl, waterMarkConfig.getWaterMarkContent(), null, null, null));
    }
  }

  /**
   * 功能描述: 影像分类 - 下载图片到本地 - 添加水印.
   */
  @Override
  public void imageFileDownloadAndAddWaterMark(WatermarkConfig waterMarkConfig, InputStream inputStream, OutputStream outputStream) {
    if (!ValidatorUtil.isEmpty(waterMarkConfig) && !YesOrNoEnum.NO.getCode().equals(waterMarkConfig.getWaterMarkEnable()) && !ValidatorUtil.isEmpty(waterMarkConfig.getWaterMarkContent())) {
      // Stream form of the PDF watermarking, with the same null trailing arguments as the path
      // form above.
      PdfUtil.waterMarkWord(outputStream, new WaterMarkBO(inputStream, waterMarkConfig.getWaterMarkContent(), null, null, null));
    } else {
      try {
        IOUtils.copy(inputStream, outputStream);
      } catch (IOException e) {
        // Same wrapping as the image stream variant: a failed copy surfaces as a RuntimeException
        // whose cause is the IOException.
        throw new RuntimeException(e);
      }
    }
  }
}
