/*
 * Resolves, reads, uploads and deletes stored files through the injected storage factory, and maps
 * file types to Spring media types. The two read methods first try the caller's user and tenant,
 * log any exception, and retry once with the fixed USER_ID and TENANT_ID when the first result is
 * unusable. Uploads pass from uploadFile, which builds a key "elephant/<yyyy/MM/dd>/<fileName>",
 * to uploadFileByInputStream, which splits that key at its last slash into a path and a name.
 * Resolved URLs go through addMediaType, which appends a response-content-type query parameter
 * chosen by the file suffix.
 */
package com.calnelor.elephant.image.core.business.infrastructure.adapter;

import com.calnelor.elephant.basecommon.help.FileUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.infrastructure.port.FileService;
import com.calnelor.tower.file.client.model.Policy;
import com.calnelor.tower.storage.StorageFactory;
import com.calnelor.tower.storage.model.UploadFileRequest;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;

/**
 * fileService under the adapter pattern
 *
 */
@Service("imageFileService")
@Primary
public class FileServiceImpl implements FileService {

    private static final Logger log = LoggerFactory.getLogger(FileServiceImpl.class);

    /**
     * Also set by the constructor; every method except mediaType calls through it.
     */
    @Autowired(required = false)
    private StorageFactory storageFactory;

    /**
     * The first %s takes the date path from yyyy/MM/dd and the second takes the file name, so a
     * name "a.png" gives "elephant/<yyyy>/<MM>/<dd>/a.png".
     */
    private static final String UPLOAD_FILE_PATH = "elephant/%s/%s";

    /**
     * Fallback identity for getFileUrl and getFileInputStream when the caller's own lookup yields
     * nothing usable.
     */
    public static final Long TENANT_ID = 123457L;
    public static final Long USER_ID = 13012341234L;

    public FileServiceImpl(StorageFactory storageFactory) {
        this.storageFactory = storageFactory;
    }

    /**
     * 根据fileId获取图片url
     *
     * @param fileId 文件对应id
     * @return 文件路径
     */
    @Override
    public String getFileUrl(Long tenantId, Long userId, Long fileId) {
        // Stays null when the first call throws, which sends control into the fallback below.
        String fileUrl = null;
        try {
            // This argument order is userId before tenantId, and the fallback call likewise passes
            // USER_ID before TENANT_ID; keep both orders in mind when changing either call.
            fileUrl = storageFactory.getPublicFileUrl(userId, tenantId, fileId);
        } catch (Exception e) {
            log.error("获取文件失败", e);
        }

        // A null, empty or non-"http" value triggers the retry; that second call sits outside any
        // try, so its exceptions reach the caller.
        if (ValidatorUtil.isEmpty(fileUrl) || !fileUrl.startsWith("http")) {
            // 如果租户下没有文件，则从123457租户下获取
            fileUrl = storageFactory.getPublicFileUrl(USER_ID, TENANT_ID, fileId);
        }
        // Applied to whichever URL won, the first result or the fallback result.
        fileUrl = addMediaType(fileUrl);
        return fileUrl;
    }

    private String addMediaType(String fileUrl) {
        String fileSuffix = FileUtils.getFileSuffix(fileUrl);
        // A URL without a suffix is returned unchanged.
        if (ValidatorUtil.isEmpty(fileSuffix)) {
            return fileUrl;
        }
        // The entries carry a leading dot, so a suffix only matches if it is returned with its
        // dot; all four image types get image/jpg.
        List<String> imageList = Arrays.asList(".jpg", ".jpeg", ".png", ".gif");
        if (imageList.contains(fileSuffix.toLowerCase())) {
            String mediaType = "?response-content-type=image/jpg";
            if (fileUrl.contains("?")) {
                mediaType = "&response-content-type=image/jpg";
            }
            return fileUrl + mediaType;
        }
        // This uses contains, so any suffix with "pdf" inside it matches.
        if (fileSuffix.toLowerCase().contains("pdf")) {
            String mediaType = "?response-content-type=application/pdf";
            if (fileUrl.contains("?")) {
                mediaType = "&response-content-type=application/pdf";
            }
            return fileUrl + mediaType;
        }
        return fileUrl;
    }

