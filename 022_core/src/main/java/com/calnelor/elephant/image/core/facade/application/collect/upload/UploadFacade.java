package com.calnelor.elephant.image.core.facade.application.collect.upload;

import com.calnelor.elephant.image.core.business.application.collect.task.domain.FileTransformTypeConfig;
import com.calnelor.elephant.image.core.facade.dto.upload.UploadImageDto;
import com.calnelor.elephant.image.core.facade.dto.upload.UploadImageRequestDto;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.ImageFile;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.Map;

/**
 * Upload flow for images: build the Image and ImageFile from the request, fill in system fields,
 * then execute the upload against the bill configuration.
 */
public interface UploadFacade {

    /**
     * 获取上传影像地址
     */
    String getUploadImageUrl(Long fileConfigId, Long tenantId, String imageInfoId, String fileName, ImageFile currentImageFile);

    /**
     * Saves an attachment ticket for the image from the values in hashMap, under the entity named
     * by entityCode.
     */
    Long saveTicketAttach(Image image, Map<String, Object> hashMap, String entityCode);
    /**
     * 获取插入的影像
     * @param tenantId
     * @param fileConfigId
     * @param fileTicket
     * @param batchNo
     */
    Image getInsertImage(Long tenantId, Long fileConfigId, String fileTicket, String batchNo);

    /**
     * 初始化影像
     * @param uploadImageRequestDto
     */
    Image initImage(UploadImageRequestDto uploadImageRequestDto);

    /**
     * 初始化影像文件
     * @param uploadImageRequestDto
     */
    ImageFile initImageFile(UploadImageRequestDto uploadImageRequestDto);

    /**
     * 上传
     * @param fileConfig
     * @param batchNo
     * @param currentImage
     * @param currentImageFile
     * @param fileTransformConfig
     */
    Long executeUpload(BaseBill fileConfig, String batchNo, Image currentImage, ImageFile currentImageFile, FileTransformTypeConfig fileTransformConfig);

    /**
     * Same as the five-argument executeUpload, with an extra params map passed through to the
     * upload.
     */
    Long executeUpload(BaseBill fileConfig, String batchNo, Image currentImage, ImageFile currentImageFile, FileTransformTypeConfig fileTransformConfig, Map<String, Object> params);

    /**
     * 更新影像名称顺序
     * @param fileConfigId
     * @param fileTicket
     * @param fileOrder
     * @param newName
     */
    String updateFileOrder(Long fileConfigId, String fileTicket, int fileOrder, String newName);

    /**
     * 校验zip解压后的文件合规性（是否支持的类型等）
     * @param importImageDtoList
     * @param fileConfigId
     */
    List<UploadImageDto> checkZipFile(List<UploadImageDto> importImageDtoList, Long fileConfigId);

    /**
     * 初始化系统值
     * @param dto
     * @param details
     */
    void initSystemField(UploadImageRequestDto dto, IAuthorizedUser details);

    /**
     * Runs the bill check again for the given file config and file ticket, using criteria and
     * billType.
     */
    void reCheckBill(Long fileConfigId, String fileTicket, String criteria, String billType);
}
