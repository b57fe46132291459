package com.calnelor.elephant.image.core.facade.application.compare.collect.upload;

import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformTypeConfig;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.ImageFile;

import java.util.Map;

/**
 * Entry point for uploading compare files; each call stores images, tickets or transform tasks
 * according to the file type.
 */
public interface CompareUploadFacade {

    /**
     * 比对上传
     * @param baseBill
     * @param fileType
     * @param image
     * @param imageFile
     * @param transformConfig
     * @return
     */
    Long executeUpload(BaseBill baseBill, String fileType, Image image, ImageFile imageFile, FileTransformTypeConfig transformConfig);

    /**
     * 比对上传
     * @param baseBill
     * @param fileType
     * @param image
     * @param imageFile
     * @param transformConfig
     * @param transContext
     * @return
     */
    Long executeUpload(BaseBill baseBill, String fileType, Image image, ImageFile imageFile, FileTransformTypeConfig transformConfig, Map<String, Object> transContext);

    /**
     * Does not check the bill here; it only queues a request for the bill to be checked again.
     */
    void reCheckBill(Long tenantId, String tenantCode, String billCode, String source);

}