    /**
     * 获取文件流，当前租户下获取失败时从123457租户下获取
     */
    @Override
    public InputStream getFileInputStream(Long tenantId, Long userId, String fileId) {
        // A non-numeric fileId fails here inside the try and is logged; the fallback's own parse
        // then throws NumberFormatException to the caller.
        InputStream is = null;
        try {
            is = storageFactory.downloadInputStream(userId, tenantId,
                                                    Long.parseLong(fileId),
                                                    null);
        } catch (Exception e) {
            log.error("获取文件流失败", e);
        }
        if (is == null) {
            return storageFactory.downloadInputStream(FileServiceImpl.USER_ID,
                                                      FileServiceImpl.TENANT_ID, Long
                                                              .parseLong(fileId), null);
        }
        return is;
    }


    /**
     * 根据输入流上传文件
     *
     * @param fileName 文件名
     * @param stream   输入流
     * @return 文件ID
     */
    @Override
    public Long uploadFile(Long tenantId, Long userId, String fileName, InputStream stream) {
        // Passes a null expiry, so uploadFileByInputStream leaves the request's expiry untouched.
        return uploadFile(tenantId, userId, fileName, stream, null);
    }

    @Override
    public Long uploadFile(Long tenantId, Long userId, String fileName, InputStream stream, Integer expires) {
        // SimpleDateFormat is not thread-safe, so a fresh instance per call keeps concurrent
        // uploads from sharing one.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String fileKey = String.format(UPLOAD_FILE_PATH, sdf.format(new Date()), fileName);
        return uploadFileByInputStream(tenantId, userId, fileKey, stream, expires);
    }

    @Override
    public Long uploadFileByInputStream(Long tenantId, Long userId, String key, InputStream content, Integer expires) {
        // key为文件存储路径
        UploadFileRequest uploadFileRequest = new UploadFileRequest();
        uploadFileRequest.setAppId("elephant");
        // Expiry is set only when given; otherwise the request keeps its default.
        if (expires!= null) {
            uploadFileRequest.setExpires(expires);
        }
        uploadFileRequest.setInputStream(content);
        // For the key "elephant/x/y/a.png" the name is "a.png" and the path below is
        // "elephant/x/y"; a key without "/" gives an empty name and uses the whole key as the
        // path.
        uploadFileRequest.setFileName(StringUtils.substringAfterLast(key, "/"));
        uploadFileRequest.setPolicy(Policy.PUBLIC_POLICY);
        uploadFileRequest.setTenantId(tenantId);
        uploadFileRequest.setUserId(userId);
        // An upload to an existing path and name replaces that file.
        uploadFileRequest.setOverwrite(true);
        uploadFileRequest.setFilePath(StringUtils.substringBeforeLast(key, "/"));
        return storageFactory.uploadByInputStream(uploadFileRequest);
    }

    /**
     * 根据fileId数组删除图片文件
     *
     * @param fileIds 文件ID数组
     * @return 删除成功返回true, 失败返回false
     */
    @Override
    public boolean deleteFiles(Long tenantId, Long... fileIds) {
        // A null or empty array returns false without any storage call.
        if (ValidatorUtil.isEmpty(fileIds)) {
            return false;
        }

        // Files are deleted one at a time; an exception stops the loop with earlier deletes
        // already done, and true is returned whenever the loop completes.
        for (Long fileId : fileIds) {
            storageFactory.deleteFile(tenantId, fileId);
        }
        return true;
    }

    @Override
    public MediaType mediaType(String fileType) {
        // Checks run in the order jpg/jpeg, gif, png, pdf on the lowercased text by substring, so
        // both "PNG" and "image/png" give IMAGE_PNG, and anything unmatched gives
        // APPLICATION_OCTET_STREAM.
        if (ValidatorUtil.isEmpty(fileType)) {
            return MediaType.APPLICATION_OCTET_STREAM;
        }
        if (fileType.toLowerCase().contains("jpg") || fileType.toLowerCase().contains("jpeg")) {
            return MediaType.IMAGE_JPEG;
        }
        if (fileType.toLowerCase().contains("gif")) {
            return MediaType.IMAGE_GIF;
        }
        if (fileType.toLowerCase().contains("png")) {
            return MediaType.IMAGE_PNG;
        }
        if (fileType.toLowerCase().contains("pdf")) {
            return MediaType.APPLICATION_PDF;
        }

        return MediaType.APPLICATION_OCTET_STREAM;
    }
}
