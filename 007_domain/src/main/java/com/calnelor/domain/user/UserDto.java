/*
 * Carries a user's profile, audit and billing settings as a Jackson and Swagger data object,
 * building on the identity and org data inherited from AuthorizedUser. Most fields and their
 * setters are tagged with View, so serializing or reading with that view includes them, while the
 * org and account getters are tagged with UserView.UserInfo instead. The three date fields share
 * one text pattern pinned to GMT+8, so their JSON text does not depend on the server's default
 * zone. There is no logic beyond plain accessors: values are stored as given and returned as held.
 */
package com.calnelor.domain.user;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.tenant.security.core.domain.AuthorizedUser;
import com.calnelor.tenant.security.core.domain.IOperator;
import com.calnelor.tenant.security.core.domain.view.UserView;

import io.tordenor.core.jackson.view.View;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Set;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * 用户
 */
@ApiModel(value = "用户")
public class UserDto<O extends OrgDto<O>, R extends RoleDto, A extends AccountDto> extends AuthorizedUser<O, R> implements IOperator {
    @ApiModelProperty(value = "用户编码", notes = "预留给业务系统使用")
    @JsonView(View.class)
    protected String userNumber;

    @ApiModelProperty(value = "联系电话")
    @JsonView(View.class)
    protected String userPhone;

    @ApiModelProperty("性别")
    @JsonView(View.class)
    protected Integer userSex;

    @JsonView(View.class)
    protected String userEmailAddr;

    @JsonView(View.class)
    protected String userIdCard;

    /**
     * Spring's DateTimeFormat governs binding from request parameters or form fields, while
     * JsonFormat governs JSON, and both use the same pattern so text written one way parses the
     * other. With timezone GMT+8, an instant at 00:00 UTC is written with hour 08.
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @JsonView(View.class)
    protected Date userPeriodTime;

    @JsonView(View.class)
    protected String userWorkTel;

    /**
     * Kept apart from status below; nothing in this class links the two or limits their values.
     */
    @JsonView(View.class)
    protected Integer activeStatus;

    @JsonView(View.class)
    protected Integer userType;

    /**
     * A nullable Integer, so absent input leaves null rather than 0; the 1 and 0 meanings are not
     * checked here.
     */
    @ApiModelProperty(value = "启用状态", notes = "1:启用, 0:注销")
    @JsonView(View.class)
    protected Integer status;

