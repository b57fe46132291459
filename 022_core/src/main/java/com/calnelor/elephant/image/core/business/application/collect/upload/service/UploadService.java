package com.calnelor.elephant.image.core.business.application.collect.upload.service;

import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformTypeConfig;
import com.calnelor.elephant.image.core.business.application.collect.task.enums.TaskTypeEnum;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.ImageFile;

import java.util.List;
import java.util.Map;

/**
 * Upload-side reads and writes on images and tickets; entityCode picks the entity the data is read
 * from or written to.
 */
public interface UploadService {
    /**
     * 根据账单查询图片
     * @param appkeyEntityCode
     * @param tenantId
     * @param billCode
     * @return
     */
    public List<Image> selectCoversByBillCode(String appkeyEntityCode, Long tenantId, String billCode);

    /**
     * 查询图片最大排序
     * @param appkeyEntityCode
     * @param tenantId
     * @param billCode
     * @return
     */
    Image getFileOrderByBillCode(String appkeyEntityCode, Long tenantId, String billCode);

    /**
     * 转换文件为图片并存储
     * @param taskTypeEnum 上传渠道
     * @param imageFile
     * @param fileConfig
     * @param entityCode
     * @param baseBill
     * @param transContext
     * @return
     */
    Long transformAndSaveImage(
            TaskTypeEnum taskTypeEnum,
            ImageFile imageFile,
            FileTransformTypeConfig fileConfig,
            String entityCode,
            BaseBill baseBill, Map<String, Object> transContext);

    /**
     * 保存发票虚拟数据
     * @param image
     * @param imageId
     * @param entityCode
     */
    Long saveTicketVirtual(Image image, Long imageId, String entityCode);

    /**
     * 更新fileorder
     * @param entityCode
     * @param imageId
     * @param fileOrder
     * @param size
     * @return
     */
    String updateFileOrder(String entityCode, Long imageId, String fileOrder, int size);

    /**
     * Builds one attachment ticket from the image; keys in entity are applied last, so they
     * override every field this method sets.
     */
    Long saveTicketAttach(Image image, Map<String, Object> entity, String entityCode);

}
