/*
 * Spring Boot fills this component from the properties under the prefix named in its
 * @ConfigurationProperties annotation and injects it into any bean that needs one of these
 * endpoint strings. Binding goes through the public setters, so a field is filled only if it has
 * one. Relaxed binding lets a key such as sync-epm-info-url or syncEpmInfoUrl reach the matching
 * field. Nothing is validated: a key left out of configuration makes its getter return null, and
 * each value arrives exactly as written.
 */
package com.calnelor.elephant.basecommon.openapi.settings;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties("openapi.wilmar")
public class OpenapiWilmarSettings {
    /**
     * Each field holds the configured text as is; this class does no trimming, URL parsing or
     * slash handling, so callers get exactly what the property file contains.
     */
    private String syncPurchaserImageUrl;
    /**
     * Unlike its neighbours, this name has no Url suffix, so its key is sync-back-result (or
     * syncBackResult) and does not end in -url. Renaming the field changes the key it binds to.
     */
    private String syncBackResult;
    private String syncSharepointUploadUrl;
    private String syncSharepointModifyUrl;
    private String syncSharepointDeleteUrl;
    private String syncSapArchiveUrl;
    private String syncEpmInfoUrl;
    private String syncEpmOrigBackResultUrl;
    private String syncMkOrigBackResultUrl;
    private String syncMkImageUrl;
    private String supplierDataUrl;
    /**
     * This value and mkImageUrlPrefix below are held as prefixes rather than full addresses. Any
     * joining with other text happens outside this class, so a trailing slash matters to the code
     * that reads them.
     */
    private String imageUrlPrefix;
    private String salesbillInfoUrl;
    private String syncCvmInfoUrl;
    private String mkImageUrlPrefix;

    public String getSyncPurchaserImageUrl() {
        return syncPurchaserImageUrl;
    }

    /**
     * The binder calls setters at startup. Because the bean is a singleton, calling one later
     * changes the value that every bean sharing this instance sees.
     */
    public void setSyncPurchaserImageUrl(String syncPurchaserImageUrl) {
        this.syncPurchaserImageUrl = syncPurchaserImageUrl;
    }

    public String getSyncBackResult() {
        return syncBackResult;
    }

    public void setSyncBackResult(String syncBackResult) {
        this.syncBackResult = syncBackResult;
    }

    public String getSyncSharepointUploadUrl() {
        return syncSharepointUploadUrl;
    }

    public void setSyncSharepointUploadUrl(String syncSharepointUploadUrl) {
        this.syncSharepointUploadUrl = syncSharepointUploadUrl;
    }

    public String getSyncSharepointModifyUrl() {
        return syncSharepointModifyUrl;
    }

    public void setSyncSharepointModifyUrl(String syncSharepointModifyUrl) {
        this.syncSharepointModifyUrl = syncSharepointModifyUrl;
    }

    public String getSyncSharepointDeleteUrl() {
        return syncSharepointDeleteUrl;
    }

    public void setSyncSharepointDeleteUrl(String syncSharepointDeleteUrl) {
        this.syncSharepointDeleteUrl = syncSharepointDeleteUrl;
    }

    public String getSyncSapArchiveUrl() {
        return syncSapArchiveUrl;
    }

    public void setSyncSapArchiveUrl(String syncSapArchiveUrl) {
        this.syncSapArchiveUrl = syncSapArchiveUrl;
    }

    public String getSyncEpmInfoUrl() {
        return syncEpmInfoUrl;
    }

    public void setSyncEpmInfoUrl(String syncEpmInfoUrl) {
        this.syncEpmInfoUrl = syncEpmInfoUrl;
    }

    public String getSyncEpmOrigBackResultUrl() {
        return syncEpmOrigBackResultUrl;
    }

    public void setSyncEpmOrigBackResultUrl(String syncEpmOrigBackResultUrl) {
        this.syncEpmOrigBackResultUrl = syncEpmOrigBackResultUrl;
    }

    public String getSyncMkOrigBackResultUrl() {
        return syncMkOrigBackResultUrl;
    }

    public void setSyncMkOrigBackResultUrl(String syncMkOrigBackResultUrl) {
        this.syncMkOrigBackResultUrl = syncMkOrigBackResultUrl;
    }

    public String getSyncMkImageUrl() {
        return syncMkImageUrl;
    }

    public void setSyncMkImageUrl(String syncMkImageUrl) {
        this.syncMkImageUrl = syncMkImageUrl;
    }

    public String getSupplierDataUrl() {
        return supplierDataUrl;
    }

    public void setSupplierDataUrl(String supplierDataUrl) {
        this.supplierDataUrl = supplierDataUrl;
    }

    public String getImageUrlPrefix() {
        return imageUrlPrefix;
    }

    public void setImageUrlPrefix(String imageUrlPrefix) {
        this.imageUrlPrefix = imageUrlPrefix;
    }

    public String getSalesbillInfoUrl() {
        return salesbillInfoUrl;
    }

    public void setSalesbillInfoUrl(String salesbillInfoUrl) {
        this.salesbillInfoUrl = salesbillInfoUrl;
    }

    public String getSyncCvmInfoUrl() {
        return syncCvmInfoUrl;
    }

    public void setSyncCvmInfoUrl(String syncCvmInfoUrl) {
        this.syncCvmInfoUrl = syncCvmInfoUrl;
    }

    public String getMkImageUrlPrefix() {
        return mkImageUrlPrefix;
    }

    public void setMkImageUrlPrefix(String mkImageUrlPrefix) {
        this.mkImageUrlPrefix = mkImageUrlPrefix;
    }
}
