/*
 * Declares the operations on image records: queries by tenant, bill code, batch number, ids or
 * file ids; counts; saves and inserts; deletes; and a range of field updates. There are also
 * methods that return a stream or a string for a given image. Most methods take a tenant id
 * together with image ids or a bill code. Results come back as ImageEntity lists, JSONObject rows,
 * raw maps or vavr Tuple2 pairs.
 */
package com.calnelor.elephant.image.core.domain.image;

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

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface ImageService {

    /**
     * Takes a search bean and returns a paged ListResult, unlike the other select methods, which
     * return plain lists.
     */
    ListResult<ImageEntity> selectImagePage(ImageSearchBean image);

    List<ImageEntity> selectReturnImagesByBillCode(Long tenantId, String billCode, Integer billDirectionType);

    List<ImageEntity> selectNoRelImageByBatchNoCreateUserId(Long tenantId, String tagName);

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

    InputStream getImageStream(Long tenantId, Long imageId, Long fileId);

    /**
     * The argument order here is imageId first and tenantId second, the reverse of most methods in
     * this interface. Swapping them compiles without error because both are Long.
     */
    ImageEntity selectOne(Long imageId, Long tenantId);

    /**
     * An overload of selectOne without a tenant id.
     */
    ImageEntity selectOne(Long imageId);

    ImageEntity selectCoverByBillCode(Long tenantId, String billCode);

    ImageEntity getFileOrderByBillCode(Long tenantId, String billCode);

    Integer countImagesByCreateUserId(Long createUserId);

    List<ImageEntity> selectBillTicketImage(Long imageId, String billCode);

    List<ImageEntity> countImagesNoRelByCreateUserId(Long createUserId);

    List<ImageEntity> countImagesNoRelLastDayByCreateUserId(Long createUserId, Integer finishCount);

    long countImageByBillCode(Long tenantId, String billCode);

    /**
     * Both count-map methods key their results by Integer. This one counts with Long values, while
     * countRecStatusByBillCode counts with Integer values.
     */
    Map<Integer, Long> countImageTypeByBillCode(Long tenantId, String billCode);

    Map<Integer, Integer> countRecStatusByBillCode(Long tenantId, String billCode);

    Map<Integer, Integer> countRecStatusByCreateUserId(Long userId);

    List<Long> saveImages(List<ImageEntity> list);

    /**
     * Takes a parent entity plus a list of sub-entities and returns a list of Long ids.
     * insertImagesForMap is the same call with JSONObject sub-entities.
     */
    List<Long> insertImages(ImageEntity parentImage, List<ImageEntity> subImages);

    /**
     * Takes a tenant id; the overload below takes only the id list.
     */
    boolean deleteImages(Long tenantId, List<Long> imageIds);

    boolean deleteImages(List<Long> imageIds);

    boolean coverImage(ImageEntity imageEntity);

    boolean unCoverImage(Long imageId, Long tenantId);

    boolean updateImagesDeleted(Long tenantId, List<Long> imageIds);

    /**
     * Takes a whole bill entity and a split flag and returns a list of ids. manualHookImages
     * instead takes the bill code and bill id separately, with the updating user's id, code and
     * name, and returns a boolean.
     */
    List<Long> autoHookImages(Long tenantId, BaseBillEntity bill, List<Long> imageIds, Integer splitFlag);

    boolean manualHookImages(Long tenantId, String billCode, Long billId, List<Long> imageIds, Long updateUserId, String updateUserCode, String updateUserName);

    boolean unhookImages(Long tenantId, String billCode, List<Long> imageIds);

    boolean updateImageInRec(Long imageId, String itemKey);

    boolean updateImageType(Long imageId, Integer type);

    boolean updateImageTypeAndLevel(Long imageId, Integer type, Long billImageId, Long ticketImageId);

    boolean updateImageFinishRec(Long imageId);

    boolean updateImageFileUrl(Long tenantId, Long imageId, String fileUrl, String fileOrder, Long fileSize, String md5);

    boolean updateImageBackStatus(Long tenantId, List<Long> imageIds, Integer billBackStatus, Integer retViewStatus, String robotUuid, Long userId, String userName);

    boolean moveImage(ImageEntity image, Integer moveFlag);

    boolean updateImageExceptionStatus(Long tenantId, Long imageId, Integer exceptionStatus);

    void updateImageFileOrder(Long id, String fileOrderStr);

    boolean updateImageFileUrlLocal(Long id, String fileUrlLocal);

    List<ImageEntity> selectOpenApiImages(Long tenantId, ImageReservedEnum reservedCode, List<String> billCodeList);

    List<ImageEntity> selectBillReservedImages(Long tenantId, String billCode, ImageReservedEnum reservedCode, String reservedValue);

    boolean updateImageSelective(ImageEntity imageEntity);

    List<ImageEntity> selectTicketAttachmentAndSalesList(Long tenantId, List<Long> imageIds);

    Integer noFinishRecImageCount(Long tenantId, String billCode);

    /**
     * Returns the same Tuple2 shape, an Integer with a list of row maps, that
     * EntityServiceWrapper.findByCondition yields on its Right side.
     */
    Tuple2<Integer, List<Map<String, Object>>> selectImageByRequestBuilder(RequestBuilder reb);

    Integer updateByParam(Long imageId, JSONObject param);

    /**
     * The JSONObject counterpart of saveImages; both return List<Long>.
     */
    List<Long> saveForMap(List<JSONObject> list);

    /**
     * Takes a RequestBuilder condition and a map of field values and returns an Integer, whereas
     * updateByParam targets a single image id.
     */
    Integer updateByCondition(RequestBuilder reb, Map<String, Object> params);

    /**
     * Takes image ids as Strings, unlike selectImages, which takes them as Longs.
     */
    Integer countImage(Long tenantId, List<String> imageIdList);

    List<ImageEntity> selectCoversByBillCode(Long tenantId, String billCode);

    String getImageUrl(ImageEntity image);

    /**
     * The three imageCompress overloads differ only in trailing arguments: without modelCode, with
     * modelCode, and with modelCode plus an ImageFile.
     */
    String imageCompress(Long imageId, Long tenantId, String deType, String modelCode);

    String imageCompress(Long imageId, Long tenantId, String deType);

    String imageCompress(Long imageId, Long tenantId, String deType, String modelCode, ImageFile byImageIdType);

    /**
     * Like imageCompress, but adds an Integer angle argument.
     */
    String imageCompressAndRotate(Long imageId, Long tenantId, String deType, Integer angle);

    ImageSearchResultBean statisticalAmount(ImageSearchBean image);

    List<Long> insertImagesForMap(ImageEntity parentImage, List<JSONObject> subImages);

    long countBillImageCover(ImageSearchBean image);
}
