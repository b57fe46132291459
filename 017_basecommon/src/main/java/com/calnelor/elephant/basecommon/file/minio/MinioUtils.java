/*
 * Stores, fetches, links to and deletes files in one MinIO bucket as the FileStorage
 * implementation, created only when filestorage.updateType is MINIO. The constructor builds one
 * MinioClient from the endpoint and credential properties, and every method addresses objects by
 * key within bucketName. Each failure is rethrown as ElephantException with the original cause
 * attached.
 */
package com.calnelor.elephant.basecommon.file.minio;

import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.file.FileStorage;

import io.minio.GetObjectArgs;
import io.minio.GetPresignedObjectUrlArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.errors.ErrorResponseException;
import io.minio.http.Method;

import java.io.InputStream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * MinIO存储，filestorage.updateType=MINIO 时启用
 */
@Component
@ConditionalOnProperty(name = "filestorage.updateType", havingValue = "MINIO")
public class MinioUtils implements FileStorage {

    private final MinioClient minioClient;

    private final String bucketName;

    /**
     * 文件访问地址的有效期（秒）
     */
    private final int urlExpireSeconds;

    /**
     * urlExpireSeconds falls back to 3600, so links last one hour unless set; the other four
     * properties have no default, and startup fails if any is missing.
     */
    public MinioUtils(@Value("${filestorage.minio.endpoint}") String endpoint,
                      @Value("${filestorage.minio.accessKey}") String accessKey,
                      @Value("${filestorage.minio.secretKey}") String secretKey,
                      @Value("${filestorage.minio.bucketName}") String bucketName,
                      @Value("${filestorage.minio.urlExpireSeconds:3600}") int urlExpireSeconds) {
        this.minioClient = MinioClient.builder().endpoint(endpoint).credentials(accessKey, secretKey).build();
        this.bucketName = bucketName;
        this.urlExpireSeconds = urlExpireSeconds;
    }

    @Override
    public String getFileUrl(String key) {
        try {
            // The URL carries a signature valid for urlExpireSeconds, so a plain GET can fetch the
            // object without credentials until it expires.
            return minioClient.getPresignedObjectUrl(GetPresignedObjectUrlArgs.builder()
                    .method(Method.GET).bucket(bucketName).object(key).expiry(urlExpireSeconds).build());
        } catch (Exception e) {
            throw new ElephantException("获取文件地址失败", e);
        }
    }

    /**
     * 文件不存在时返回null
     */
    @Override
    public InputStream getFileInputStream(String key) {
        try {
            return minioClient.getObject(GetObjectArgs.builder().bucket(bucketName).object(key).build());
        } catch (ErrorResponseException e) {
            // Only the NoSuchKey error code maps to null; any other error reply from the server,
            // such as a refused access, still throws.
            if ("NoSuchKey".equals(e.errorResponse().code())) {
                return null;
            }
            throw new ElephantException("下载文件失败", e);
        } catch (Exception e) {
            throw new ElephantException("下载文件失败", e);
        }
    }

    @Override
    public String uploadFileByInputStream(String key, InputStream input) {
        try {
            // Size -1 tells the client the length is unknown, so it uploads in 10 MiB parts until
            // the stream ends; the key given is returned as the stored name.
            minioClient.putObject(PutObjectArgs.builder().bucket(bucketName).object(key).stream(input, -1, 10 * 1024 * 1024).build());
            return key;
        } catch (Exception e) {
            throw new ElephantException("上传文件失败", e);
        }
    }

    @Override
    public boolean deleteFiles(String... keys) {
        try {
            // Keys are removed one at a time. On the first failure the loop stops, earlier keys
            // stay removed and later ones are not tried. With no keys the method returns true at
            // once.
            for (String key : keys) {
                minioClient.removeObject(RemoveObjectArgs.builder().bucket(bucketName).object(key).build());
            }
            return true;
        } catch (Exception e) {
            throw new ElephantException("删除文件失败", e);
        }
    }
}
