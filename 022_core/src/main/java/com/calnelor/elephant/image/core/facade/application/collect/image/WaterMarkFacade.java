/*
 * Declares how callers fetch a tenant's watermark settings and produce watermarked copies of
 * images or classified files, either from a URL into a local path or from one stream into another.
 */
package com.calnelor.elephant.image.core.facade.application.collect.image;

import com.calnelor.elephant.image.core.business.application.config.common.domain.WatermarkConfig;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The two lookups mirror WaterMarkService; a config they return is meant to be passed to the
 * download methods, which decide whether to draw anything.
 */
public interface WaterMarkFacade {

  /**
   * 功能描述: 获取水印配置
   */
  WatermarkConfig getWaterMark(IAuthorizedUser authorizedUser);

  /**
   * 功能描述: 获取水印配置
   */
  WatermarkConfig getWaterMark(IAuthorizedUser authorizedUser, ImageEntity imageEntity);

  /**
   * 功能描述: 图片 - 下载图片到本地 - 添加水印.
   */
  void imageDownloadAndAddWaterMark(WatermarkConfig waterMarkConfig, String sourceUrl, String localPath);

  /**
   * 功能描述: 图片 - 下载图片到本地 - 添加水印.
   */
  void imageDownloadAndAddWaterMark(WatermarkConfig waterMarkConfig, InputStream inputStream, OutputStream outputStream);

  /**
   * 功能描述: 影像分类 - 下载图片到本地 - 添加水印.
   */
  void imageFileDownloadAndAddWaterMark(WatermarkConfig waterMarkConfig, String sourceUrl, String localPath);

  /**
   * 功能描述: 影像分类 - 下载图片到本地 - 添加水印.
   */
  void imageFileDownloadAndAddWaterMark(WatermarkConfig waterMarkConfig, InputStream inputStream, OutputStream outputStream);
}
