/*
 * Implements FileStorage on one OSS bucket. The constructor builds a single client from the
 * configured endpoint and credentials. Every method sends its request through that shared client
 * with the configured bucket, and shutdown releases the client when Spring destroys the bean. Keys
 * pass through unchanged, so the key given to upload is the one later used to link, read or
 * delete.
 */
package com.calnelor.elephant.basecommon.file.oss;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.calnelor.elephant.basecommon.file.FileStorage;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * 阿里云OSS存储，filestorage.updateType=OSS 时启用
 */
@Component
@ConditionalOnProperty(name = "filestorage.updateType", havingValue = "OSS")
public class OSSUtils implements FileStorage {

    /**
     * Built once in the constructor and shared by every call until shutdown closes it.
     */
    private final OSS ossClient;

    private final String bucketName;

    /**
     * 文件访问地址的有效期（秒）
     */
    private final long urlExpireSeconds;

    public OSSUtils(@Value("${filestorage.oss.endpoint}") String endpoint,
                    @Value("${filestorage.oss.accessKeyId}") String accessKeyId,
                    @Value("${filestorage.oss.accessKeySecret}") String accessKeySecret,
                    @Value("${filestorage.oss.bucketName}") String bucketName,
                    @Value("${filestorage.oss.urlExpireSeconds:3600}") long urlExpireSeconds) {
        this.ossClient = new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);
        this.bucketName = bucketName;
        this.urlExpireSeconds = urlExpireSeconds;
    }

    @Override
    public String getFileUrl(String key) {
        // Expiry is now plus urlExpireSeconds converted to milliseconds. With the default 3600
        // that is now + 3,600,000 ms, after which the signed URL stops working.
        return ossClient.generatePresignedUrl(bucketName, key, new Date(System.currentTimeMillis() + urlExpireSeconds * 1000)).toString();
    }

    /**
     * 文件不存在时返回null
     */
    @Override
    public InputStream getFileInputStream(String key) {
        // Two requests are made, an existence check and then the read. The caller must close the
        // returned content stream.
        return ossClient.doesObjectExist(bucketName, key) ? ossClient.getObject(bucketName, key).getObjectContent() : null;
    }

    @Override
    public String uploadFileByInputStream(String key, InputStream input) {
        ossClient.putObject(bucketName, key, input);
        return key;
    }

    @Override
    public boolean deleteFiles(String... keys) {
        // All keys go in one batch request, and true is returned whenever the call does not throw.
        ossClient.deleteObjects(new DeleteObjectsRequest(bucketName).withKeys(Arrays.asList(keys)));
        return true;
    }

    @PreDestroy
    public void shutdown() {
        ossClient.shutdown();
    }
}
