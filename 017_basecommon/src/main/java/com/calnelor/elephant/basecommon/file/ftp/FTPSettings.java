/*
 * FTP connection settings bound by Spring from properties under filestorage.ftp, with Lombok
 * generating the accessors.
 */
package com.calnelor.elephant.basecommon.file.ftp;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * FTP配置信息
 */
@Data
@Component
@ConfigurationProperties(prefix = "filestorage.ftp")
public class FTPSettings {
    private String host;
    /**
     * Keeps the standard FTP control port 21 when filestorage.ftp.port is not set.
     */
    private int port = 21;
    private String userName;
    private String passWord;
    private String basePath;
}
