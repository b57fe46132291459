// Stand-in for the tower file storage client (com.calnelor.tower): one upload.
package com.calnelor.tower.storage.model;

import com.calnelor.tower.file.client.model.Policy;

import java.io.InputStream;

public class UploadFileRequest {
    private String appId;
    private Integer expires;
    private InputStream inputStream;
    private String fileName;
    private String filePath;
    private Policy policy;
    private Long tenantId;
    private Long userId;
    private boolean overwrite;

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }
    public Integer getExpires() { return expires; }
    public void setExpires(Integer expires) { this.expires = expires; }
    public InputStream getInputStream() { return inputStream; }
    public void setInputStream(InputStream inputStream) { this.inputStream = inputStream; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public Policy getPolicy() { return policy; }
    public void setPolicy(Policy policy) { this.policy = policy; }
    public Long getTenantId() { return tenantId; }
    public void setTenantId(Long tenantId) { this.tenantId = tenantId; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public boolean isOverwrite() { return overwrite; }
    public void setOverwrite(boolean overwrite) { this.overwrite = overwrite; }
}
