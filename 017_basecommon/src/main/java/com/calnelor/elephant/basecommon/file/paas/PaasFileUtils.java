/*
 * Implements FileStorage by delegating each call to an injected StorageFactory, with the same
 * fixed tenant and user ids on every request. Keys for reading and deleting are numeric file ids
 * in decimal text, and upload returns the new id in that same form, so the string from
 * uploadFileByInputStream is the key the other methods take. The factory is optional, so this bean
 * can be created without one, but every method needs it present.
 */
package com.calnelor.elephant.basecommon.file.paas;

import com.calnelor.elephant.basecommon.file.FileStorage;
import com.calnelor.tower.file.client.model.Policy;
import com.calnelor.tower.storage.StorageFactory;
import com.calnelor.tower.storage.model.UploadFileRequest;

import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 描述：paas文件服务.
 */
@Component
public class PaasFileUtils implements FileStorage {

  @Autowired(required = false)
  private StorageFactory storageFactory;

  public static final Long TENANT_ID = 123457L;

  public static final Long USER_ID = 13012341234L;

  @Override
  public String getFileUrl(String key) {
    // Long.parseLong throws NumberFormatException for a non-numeric key such as "a/b.txt".
    return storageFactory.getPublicFileUrl(USER_ID, TENANT_ID, Long.parseLong(key));
  }

  @Override
  public InputStream getFileInputStream(String key) {
    return storageFactory.downloadInputStream(USER_ID, TENANT_ID,
        Long.parseLong(key), null);
  }

  @Override
  public String uploadFileByInputStream(String key, InputStream content) {
    UploadFileRequest uploadFileRequest = new UploadFileRequest();
    uploadFileRequest.setAppId("elephant");
    uploadFileRequest.setExpires(3650);
    uploadFileRequest.setInputStream(content);
    // The key is split at its last slash: "docs/x/a.pdf" gives name "a.pdf" and path "docs/x"; a
    // key with no slash gives an empty name and the whole key as path.
    uploadFileRequest.setFileName(StringUtils.substringAfterLast(key, "/"));
    uploadFileRequest.setPolicy(Policy.PRIVATE_POLICY);
    uploadFileRequest.setTenantId(TENANT_ID);
    uploadFileRequest.setUserId(USER_ID);
    uploadFileRequest.setOverwrite(true);
    uploadFileRequest.setFilePath(StringUtils.substringBeforeLast(key, "/"));
    Long fildId = storageFactory.uploadByInputStream(uploadFileRequest);
    return String.valueOf(fildId);
  }

  @Override
  public boolean deleteFiles(String... keys) {
    // Deletes run one at a time, so an exception stops the loop with earlier files already gone;
    // true is returned only once every key is processed, including when none are given.
    for (String key : keys) {
      storageFactory.deleteFile(TENANT_ID, Long.parseLong(key));
    }
    return true;
  }
}
