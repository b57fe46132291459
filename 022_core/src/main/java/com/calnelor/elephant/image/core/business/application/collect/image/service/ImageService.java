/*
 * Declares operations on image records: mapping image info, selecting by id, bill code or query,
 * counting unrecognised images, inserting, bulk creating, updating and deleting. Most calls take a
 * boCode string naming the target entity, so one contract serves several image entities; the
 * listener passes either the plain or the compare image code here.
 */
package com.calnelor.elephant.image.core.business.application.collect.image.service;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.collect.image.domain.MappingResult;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;

import java.util.List;
import java.util.Map;

public interface ImageService {

  MappingResult mapping(Long userId, JSONObject imageInfo);

  List<Image> selectImages(Long userId, List<Long> ids, String boCode);

  List<Image> selectTicketAttachmentAndSalesList(Long userId, List<Long> billIds, String boCode);

  /**
   * 批次未识别影像数量.
   *
   * @param userId 用户标识
   * @param batchNo 批号
   * @param boCode bo标识
   * @return 数量
   */
  Integer noFinishRecImageCount(Long userId, String batchNo, String boCode);

  List<Image> selectImageByBillCode(Long userId, List<String> billCodeList, String boCode);

  Image getImage(Long zero, Long imageId, String boCode);

  List<Image> selectCoverImageList(Long tenantId, String billCode, String boCode);

  /**
   * Uses the same RequestBuilder form as countByParams, so one query can be both read as a
   * DataCollection and counted.
   */
  DataCollection<Image> selectByParams(Long tenantId, RequestBuilder requestBuilder, String boCode);

  /**
   * Applies one field map to every id in the list; the listener reports the returned Integer as
   * the number of images updated.
   */
  Integer updateMulti(List<Long> ids, Map<String, Object> imageUpdate, String boCode);

  /**
   * Unlike the overload above, each map in the list carries its own field values, so records can
   * receive different updates in one call.
   */
  Integer updateMulti(List<Map<String, Object>> list, String boCode);

  List<Long> createMulti(List<Image> images, String boCode);

  Integer deleteMulti(List<Long> imageIds, String boCode);

  Integer countByParams(Long tenantId, RequestBuilder requestBuilder, String boCode);

  Long insert(String boCode, Map<String, Object> entityMap);

  /**
   * 统计批次号&&用户 未识别发票的数量.
   *
   * @param tenantId 租户标识
   * @param userId 用户标识
   * @param batchNo 批次号
   * @return 数量
   */
  Long countNoReCImageByUserIdBatchNo(Long tenantId, String userId, String batchNo);

  /**
   * 未识别图像数量.
   *
   * @param tenantId 租户标识
   * @param billCode 单据code
   * @param boCode bo标识
   * @return 数量
   */
  Long countNoReCImageByBillCode(Long tenantId, String billCode, String boCode);

  Integer update(Long id, Map<String, Object> fieldMap, String boCode);
}
