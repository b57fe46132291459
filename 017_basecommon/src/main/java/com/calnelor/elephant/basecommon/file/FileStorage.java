package com.calnelor.elephant.basecommon.file;

import java.io.InputStream;

/**
 * 文件存储接口
 * <p/>
 * 文件存储仓库实现接口，{@link #uploadFileByInputStream}文件上传方法，{@link #getFileInputStream} 根据文件ID下载文件，
 * {@link #getFileUrl} 根据文件ID获取文件地址{@link #deleteFiles} 根据文件ID删除文件
 */
public interface FileStorage {

    /**
     * 获取文件下载地址
     *
     * @param key 文件key
     * @return 文件下载地址
     */
    String getFileUrl(String key);

    /**
     * 下载文件
     *
     * @param key 文件key
     * @return 文件流
     */
    InputStream getFileInputStream(String key);

    /**
     * 上传文件
     *
     * @param key   文件key
     * @param input 文件流
     * @return 上传成功后的文件key
     */
    String uploadFileByInputStream(String key, InputStream input);

    //文件删除，支持删除多个
    boolean deleteFiles(String... keys);


}
