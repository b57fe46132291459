package com.calnelor.elephant.image.core.business.infrastructure.port;

import java.io.InputStream;

import org.springframework.http.MediaType;

/**
 * File port; every operation is scoped by tenant, and most also by company.
 */
public interface FileService {
    /**
     * 获取文件信息
     *
     * @param tenantId
     * @param fileId
     * @return
     */
    String getFileUrl(Long tenantId, Long companyId, Long fileId);

    /**
     * 获取文件输入流
     *
     * @param tenantId
     * @param fileId
     * @return
     */
    InputStream getFileInputStream(Long tenantId, Long companyId, String fileId);

    /**
     * 上传文件（不生成原图）
     *
     * @param tenantId
     * @param companyId
     * @param fileName
     * @param stream
     * @return 返回新建fileId
     */
    Long uploadFile(Long tenantId, Long companyId, String fileName, InputStream stream);

    /**
     * 上传影像
     *
     * @param tenantId
     * @param companyId
     * @param fiileName
     * @param stream
     * @param fileType
     * @return 返回新建fileId
     */
    Long uploadFile(Long tenantId, Long companyId, String fiileName, InputStream stream,Integer fileType);


    /**
     * 根据文件流上传文件
     * @param tenantId
     * @param companyId
     * @param fileName
     * @param stream
     * @param fileType
     * @return 返回新建fileId
     */
     Long uploadFileByInputStream(Long tenantId, Long companyId, String fileName, InputStream stream,Integer fileType);

    /**
     * 删除服务器文件
     *
     * @param tenantId
     * @param fileIds
     * @return
     */
    boolean deleteFiles(Long tenantId, Long... fileIds);

    /**
     * 获取MediaType
     *
     * @param fileName
     * @return
     */
    MediaType mediaType(String fileName);
}
