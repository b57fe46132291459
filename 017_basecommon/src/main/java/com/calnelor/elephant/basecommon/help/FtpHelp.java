/*
 * Each public method opens its own FTPClient through login, works in the target directory and
 * closes the session in finally, so no connection is shared between calls or threads. login sets
 * UTF-8 control encoding, passive mode and binary transfers. IOExceptions become ElephantException
 * with a message naming the operation.
 */
package com.calnelor.elephant.basecommon.help;

import com.calnelor.elephant.basecommon.exception.ElephantException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * FTP上传、下载、删除，每次调用单独登录
 */
public class FtpHelp {

    /**
     * 上传到 basePath + filePath/fileName，目录不存在时逐级创建
     */
    public static boolean uploadFile(String host, int port, String userName, String passWord, String basePath,
                                     String filePath, String fileName, InputStream input) {
        FTPClient ftp = login(host, port, userName, passWord);
        try {
            // No separator is inserted, so basePath and filePath must carry their own slashes.
            String dir = basePath + filePath;
            if (!ftp.changeWorkingDirectory(dir)) {
                StringBuilder path = new StringBuilder();
                // Builds the path one level at a time, creating each missing level. For example,
                // "/data" + "/img/a" splits into "", "data", "img" and "a", and checks "/",
                // "/data/", "/data/img/" and "/data/img/a/". The leading empty part adds the root
                // slash.
                for (String part : dir.split("/")) {
                    if (part.isEmpty()) {
                        path.append("/");
                        continue;
                    }
                    path.append(part).append("/");
                    if (!ftp.changeWorkingDirectory(path.toString())) {
                        ftp.makeDirectory(path.toString());
                    }
                }
                ftp.changeWorkingDirectory(dir);
            }
            // The file is stored relative to the working directory just entered, and a server
            // refusal comes back as false.
            return ftp.storeFile(fileName, input);
        } catch (IOException e) {
            throw new ElephantException("FTP上传失败", e);
        } finally {
            close(ftp);
        }
    }

    /**
     * 文件不存在时返回null
     */
    public static InputStream downloadFile(String host, int port, String userName, String passWord, String filePath, String fileName) {
        FTPClient ftp = login(host, port, userName, passWord);
        try {
            if (!ftp.changeWorkingDirectory(filePath)) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole file is buffered in memory so the returned stream stays readable after
            // finally closes the connection.
            return ftp.retrieveFile(fileName, out) ? new ByteArrayInputStream(out.toByteArray()) : null;
        } catch (IOException e) {
            throw new ElephantException("FTP下载失败", e);
        } finally {
            close(ftp);
        }
    }

    public static boolean deleteFile(String host, int port, String userName, String passWord, String filePath, String fileName) {
        FTPClient ftp = login(host, port, userName, passWord);
        try {
            if (!ftp.changeWorkingDirectory(filePath)) {
                return false;
            }
            return ftp.deleteFile(fileName);
        } catch (IOException e) {
            throw new ElephantException("FTP删除失败", e);
        } finally {
            close(ftp);
        }
    }

    private static FTPClient login(String host, int port, String userName, String passWord) {
        FTPClient ftp = new FTPClient();
        try {
            // Set before connect so the control connection sends non-ASCII file names as UTF-8.
            ftp.setControlEncoding("UTF-8");
            ftp.connect(host, port);
            if (!ftp.login(userName, passWord)) {
                throw new ElephantException("FTP登录失败");
            }
            ftp.enterLocalPassiveMode();
            // Binary mode keeps bytes unchanged instead of translating line endings.
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            return ftp;
        } catch (IOException e) {
            close(ftp);
            throw new ElephantException("FTP连接失败", e);
        }
    }

    private static void close(FTPClient ftp) {
        try {
            // Errors during logout or disconnect are swallowed so cleanup cannot replace the
            // operation's result or exception.
            if (ftp.isConnected()) {
                ftp.logout();
                ftp.disconnect();
            }
        } catch (IOException ignored) {
        }
    }
}
