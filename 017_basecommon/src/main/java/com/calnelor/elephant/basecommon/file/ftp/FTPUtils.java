/*
 * FTP backend for file storage. It splits each key at its last slash into a directory and a file
 * name, then passes them to FtpHelp together with the host, port and credentials from FTPSettings.
 * Building a URL is not supported.
 */
package com.calnelor.elephant.basecommon.file.ftp;

import com.calnelor.elephant.basecommon.file.FileStorage;
import com.calnelor.elephant.basecommon.help.FtpHelp;

import java.io.File;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * FTP上传
 */
@Component
public class FTPUtils implements FileStorage {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private FTPSettings ftpSettings;

    @Override
    public String getFileUrl(String key) {
        throw new UnsupportedOperationException("暂不支持");
    }

    @Override
    public InputStream getFileInputStream(String key) {
        // The key must contain a slash, because lastIndexOf returns -1 otherwise and substring(0,
        // -1) throws; e.g. a/b/c.txt gives directory a/b and name c.txt under the base path.
        int index = key.lastIndexOf("/");
        String path = ftpSettings.getBasePath() + File.separator + key.substring(0, index);
        String fileName = key.substring(index + 1);
        return FtpHelp.downloadFile(ftpSettings.getHost(), ftpSettings.getPort(), ftpSettings.getUserName(), ftpSettings.getPassWord(),
                path, fileName);
    }

    @Override
    public String uploadFileByInputStream(String key, InputStream content) {
        int index = key.lastIndexOf("/");
        String path = key.substring(0, index);
        String fileName = key.substring(index + 1);

        // Unlike download and delete, this passes the base path and the relative directory to
        // FtpHelp separately; the key is returned unchanged as the stored key.
        FtpHelp.uploadFile(ftpSettings.getHost(), ftpSettings.getPort(), ftpSettings.getUserName(), ftpSettings.getPassWord(),
                ftpSettings.getBasePath() + File.separator, path, fileName, content);
        return key;
    }


    @Override
    public boolean deleteFiles(String... keys) {
        // Keeps deleting after a failure and returns false if any delete failed; an empty key list
        // returns true.
        boolean result = true;
        for (String key : keys) {
            int index = key.lastIndexOf("/");
            String path = ftpSettings.getBasePath() + File.separator + key.substring(0, index);
            String fileName = key.substring(index + 1);

            boolean deleted = FtpHelp.deleteFile(ftpSettings.getHost(), ftpSettings.getPort(), ftpSettings.getUserName(), ftpSettings.getPassWord(),
                    path, fileName);
            if (!deleted) {
                result = false;
            }
        }
        return result;
    }
}