    @JsonView(View.class)
    @ApiModelProperty(value = "创建时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    protected Date createTime;

    /**
     * The four creator and updater fields carry no JsonView on the field, getter or setter.
     * Whether a view-restricted read or write includes them therefore depends on the mapper's
     * default view inclusion setting, not on this class.
     */
    @ApiModelProperty(value = "创建人id")
    protected String createrId;

    @ApiModelProperty(value = "创建人名称")
    protected String createrName;

    @ApiModelProperty(value = "更新人id")
    protected String updaterId;

    @ApiModelProperty(value = "更新人名称")
    protected String updaterName;

    @JsonView(View.class)
    @ApiModelProperty(value = "更新时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    protected Date updateTime;

    @JsonView(View.class)
    protected String contactAddr;

    @ApiModelProperty(value = "业务扩展属性")
    @JsonView(View.class)
    protected String businessExtensionAttribute;

    /**
     * Stored as the raw code string; combined codes such as cs are neither split nor validated
     * here.
     */
    @ApiModelProperty(value = "发票类型", notes = "c：普票；s：专票；cs：专票和普票 ce：普电票")
    @JsonView(View.class)
    protected String invoiceType;

    /**
     * Held as one comma-joined string and never split here, so a value such as a,b stays a single
     * string that names two devices.
     */
    @ApiModelProperty(value = "打印设备", notes = "多个打印设备值用','隔开")
    @JsonView(View.class)
    protected String printingEquipment;

    @ApiModelProperty(value = "开票终端", notes = "多个开票终端用','分隔开")
    @JsonView(View.class)
    protected String ticketOpeningTerminal;

    /**
     * Typed by the class parameter A, so a subclass's own account DTO comes back from getAccount
     * without a cast.
     */
    @ApiModelProperty("账号信息")
    protected A account;

    /**
     * Stored exactly as passed to the setter, not copied, so later changes to the caller's set
     * show up here.
     */
    @ApiModelProperty("过滤组织parentIds集合")
    protected Set<String> filterParentIdSet;

    public String getUserNumber() {
        return userNumber;
    }

    public String getUserPhone() {
        return userPhone;
    }
    public Integer getUserSex() {
        return userSex;
    }
    public String getUserEmailAddr() {
        return userEmailAddr;
    }
    public String getUserIdCard() {
        return userIdCard;
    }
    /**
     * Returns the held Date object itself, and Date is mutable, so a caller that changes it also
     * changes this DTO's value.
     */
    public Date getUserPeriodTime() {
        return userPeriodTime;
    }
    public String getUserWorkTel() {
        return userWorkTel;
    }
    public Integer getActiveStatus() {
        return activeStatus;
    }
    public Integer getStatus() {
        return status;
    }
    public String getContactAddr() {
        return contactAddr;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public String getCreaterId() {
        return createrId;
    }

    public String getCreaterName() {
        return createrName;
    }

    public String getUpdaterId() {
        return updaterId;
    }

    public String getUpdaterName() {
        return updaterName;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public String getBusinessExtensionAttribute() {
        return businessExtensionAttribute;
    }
    public String getInvoiceType() {
        return invoiceType;
    }
    public String getPrintingEquipment() {
        return printingEquipment;
    }
    public String getTicketOpeningTerminal() { return ticketOpeningTerminal; }

    public Integer getUserType() {
        return userType;
    }

    /**
     * Returns the inherited currentOrgs field, the same set that getCurrentOrgs returns. Under the
     * UserInfo view, output therefore shows identical content under both the orgs and currentOrgs
     * property names.
     */
    @JsonView(UserView.UserInfo.class)
    public Set<O> getOrgs() {
        return this.currentOrgs;
    }

    @JsonView(UserView.UserInfo.class)
    public Set<O> getCurrentOrgs() {
        return this.currentOrgs;
    }

    /**
     * The view tag sits on this getter rather than on the field, so the account is written out for
     * the UserInfo view.
     */
    @JsonView(UserView.UserInfo.class)
    public A getAccount() {
        return account;
    }

    /**
     * Views on setters matter when JSON is read with a view, so a reader using View accepts these
     * properties.
     */
    @JsonView(View.class)
    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    @JsonView(View.class)
    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    @JsonView(View.class)
    public void setUserSex(Integer userSex) {
        this.userSex = userSex;
    }

    @JsonView(View.class)
    public void setUserEmailAddr(String userEmailAddr) {
        this.userEmailAddr = userEmailAddr;
    }

    @JsonView(View.class)
    public void setUserIdCard(String userIdCard) {
        this.userIdCard = userIdCard;
    }

    /**
     * Repeats the field's pattern and zone on the setter, so parsed text is read with the same
     * rule used when writing.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @JsonView(View.class)
    public void setUserPeriodTime(Date userPeriodTime) {
        this.userPeriodTime = userPeriodTime;
    }

    @JsonView(View.class)
    public void setUserWorkTel(String userWorkTel) {
        this.userWorkTel = userWorkTel;

    }

    @JsonView(View.class)
    public void setActiveStatus(Integer activeStatus) {
        this.activeStatus = activeStatus;
    }

    @JsonView(View.class)
    public void setUserType(Integer userType) {
        this.userType = userType;
    }

    @JsonView(View.class)
    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * Same pattern and zone as the field, so a written createTime can be read back unchanged to
     * the second.
     */
    @JsonView(View.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setCreaterId(String createrId) {
        this.createrId = createrId;
    }
    public void setCreaterName(String createrName) {
        this.createrName = createrName;
    }

    public void setUpdaterId(String updaterId) {
        this.updaterId = updaterId;
    }
    public void setUpdaterName(String updaterName) {
        this.updaterName = updaterName;
    }

    @JsonView(View.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @JsonView(View.class)
    public void setContactAddr(String contactAddr) {
        this.contactAddr = contactAddr;
    }

    @JsonView(View.class)
    public void setBusinessExtensionAttribute(String businessExtensionAttribute) {
        this.businessExtensionAttribute = businessExtensionAttribute;
    }
    @JsonView(View.class)
    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }
    @JsonView(View.class)
    public void setPrintingEquipment(String printingEquipment) {
        this.printingEquipment = printingEquipment;
    }
    @JsonView(View.class)
    public void setTicketOpeningTerminal(String ticketOpeningTerminal) { this.ticketOpeningTerminal = ticketOpeningTerminal; }

    /**
     * Assigns the reference as given; the account object is shared with the caller, not copied.
     */
    public void setAccount(A account) {
        this.account = account;
    }

    public void setFilterParentIdSet(Set<String> filterParentIdSet) {
        this.filterParentIdSet = filterParentIdSet;
    }
}
