/*
 * Declares the operations on image records that callers compile against: lookups of ImageEntity by
 * tenant, bill code, batch number, creator, file id or image id; counts and per-status or per-type
 * tallies returned as maps; inserts, deletes and status changes that report ids or a boolean; and
 * helpers for image URLs, compression and search statistics. Most methods take the tenant id as
 * their first argument. A few take no arguments at all, such as the OCR and unsaved-image
 * selections, and some take only an image id or a creator id.
 */
package com.calnelor.elephant.image.core.domain.compare.image;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.image.ImageReservedEnum;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchBean;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchResultBean;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.imagesaas.entity.ImageFile;

import io.vavr.Tuple2;

import java.util.List;
import java.util.Map;

public interface CompareImageService {
    /**
     * Paged search driven entirely by the fields of the search bean, with the page wrapped in a
     * ListResult rather than returned as a bare list.
     */
    ListResult<ImageEntity> selectImagePage(ImageSearchBean searchBean);

    List<ImageEntity> selectReturnImagesByBillCode(Long tenantId, String billCode, Integer recStatus);

    List<ImageEntity> selectNoRelImageByBatchNoCreateUserId(Long tenantId,String batchNo);

    List<ImageEntity> selectFinishedByBatchNo(Long tenantId, String batchNo);

    List<ImageEntity> selectFinishedUnhookByBatchNo(Long tenantId, String batchNo);

    ImageEntity selectFirstByBillCode(Long tenantId, String billCode);

    List<ImageEntity> selectImageByBillCode(Long tenantId, String billCode);

    List<ImageEntity> selectNeedOCRImages();

    List<JSONObject> selectInOCRImages();

    List<ImageEntity> selectUnSavedImages();

    List<ImageEntity> selectImages(Long tenantId, List<Long> imageIds);

    List<ImageEntity> selectImagesByFileIds(List<Long> fileIds);

    List<Long> selectImageIdsByBillCodes(Long tenantId, List<String> billCodes);

    /**
     * Two selectOne overloads exist: this one narrows by tenant as well as image id, and the next
     * looks up by image id alone.
     */
    ImageEntity selectOne(Long tenantId, Long imageId);

    ImageEntity selectOne(Long imageId);

    ImageEntity selectCoverByBillCode(Long tenantId, String billCode);

    ImageEntity getFileOrderByBillCode(Long tenantId, String billCode);

    Integer countImagesByCreateUserId(Long createUserId);

    List<ImageEntity> selectBillTicketImage(Long tenantId, String billCode);

    /**
     * Despite the count prefix, this method and the next return the matching entity list, not a
     * number.
     */
    List<ImageEntity> countImagesNoRelByCreateUserId(Long createUserId);

    List<ImageEntity> countImagesNoRelLastDayByCreateUserId(Long createUserId, Integer day);

    long countImageByBillCode(Long tenantId, String billCode);

    Map<Integer, Long> countImageTypeByBillCode(Long tenantId, String billCode);

    Map<Integer, Integer> countRecStatusByBillCode(Long tenantId, String billCode, String billNo);

    Map<Integer, Integer> countRecStatusByCreateUserId(Long createUserId);

    List<Long> saveImages(List<ImageEntity> entities);

    /**
     * This overload receives a single entity beside the list to insert; insertImagesForMap has the
     * same pairing with JSON rows in place of entities.
     */
    List<Long> insertImages(ImageEntity entities, List<ImageEntity> images);

    List<Long> insertImages(List<ImageEntity> images);

    boolean deleteImages(Long tenantId, List<Long> imageIds);

    boolean deleteImages(List<Long> imageIds);


    boolean coverImage(ImageEntity image);

    boolean unCoverImage(Long tenantId, Long imageId);

    boolean updateImagesDeleted(Long tenantId, List<Long> imageIds);

    List<Long> autoHookImages(Long tenantId, BaseBillEntity bill, List<Long> imageIds, Integer type);

    boolean manualHookImages(Long tenantId, String tableCode, Long billId, List<Long> imageIds, Long operatorId, String operator, String remark);

    boolean unhookImages(Long tenantId, String tableCode, List<Long> imageIds);

    boolean updateImageInRec(Long tenantId, String billCode);

    boolean updateImageType(Long imageId, Integer type);

    boolean updateImageFinishRec(Long imageId);

    boolean updateImageFileUrl(Long imageId, Long fileId, String fileUrl, String previewUrl, Long tenantId, String operator);

    /**
     * Takes the new status together with an oldStatus, plus the operator's id and name and a
     * remark, all in one call.
     */
    boolean updateImageBackStatus(Long tenantId, List<Long> imageIds, Integer status,
                                  Integer oldStatus, String remark, Long userId, String userName);
    boolean moveImage(ImageEntity image, Integer move);

    boolean updateImageExceptionStatus(Long tenantId, Long id,  Integer status);

    void updateImageFileOrder(Long id, String imageFileOrder);

    boolean updateImageFileUrlLocal(Long imageId, String localUrl);

    List<ImageEntity> selectOpenApiImages(Long tenantId, ImageReservedEnum statusEnum, List<String> billCode);

    List<ImageEntity> selectBillReservedImages(Long tenantId, String billCode, ImageReservedEnum finish, String invoice);

    boolean updateImageSelective(ImageEntity image);

    List<ImageEntity> selectTicketAttachmentAndSalesList(Long imageId, List<Long> ids);

    Integer noFinishRecImageCount(Long tenantId, String billCode);

    /**
     * Returns a pair of an Integer and a list of raw field maps, the same Tuple2 shape that
     * EntityServiceWrapper.findByCondition yields in the dictionary service below.
     */
    Tuple2<Integer,List<Map<String,Object>>> selectImageByRequestBuilder(RequestBuilder requestBuilder);

    Integer updateByParam(Long tenantId, JSONObject jsonObject);

    List<Long> saveForMap(List<JSONObject> jsonObjects);

    Integer updateByCondition(RequestBuilder builder, Map<String, Object> data);

    Integer countImage(Long tenantId, List<String> imageIds);

    List<ImageEntity> selectCoversByBillCode(Long tenantId, String billCode);

    String getImageUrl(ImageEntity image);

    /**
     * Two imageCompress overloads exist: this one also accepts a thumbnail string and an
     * ImageFile, while the next takes only the tenant, image id and path; both return a String.
     */
    String imageCompress(final Long tenantId, final Long imageId, final String imagePath, final String thumImgString, final ImageFile file);

    String imageCompress(final Long tenantId, final Long imageId, final String imagePath);

    ImageSearchResultBean statisticalAmount(ImageSearchBean imageSearchBean);

    List<Long> insertImagesForMap(ImageEntity conditionEntity, List<JSONObject> jsonObjects);

    long countBillImageCover(ImageSearchBean imageSearchBean);
}
