/*
 * Contract for the central image store: paged and filtered image queries, image content as
 * streams, counts grouped by integer codes, saving and inserting images, and status changes. The
 * status changes hook images to bills, unhook them, cover or void them, move them, set their level
 * and report returns. Some methods scope by tenantId, others by customerNumber, and a few by image
 * id alone with no tenant in the signature. Most writes return a boolean, and the list writes
 * return the ids of stored images.
 */
package com.calnelor.elephant.wilmar.image.core.domain.image;

import com.calnelor.elephant.basecommon.enums.image.ImageReservedEnum;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.wilmar.image.core.domain.image.bean.ImageSearchBean;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;

import io.vavr.Tuple2;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface ImageService {
    ListResult<ImageEntity> selectImagePage(ImageSearchBean searchBean);

    List<ImageEntity> selectReturnImagesByBillCode(Long tenantId, String billCode, Integer level);

    List<ImageEntity> selectNoRelImageByBatchNoCreateUserId(Long tenantId, String batchNo);

    /**
     * These take a customerNumber where most neighbouring methods take a tenantId, so callers must
     * pass the matching value.
     */
    List<ImageEntity> selectFinishedByBatchNo(Long customerNumber, String batchNo);
    List<ImageEntity> selectFinishedUnhookByBatchNo(Long customerNumber, String batchNo);
    ImageEntity selectFirstByBillCode(Long tenantId, String billCode);

    List<ImageEntity> selectImageByBillCode(Long tenantId, String billCode);

    /**
     * selectNeedOCRImages takes no tenant or filter argument, while selectInOCRImages filters by a
     * status.
     */
    List<ImageEntity> selectNeedOCRImages();

    List<ImageEntity> selectInOCRImages(Integer status);

    List<ImageEntity> selectUnSavedImages(String batchNo);

    List<ImageEntity> selectImages(Long tenantId, List<Long> imageIdList);

    List<Long> selectImageIdsByBillCodes(Long customerNumber, List<String> billCodes);

    /**
     * The caller owns the returned InputStream and should close it once it has been read.
     */
    InputStream getImageStream(Long tenantId, Long imageId);

    InputStream getRealImageStream(Long tenantId, Long imageId, boolean hasExcept);

    ImageEntity selectOne(Long tenantId, Long imageId);

    ImageEntity selectOne(Long imageId);

    ImageEntity selectCoverByBillCode(Long tenantId, String billCode);

    ImageEntity getFileOrderByBillCode(Long customerNumber, String billCode);

    Integer countImagesByCreateUserId(Long createUserId);

    List<ImageEntity> countImagesNoRelByCreateUserId(Long createUserId);

    List<ImageEntity> countImagesNoRelLastDayByCreateUserId(Long createUserId, Integer days);

    long countImageByBillCode(Long customerNumber, String billCode);

    /**
     * Each count map is keyed by an integer code, either image type or rec status, and maps it to
     * the number of images with that code.
     */
    Map<Integer, Long> countImageTypeByBillCode(Long tenantId, String billCode);

    Map<Integer, Long> countRecStatusByBillCode(Long tenantId, String billCode);

    Map<Integer, Long> countRecStatusByTenantId(Long tenantId);

    Map<Integer, Long> countRecStatusByCreateUserId(Long createUserId);

    /**
     * saveImages and the list form of insertImages both return the ids of the stored images.
     */
    List<Long> saveImages(List<ImageEntity> imageEntities);
    /**
     * 拆票
     * @param imageEntity
     * @return
     */
    List<Long> insertImages(ImageEntity imageEntity, List<ImageEntity> resultImageEntities);

    boolean deleteImages(Long tenantId, List<Long> ids);

    boolean coverImage(ImageEntity imageEntity);

    boolean unCoverImage(Long tenantId, Long id);

    /**
     * 作废图片
     */
    boolean updateImagesDeleted(Long tenantId, List<Long> list);

    /**
     * 自动挂号
     * @param tenantId
     * @param batchNo
     * @param list
     * @return
     */
    List<Long> autoHookImages(Long tenantId, String batchNo, List<Long> list, Integer status);

    /**
     * 手动挂号(挂号并绑定票据)
     */
    boolean manualHookImages(Long tenantId, String batchNo, Long billId, List<Long> imageIds);

    /**
     * 非空发票图片签除
     */
    boolean unhookImages(Long tenantId, String batchNo, List<Long> imageIds);

    /**
     * 根据图片ID设置rec_no
     * @param recNo
     * @param imageId
     * @return
     */
    boolean updateImageInRec(Long imageId, String recNo);
    /**
     * 根据图片ID设置image_type
     * @param imageType
     * @param imageId
     * @return
     */
    boolean  updateImageType(Long imageId,Integer imageType);
    /**
     * 更新图片rec状态
     * @param   imageId
     * @return
     */
    boolean updateImageFinishRec(Long imageId);

    /**
     * 设置图片的等级与类型
     */
    boolean updateImageLevel(Long ImageId, Integer type, Long billId, Long userId);

    /**
     * Unlike updateImageLevel, which takes a billId, this method takes the level itself and also
     * sets recNo.
     */
    boolean updateImageTypeAndLevel(Long ImageId, Integer type, Long level, Long userId, String recNo);

    boolean updateImageFileUrl(Long tenantId, Long imageId, String fileUrl, String fileName, Long updateUserId, String updateUserName);

    /**
     * 表身图片回传
     */
    boolean updateImageBackStatus(Long tenantId, List<Long> imageIds, Integer backStatus, Integer backType, String originalValue, Long createUserId, String createUserName);

    boolean moveImage(ImageEntity entity, Integer userId);

    boolean updateImageExceptionStatus(Long customerNumber, Long imageId, Integer status);

    void updateImageFileOrder(Long imageId, String fileOrder);

    boolean updateImageFileUrlLocal(Long imageId, String fileUrlLocal);

    List<ImageEntity> selectOpenApiImages(Long tenantId, ImageReservedEnum reservedEnum, List<String> billCodes);

    List<ImageEntity> selectBillReservedImages(Long tenantId, String billCode, ImageReservedEnum reservedEnum, String remark);

    boolean updateImageSelective(ImageEntity imageEntity);

    List<Long> insertImages(List<ImageEntity> imageUpsertBatchList);

    List<ImageEntity> selectTicketAttachmentAndSalesList(Long tenantId, List<Long> imageIds);

    Integer noFinishRecImageCount(Long tenantId, String batchNo);

    /**
     * Returns a Tuple2 of an Integer and row maps, the same shape
     * EntityServiceWrapper.findByCondition yields on success, so callers can run their own
     * RequestBuilder query.
     */
    Tuple2<Integer, List<Map<String, Object>>> selectImageByRequestBuilder(RequestBuilder builder);

    List<ImageEntity> selectAttachmentsImages(Long tenantId, List<Long> imageIds);

    /**
     * Here type is a String, while the other image type setters take an Integer.
     */
    void handleImageType(Long ImageId, String type) ;

    Integer countFinishedUnhookByBatchNo(Long customerNumber, String batchNo, Integer status);

    String sendOCR(ImageEntity image);
}
