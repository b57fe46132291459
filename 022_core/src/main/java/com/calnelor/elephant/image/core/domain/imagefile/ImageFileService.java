/*
 * Declares the operations on image file records: saving them, finding them by id, task id or
 * tenant plus bill code, deleting them by ids or bill code, and updating them from a fastjson
 * object of fields. It also covers turning a file into an image attachment or ticket record,
 * reading a tenant's transform settings and counting unfinished conversions. The interface holds
 * no state, so each implementation decides how these calls reach storage.
 */
package com.calnelor.elephant.image.core.domain.imagefile;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformTypeConfig;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.imagesaas.entity.ImageFile;

import java.util.List;
import java.util.Map;

public interface ImageFileService {

    Long saveImageFile(ImageFile imageFile);

    ImageFile selectByTaskId(String taskId);

    List<ImageFile> selectByBillCode(Long tenantId, String billCode);

    List<ImageFile> selectNotTransByBillCode(Long tenantId, String billCode);

    List<ImageFile> selectByBillCodeAndFileType(Long tenantId, String billCode, List<String> fileTypes);

    /**
     * Callers get only a boolean back, so they cannot tell how many rows a delete removed.
     */
    boolean deleteImageFileByIds(List<Long> ids);

    boolean deleteImageFileByBillCode(Long tenantId, String billCode);

    boolean updateImageFileByTaskId(String taskId, JSONObject updateUnion);

    boolean updateImageFileById(Long id, JSONObject updateUnion);

    ImageFile selectOne(Long fileId);

    List<ImageFile> selectByFileIds(List<Long> fileIds);

    List<ImageFile> selectFailedFileByIds(List<Long> fileIds);

    /**
     * 统计未完成转换的文件数量
     */
    Integer noFinishTransformCount(Long tenantId, String billCode);

    FileTransformTypeConfig getFileTransformTypeConfig(Long tenantId);

    Long saveFileImageAttachment(Long imageId, ImageFile file, String attachmentName, boolean isSourceImage);

    JSONObject initFileImageAttachment(Long tenantId, ImageFile imageFile, String attachmentName, boolean isSourceFile);

    /**
     * In the implementations shown, the ticket fields come from the image entity and billMap, the
     * record is created under entityCode, and the id the create call returns is passed back.
     */
    Long saveFileTicket(Long imageId, ImageEntity imageEntity, String attachmentName, Map<String, Object> billMap, String entityCode);

    Integer convertFileSuffixType(String tenantCode, String fileUrl);

    List<ImageFile> selectFailedFileByBillCodes(List<String> billCodes);

}
