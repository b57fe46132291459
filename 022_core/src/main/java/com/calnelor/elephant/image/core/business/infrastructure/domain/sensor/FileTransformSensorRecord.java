/*
 * Carries one record of a file-to-image conversion as plain data: where the image came from, file
 * type and page, image count, the service's status code and message, request and response times
 * with time spent, and the channel and tenant involved.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain.sensor;

import java.io.Serializable;
import java.util.Date;
import lombok.Builder;
import lombok.Data;

/**
 * Lombok generates accessors, equals, hashCode and toString, and the builder supplies the
 * all-arguments constructor, so instances are normally created through builder() rather than a
 * no-argument constructor.
 */
@Data
@Builder
public class FileTransformSensorRecord implements Serializable {

  /**
   * 图片来源
   */
  private String imageSource;
  /**
   * 文件类型
   */
  private String fileType;
  /**
   * 文件页码
   */
  private Integer fileNum;
  /**
   * 转换类型
   */
  private String transformType;
  /**
   * 图片数量
   */
  private Integer imageNum;
  /**
   * 服务状态码
   */
  private String meleteCode;
  /**
   * 服务返回信息
   */
  private String meleteMessage;
  /**
   * 上送状态
   */
  private Integer imageStep;
  /**
   * 上送时间
   */
  private Date imageRequestTime;
  /**
   * 返回时间
   */
  private Date imageResponseTime;
  /**
   * 耗时
   */
  private Integer spendTime;
  /**
   * 上送消息返回方式
   */
  private String resultResponseWay;
  /**
   * 转换状态
   */
  private String transformStatus;
  /**
   * 渠道名
   */
  private String channel;
  /**
   * 租户code
   */
  private String tenantCode;
  /**
   * 租户名称
   */
  private String tenantName;
  /**
   * 错误信息
   */
  private String error;

}
