/*
 * Holds the PaaS connection settings, bound by Spring Boot from properties under the xforce.paas
 * prefix: the token endpoint and credentials, and endpoint URLs for the other remote calls. Each
 * value is a plain string set during binding, and an unset property leaves its field null.
 * OrgUtils, PaasTokenUtils and PdfImageUtils read these getters. Several of the URLs act as
 * templates in which a literal {tenantId} or {userId} token is replaced on each call.
 */
package com.calnelor.elephant.basecommon.system.paas;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 自定义配置
 *
 */
@Component
@ConfigurationProperties("xforce.paas")
public class SystemPaasSettings {

    /**
     * 获取对接Paas系统的token地址
     */
    private String tokenUrl;

    /**
     * 定义的clientId
     */
    private String clientId;

    /**
     * 对方提供的秘钥
     */
    private String secret;

    /**
     * 物流下单地址
     */
    private String logisticsEorderUrl;

    /**
     * 物流跟踪地址
     */
    private String logisticsTrackUrl;

    /**
     * 发票验签请求地址
     */
    private String verifyRequestUrl;

    /**
     * 发票验签获取验签结果地址
     */
    private String verfiyResultUrl;

    /**
     * 发起规则引擎请求地址
     */
    private String droolsFireUrl;

    /**
     * 获取通知记录地址
     */
    private String notificationSelectUrl;

    /**
     * 插入通知数据地址
     */
    private String notificationInsertUrl;

    /**
     * 已读通知地址
     */
    private String notificationReadUrl;

    /**
     * 根组织查询
     */
    private String selectSysOrgUrl;

    /**
     * 是否命中黑名单
     */
    private String checkBlacklistUrl;

    /**
     * 是否命中敏感词
     */
    private String checkSensitiveWordsUrl;

    /**
     * 用户信息查询
     */
    private String userInfoUrl;

    /**
     * 公司信息查询
     */
    private String companyInfoUrl;

    /**
     * 纳税人识别号查询
     */
    private String companyNoUrl;

    /**
     * pdf格式转换url
     */
    private String pdfTranForm;

    /**
     * ofd格式转换url
     */
    private String ofdTranForm;

    /**
     * 异步格式转换任务提交
     */
    private String fileTranFormAsync;

    /**
     * 获取当前登录人所属组织
     */
    private String currentUserOrgIdsUrl;

    /**
     * 获取用户组织信息
     */
    private String userExtraInfoUrl;

    /**
     * 租户详情
     */
    private String tenantDetailUrl;

    /**
     * 公司名称校验历史请求查询
     */
    private String companyNameHistoryUrl;

    /**
     * pdf转图片结果回调
     */
    private String pdfCallbackUrl;

    /**
     * OCR结果回调
     */
    private String ocrCallbackUrl;


    /**
     * Target of the token POST in PaasTokenUtils; the same value is also written to its debug log.
     */
    public String getTokenUrl() {
        return tokenUrl;
    }

    /**
     * Called by Spring Boot's binder; relaxed binding maps both xforce.paas.token-url and
     * xforce.paas.tokenUrl to this setter.
     */
    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    /**
     * Sent as clientId in the token request body, alongside the secret.
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Like every setter here, it stores the value as given, with no trimming or validation, so a
     * blank clientId is sent as is.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Sent as the secret field of the token request body; only the logged copy has it masked.
     */
    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getLogisticsEorderUrl() {
        return logisticsEorderUrl;
    }

    public void setLogisticsEorderUrl(String logisticsEorderUrl) {
        this.logisticsEorderUrl = logisticsEorderUrl;
    }

    public String getLogisticsTrackUrl() {
        return logisticsTrackUrl;
    }

    public void setLogisticsTrackUrl(String logisticsTrackUrl) {
        this.logisticsTrackUrl = logisticsTrackUrl;
    }

    public String getVerifyRequestUrl() {
        return verifyRequestUrl;
    }

    public void setVerifyRequestUrl(String verifyRequestUrl) {
        this.verifyRequestUrl = verifyRequestUrl;
    }

    public String getVerfiyResultUrl() {
        return verfiyResultUrl;
    }

    public void setVerfiyResultUrl(String verfiyResultUrl) {
        this.verfiyResultUrl = verfiyResultUrl;
    }

    public String getDroolsFireUrl() {
        return droolsFireUrl;
    }

    public void setDroolsFireUrl(String droolsFireUrl) {
        this.droolsFireUrl = droolsFireUrl;
    }

    public String getNotificationSelectUrl() {
        return notificationSelectUrl;
    }

    public void setNotificationSelectUrl(String notificationSelectUrl) {
        this.notificationSelectUrl = notificationSelectUrl;
    }

    public String getNotificationInsertUrl() {
        return notificationInsertUrl;
    }

