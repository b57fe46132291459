/*
 * Acts as a front for file storage: it picks one backend (FTP, OSS, MinIO or PaaS) from the
 * filestorage.updateType property on each call and delegates upload, download, URL lookup and
 * deletion to it. Each upload is confirmed by reading the stored file back. URLs for images and
 * PDFs get a response-content-type query parameter appended. It also maps a file type string to a
 * Spring MediaType.
 */
package com.calnelor.elephant.basecommon.file;

import com.calnelor.elephant.basecommon.enums.common.UploadTypeEnum;
import com.calnelor.elephant.basecommon.file.ftp.FTPUtils;
import com.calnelor.elephant.basecommon.file.minio.MinioUtils;
import com.calnelor.elephant.basecommon.file.oss.OSSUtils;
import com.calnelor.elephant.basecommon.file.paas.PaasFileUtils;
import com.calnelor.elephant.basecommon.help.FileUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

/**
 * 文件管理
 *
 */
@Component
public class FileManager {

    /**
     * The first %s is the yyyy/MM/dd date folder and the second is the file name, so a.pdf is
     * stored under elephant/<today as yyyy/MM/dd>/a.pdf.
     */
    private static final String UPLOAD_FILE_PATH = "elephant/%s/%s";

    /**
     * Must name an UploadTypeEnum constant; valueOf throws IllegalArgumentException for any other
     * text, which makes every storage call fail.
     */
    @Value("${filestorage.updateType:}")
    private String updateType;
    /**
     * Backends are optional beans, so the selected backend's bean must exist; otherwise
     * getFileStorage returns null and the delegating call throws NullPointerException.
     */
    @Autowired(required = false)
    private OSSUtils ossUtils;
    @Autowired(required = false)
    private FTPUtils ftpUtils;
    @Autowired(required = false)
    private MinioUtils minioUtils;
    @Autowired(required = false)
    private PaasFileUtils paasFileUtils;

    /**
     * Maps the configured type to its injected bean; the default branch covers any UploadTypeEnum
     * constant that has no case here.
     */
    private FileStorage getFileStorage() {
        switch (UploadTypeEnum.valueOf(updateType)) {
            case FTP:
                return ftpUtils;
            case OSS:
                return ossUtils;
            case MINIO:
                return minioUtils;
            case PAAS:
                return paasFileUtils;
            default:
                throw new RuntimeException("不支持的上传方式");
        }
    }

    /**
     * 文件上传，使用默认的上传目录
     *
     * @param fileName    文件名称
     * @param inputStream 文件流
     * @return 文件上传全路径
     */
    public String uploadFile(String fileName, InputStream inputStream) {
        // SimpleDateFormat is not thread-safe, so a new one is built for each call rather than
        // shared.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String fileKey = String.format(UPLOAD_FILE_PATH, sdf.format(new Date()), fileName);
        //上传文件
        return uploadFileByFileKey(fileKey, inputStream);
    }

    /**
     * 文件上传，使用指定的上传目录
     *
     * @param fileKey     文件名称
     * @param inputStream 文件流
     * @return 文件上传全路径
     */
    public String uploadFileByFileKey(String fileKey, InputStream inputStream) {
        FileStorage fileStorage = getFileStorage();
        String result = fileStorage.uploadFileByInputStream(fileKey, inputStream);
        //上传成功查询下，否则返回null
        InputStream checkStream = fileStorage.getFileInputStream(result);
        if (checkStream != null) {
            try {
                checkStream.close();
            } catch (IOException ignored) {
                // the stream was only opened to confirm the file exists
            }
            return result;
        }
        return null;
    }

    /**
     * 获取文件
     *
     * @param fileKey 文件key(可以从数据库查找)
     * @return 文件流
     */
    public InputStream getFile(String fileKey) {
        FileStorage fileStorage = getFileStorage();
        return fileStorage.getFileInputStream(fileKey);
    }

    /**
     * 获取文件访问地址
     *
     * @param fileKey 文件key(可以从数据库查找)
     * @return URL地址
     */
    public String getFileUrl(String fileKey) {
        FileStorage fileStorage = getFileStorage();
        String fileUrl = fileStorage.getFileUrl(fileKey);
        //设置返回类型
        return this.addMediaType(fileUrl);
    }

    private String addMediaType(String fileUrl) {
        // The image check matches the suffix against dotted names such as ".jpg", while the PDF
        // check only needs "pdf" to appear in the suffix.
        String fileSuffix = FileUtils.getFileSuffix(fileUrl);
        if (ValidatorUtil.isEmpty(fileSuffix)) {
            return fileUrl;
        }

        List<String> imageList = Arrays.asList(".jpg", ".jpeg", ".png", ".gif");
        // The check is case-insensitive, and all four image types get image/jpg. The parameter is
        // joined with & if the URL already has a query and with ? otherwise; e.g. a.png?x=1
        // becomes a.png?x=1&response-content-type=image/jpg.
        if (imageList.contains(fileSuffix.toLowerCase())) {
            String mediaType = "?response-content-type=image/jpg";
            if (fileUrl.contains("?")) {
                mediaType = "&response-content-type=image/jpg";
            }
            fileUrl = fileUrl + mediaType;
        }
        // Runs after the image branch, but no image suffix contains pdf, so at most one parameter
        // is appended.
        if (fileSuffix.toLowerCase().contains("pdf")) {
            String mediaType = "?response-content-type=application/pdf";
            if (fileUrl.contains("?")) {
                mediaType = "&response-content-type=application/pdf";
            }
            fileUrl = fileUrl + mediaType;
        }
        return fileUrl;
    }

    /**
     * 文件删除，支持删除多个
     *
     * @param fileKeys 文件key(s)
     * @return 文件删除成功状态，true成功
     */
    public boolean deleteFile(String... fileKeys) {
        FileStorage fileStorage = getFileStorage();
        // The result comes straight from the backend; with FTP it is true only if every key was
        // deleted.
        return fileStorage.deleteFiles(fileKeys);
    }

    /**
     * Matches by substring after lowercasing, in the order jpg/jpeg, gif, png, pdf; e.g.
     * "image/PNG" gives IMAGE_PNG, and empty or unknown input gives APPLICATION_OCTET_STREAM.
     */
    public MediaType mediaType(String fileType) {
        if (ValidatorUtil.isEmpty(fileType)) {
            return MediaType.APPLICATION_OCTET_STREAM;
        }
        if (fileType.toLowerCase().contains("jpg") || fileType.toLowerCase().contains("jpeg")) {
            return MediaType.IMAGE_JPEG;
        } else if (fileType.toLowerCase().contains("gif")) {
            return MediaType.IMAGE_GIF;
        } else if (fileType.toLowerCase().contains("png")) {
            return MediaType.IMAGE_PNG;
        } else if (fileType.toLowerCase().contains("pdf")) {
            return MediaType.APPLICATION_PDF;
        } else {
            return MediaType.APPLICATION_OCTET_STREAM;
        }
    }
}
