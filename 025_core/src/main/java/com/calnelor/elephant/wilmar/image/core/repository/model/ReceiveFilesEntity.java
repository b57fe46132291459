/*
 * Holds one row of the receiveFiles table: a received image file, identified by its bill and
 * voucher codes and described by its URL, type, bill type, owning company, file suffix and creator
 * code. Each field has a plain getter and setter, and the @Description labels carry each field's
 * display name.
 */
package com.calnelor.elephant.wilmar.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;
import com.calnelor.elephant.basecommon.annotation.TableInfo;

@TableInfo(tableName = "receiveFiles",keyName = "id",keyFieldName = "id")
public class ReceiveFilesEntity extends BaseEntity {
    /**
     * 字段说明：业务单号
     *
     */
    @Description("业务单号")
    private String billCode;

    /**
     * 字段说明：票据单号
     *
     */
    @Description("票据单号")
    private String voucherCode;

    /**
     * 字段说明：影像文件地址
     *
     */
    @Description("影像文件地址")
    private String imageFileUrl;

    /**
     * 字段说明：影像文件类型
     *
     */
    @Description("影像文件类型")
    private Integer imageFileType;

    /**
     * 字段说明：单据类型
     *
     */
    @Description("单据类型")
    private String billCodeType;

    /**
     * 字段说明：所属公司
     *
     */
    @Description("所属公司")
    private String companyId;

    /**
     * 字段说明：文件后缀
     *
     */
    @Description("文件后缀")
    private String fileSuffix;

    /**
     * 字段说明：创建人代码
     *
     */
    @Description("创建人代码")
    private String createUserCode;

    public String getBillCode() {
        return billCode;
    }

    /**
     * Stores the value exactly as given, with no trimming and no null check, unlike the push log
     * entity's bill code setter.
     */
    public void setBillCode(String billCode) {
        this.billCode = billCode;
    }

    public String getVoucherCode() {
        return voucherCode;
    }

    public void setVoucherCode(String voucherCode) {
        this.voucherCode = voucherCode;
    }

    public String getImageFileUrl() {
        return imageFileUrl;
    }

    public void setImageFileUrl(String imageFileUrl) {
        this.imageFileUrl = imageFileUrl;
    }

    public Integer getImageFileType() {
        return imageFileType;
    }

    public void setImageFileType(Integer imageFileType) {
        this.imageFileType = imageFileType;
    }

    public String getBillCodeType() {
        return billCodeType;
    }

    public void setBillCodeType(String billCodeType) {
        this.billCodeType = billCodeType;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    public void setFileSuffix(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }

    public String getCreateUserCode() {
        return createUserCode;
    }

    public void setCreateUserCode(String createUserCode) {
        this.createUserCode = createUserCode;
    }
}