    public void setNotificationInsertUrl(String notificationInsertUrl) {
        this.notificationInsertUrl = notificationInsertUrl;
    }

    public String getNotificationReadUrl() {
        return notificationReadUrl;
    }

    public void setNotificationReadUrl(String notificationReadUrl) {
        this.notificationReadUrl = notificationReadUrl;
    }

    /**
     * Expected to contain {tenantId}, which getOrgs replaces with the tenant ID; e.g. the template
     * /t/{tenantId}/orgs with tenant 8 becomes /t/8/orgs. A template without that token is used
     * unchanged.
     */
    public String getSelectSysOrgUrl() {
        return selectSysOrgUrl;
    }

    public void setSelectSysOrgUrl(String selectSysOrgUrl) {
        this.selectSysOrgUrl = selectSysOrgUrl;
    }

    public String getCheckBlacklistUrl() {
        return checkBlacklistUrl;
    }

    public void setCheckBlacklistUrl(String checkBlacklistUrl) {
        this.checkBlacklistUrl = checkBlacklistUrl;
    }

    public String getCheckSensitiveWordsUrl() {
        return checkSensitiveWordsUrl;
    }

    public void setCheckSensitiveWordsUrl(String checkSensitiveWordsUrl) {
        this.checkSensitiveWordsUrl = checkSensitiveWordsUrl;
    }

    public String getUserInfoUrl() {
        return userInfoUrl;
    }

    public void setUserInfoUrl(String userInfoUrl) {
        this.userInfoUrl = userInfoUrl;
    }

    public String getCompanyInfoUrl() {
        return companyInfoUrl;
    }

    public void setCompanyInfoUrl(String companyInfoUrl) {
        this.companyInfoUrl = companyInfoUrl;
    }

    public String getCompanyNoUrl() {
        return companyNoUrl;
    }

    public void setCompanyNoUrl(String companyNoUrl) {
        this.companyNoUrl = companyNoUrl;
    }

    /**
     * Expected to contain {tenantId}, replaced by pdfTranForm before posting; if the property is
     * unset, the replace call on null throws a NullPointerException out of pdfTranForm.
     */
    public String getPdfTranForm() {
        return pdfTranForm;
    }

    public void setPdfTranForm(String pdfTranForm) {
        this.pdfTranForm = pdfTranForm;
    }

    public String getOfdTranForm() {
        return ofdTranForm;
    }

    public void setOfdTranForm(String ofdTranForm) {
        this.ofdTranForm = ofdTranForm;
    }

    /**
     * Used twice per call in getCurrentUserOrgIds: in raw form as the MainHeader method URL, and
     * with {userId} replaced as the request URL.
     */
    public String getCurrentUserOrgIdsUrl() {
        return currentUserOrgIdsUrl;
    }

    public void setCurrentUserOrgIdsUrl(String currentUserOrgIdsUrl) {
        this.currentUserOrgIdsUrl = currentUserOrgIdsUrl;
    }

    /**
     * getUsersExtraInfo uses it the same way: the raw template goes on the MainHeader, and the
     * copy with {userId} substituted is requested.
     */
    public String getUserExtraInfoUrl() {
        return userExtraInfoUrl;
    }

    public void setUserExtraInfoUrl(String userExtraInfoUrl) {
        this.userExtraInfoUrl = userExtraInfoUrl;
    }

    public String getTenantDetailUrl() {
        return tenantDetailUrl;
    }

    public void setTenantDetailUrl(String tenantDetailUrl) {
        this.tenantDetailUrl = tenantDetailUrl;
    }

    public String getCompanyNameHistoryUrl() {
        return companyNameHistoryUrl;
    }

    public void setCompanyNameHistoryUrl(String companyNameHistoryUrl) {
        this.companyNameHistoryUrl = companyNameHistoryUrl;
    }

    /**
     * Passed unmodified as callbackUrl in the pdfTranForm request body.
     */
    public String getPdfCallbackUrl() {
        return pdfCallbackUrl;
    }

    /**
     * Bound from xforce.paas.pdf-callback-url; it stays null when that property is absent, and
     * pdfTranForm passes the null into the body.
     */
    public void setPdfCallbackUrl(String pdfCallbackUrl) {
        this.pdfCallbackUrl = pdfCallbackUrl;
    }

    public String getFileTranFormAsync() {
        return fileTranFormAsync;
    }

    public void setFileTranFormAsync(String fileTranFormAsync) {
        this.fileTranFormAsync = fileTranFormAsync;
    }

    public String getOcrCallbackUrl() {
        return ocrCallbackUrl;
    }

    public void setOcrCallbackUrl(String ocrCallbackUrl) {
        this.ocrCallbackUrl = ocrCallbackUrl;
    }
}
