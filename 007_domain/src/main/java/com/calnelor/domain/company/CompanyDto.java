/*
 * Carries one company's registration, location, legal-representative, agent, bank, invoice-quota,
 * audit and tenant-link data between request binding, JSON output and callers that use the
 * ICompany and IOperator contracts. Jackson @JsonView marks on fields and setters decide which
 * properties are written or read for a given view: listings get identity, status, one quota and
 * tenant columns, while detail views get the address, identity, bank and quota details.
 * getRelatedTenants derives a tenant summary set from relations, dropping the host tenant named by
 * hostTenantId, so both fields must be set before serialization. Equality and hashing rest on
 * companyId alone.
 */
package com.calnelor.domain.company;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.json.ExtensionView;
import com.calnelor.tenant.security.core.domain.ICompany;
import com.calnelor.tenant.security.core.domain.IOperator;

import io.tordenor.core.jackson.view.View;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * <p>
 * 公司
 * </p>
 */
@ApiModel("公司")
public class CompanyDto<O extends OrgDto<O>> implements ICompany, IOperator {
    /**
     * Sole input to equals and hashCode; changing it after the object is placed in a HashSet or
     * HashMap leaves the entry filed under the old hash, so lookups by the new value miss it.
     */
    @JsonView({View.List.class, View.Page.class})
    @ApiModelProperty(value = "公司id")
    protected Long companyId;

    /**
     * Like companyId, this field is tagged for both List and Page, so it appears in list and paged
     * results as well as any view that extends those.
     */
    @JsonView({View.List.class, View.Page.class})
    @ApiModelProperty(value = "企业编码")
    protected String companyCode;

    @JsonView({View.List.class, View.Page.class})
    @ApiModelProperty(value = "企业名称")
    protected String companyName;

    @JsonView({View.List.class, View.Page.class})
    @ApiModelProperty(value = "税号")
    protected String taxNum;

    /**
     * From here most fields carry only View.Info, so they stay out of List and Page output and
     * appear only when the Info view (or a subtype) is active.
     */
    @JsonView(View.Info.class)
    @ApiModelProperty(value = "公司经营所在省份")
    protected String locationArea;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "公司经营所在市区")
    protected String locationCity;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "公司经营详细地址")
    protected String locationAddr;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "公司经营电话")
    protected String companyPhone;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "营业期限开始时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    protected Date businessStartTime;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "营业期限结束时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    protected Date businessEndTime;

    /**
     * Held as Integer rather than boolean, so null is a distinct third state from any set value;
     * nothing here ties it to businessEndTime.
     */
    @JsonView(View.Info.class)
    @ApiModelProperty(value = "营业时间是否长期")
    protected Integer businessTimeLong;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "企业经营范围")
    protected String businessScope;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "企业Logo")
    protected String companyLogo;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "营业执照影像")
    protected String businessLicense;

    /**
     * The 0/1 meanings in notes are not enforced by this class; any Integer, or null, is stored as
     * given.
     */
    @JsonView(View.Info.class)
    @ApiModelProperty(value = "平台管理人身份", notes = "0:法定代表人, 1:代理人")
    protected Integer platManagerStatus;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "法人归属地")
    protected String managerLocation;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "法人姓名")
    protected String managerName;

    /**
     * The card type is a String, so the documented code 1 arrives as the text "1"; comparing it
     * with an Integer 1 through equals gives false.
     */
    @JsonView(View.Info.class)
    @ApiModelProperty(value = "法人证件类型  1-身份证")
    protected String managerCardType;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "法人身份证")
    protected String managerIdCard;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "法人联系方式")
    protected String managerPhone;

    /**
     * Same date-only GMT+8 handling as the business term dates, for both JSON and Spring form
     * binding.
     */
    @JsonView(View.Info.class)
    @ApiModelProperty(value = "法人证件开始时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    protected Date managerIdCardStartTime;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "法人证件结束时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    protected Date managerIdCardEndTime;

    /**
     * Integer marker beside the two ID-card dates, with null distinct from any set value,
     * mirroring businessTimeLong.
     */
    @JsonView(View.Info.class)
    @ApiModelProperty(value = "法人身份证长期")
    protected Integer managerIdCardTimeLong;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "法人证件正面照")
    protected String managerIdCardFrontPhoto;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "法人证件背面照")
    protected String managerIdCardBackPhoto;

    /**
     * Bank details carry only View.Info, so account numbers never appear in List or Page output
     * unless those views extend Info.
     */
    @JsonView(View.Info.class)
    @ApiModelProperty(value = "开户行名称")
    protected String bankName;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "开户银行支行名称")
    protected String bankBranchName;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "对公银行账户")
    protected String bankNo;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "银行所在省份")
    protected String bankArea;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "银行所在市区")
    protected String bankCity;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "注销/启用原因")
    protected String operateReason;

    /**
     * Tagged with the root View type rather than List, Page or Info; Jackson includes it under any
     * active view that is View itself or a subtype of it.
     */
    @JsonView(View.class)
    @ApiModelProperty(value = "传统认证管理状态", notes = "1:开启；0:关闭")
    protected Integer traditionAuthenFlag;

    @JsonView(View.class)
    @ApiModelProperty(value = "查验服务状态", notes = "1:开启；0:关闭")
    protected Integer inspectionServiceFlag;

    @JsonView(View.class)
    @ApiModelProperty(value = "极速查验通道状态", notes = "1:开启；0:关闭")
    protected Integer speedInspectionChannelFlag;

    /**
     * Per notes 1 enables and 0 cancels the company; the class stores the Integer without checking
     * it.
     */
    @JsonView({View.List.class, View.Page.class})
    @ApiModelProperty(value = "启用状态", notes = "1:启用, 0:注销")
    protected Integer status;

    /**
     * Only this quota is in list and page output; the other quotas below are Info-only. BigDecimal
     * keeps exact amounts, and its equals compares scale, so 1.0 and 1.00 are unequal while
     * compareTo treats them as equal.
     */
    @JsonView({View.List.class, View.Page.class})
    @ApiModelProperty(value = "增值税普通发票限额")
    protected BigDecimal cquota;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "增值税专用发票限额")
    protected BigDecimal squota;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "增值税电子普通发票限额")
    protected BigDecimal ceQuota;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "增值税普通发票-卷票限额")
    protected BigDecimal juQuota;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "增值税电子专票限额")
    protected BigDecimal seQuota;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "机动车发票限额")
    protected BigDecimal vehicleLimit;

    /**
     * Registered address, kept apart from the operating address in locationArea, locationCity and
     * locationAddr; nothing here copies one into the other.
     */
    @JsonView(View.Info.class)
    @ApiModelProperty(value = "企业注册省份")
    protected String registLocationArea;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "企业注册城市")
    protected String registLocationCity;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "企业注册详细地址")
    protected String registLocationAddr;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "纳税人资质类型 1:一般增值税纳税人 2:小规模纳税人")
    protected Integer taxpayerQualificationType;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "纳税人资质证书")
    protected String taxpayerQualification;

    /**
     * Agent identity fields mirror the legal-representative fields one for one, with the same
     * String card type and date-only formats.
     */
    @JsonView(View.Info.class)
    @ApiModelProperty(value = "代理人姓名")
    protected String proxyManagerName;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "代理人证据类型  1-身份证")
    protected String proxyManagerCardType;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "代理人身份证")
    protected String proxyManagerIdCard;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "代理人联系方式")
    protected String proxyManagerPhone;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "代理人证件开始时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    protected Date proxyManagerIdCardStartTime;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "代理人证件结束时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    protected Date proxyManagerIdCardEndTime;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "代理人身份证长期")
    protected Integer proxyManagerIdCardTimeLong;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "代理人证件正面照")
    protected String proxyManagerIdCardFrontPhoto;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "代理人证件背面照")
    protected String proxyManagerIdCardBackPhoto;

    @JsonView(View.Info.class)
    @ApiModelProperty(value = "认证方式")
    protected String identificationType;

    /**
     * Audit timestamps use a second-precision pattern with time of day, unlike the date-only
     * business and ID-card dates, and are tagged with the root View type.
     */
    @JsonView(View.class)
    @ApiModelProperty(value = "创建时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    protected Date createTime;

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
    @ApiModelProperty(value = "生效时间")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    protected Date effectiveDate;

    /**
     * Boxed Boolean, so null is possible alongside true and false; like the audit ids it has no
     * view tag.
     */
    @ApiModelProperty(value = "是否生效")
    protected Boolean effective;

    /**
     * Written for Page and ExtensionView.Extension only; List and Info output leave extensions
     * out.
     */
    @JsonView({View.Page.class, ExtensionView.Extension.class})
    protected List<CompanyExtensionDto> extensions;

    /**
     * Source set for getRelatedTenants; each Relation's tenantId, tenantName and tenantCode are
     * read directly as fields there.
     */
    @ApiModelProperty(value = "关联租户集合")
    @JsonView({View.List.class, View.Page.class, View.Info.class})
    protected Set<Relation<O>> relations;

    /**
     * Single-tenant columns, kept apart from the host tenant columns below; getRelatedTenants
     * ignores these and filters only on hostTenantId.
     */
    @JsonView({View.List.class, View.Page.class})
    protected Long tenantId;
    @JsonView({View.List.class, View.Page.class})
    protected String tenantName;
    @JsonView({View.List.class, View.Page.class})
    protected String tenantCode;

    /**
     * getRelatedTenants leaves out any relation whose tenantId equals this value; when it is null,
     * every relation with a non-null tenantId is kept.
     */
    @JsonView({View.List.class, View.Page.class})
    @ApiModelProperty(value = "主租户id")
    protected Long hostTenantId;

    @JsonView({View.List.class, View.Page.class})
    protected String hostTenantName;

    @JsonView({View.List.class, View.Page.class})
    protected String hostTenantCode;

    /**
     * O is bound by OrgDto<O>, so this list holds the concrete organisation DTO type chosen by the
     * subclass or caller.
     */
    @ApiModelProperty(value = "主租户所在组织")
    @JsonView(View.Info.class)
    protected List<O> hostOrgs;

    /**
     * Set only through setTenants and never derived from relations; it can differ from what
     * getRelatedTenants returns.
     */
    @ApiModelProperty(value = "关联租户集合")
    @JsonView(View.Info.class)
    protected List<TenantDto> tenants;

    /**
     * Computed property with no backing field or setter, written as relatedTenants under List and
     * Page. NON_EMPTY leaves it out of the JSON when the result is null or an empty set.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonView({View.List.class, View.Page.class})
    @ApiModelProperty(value = "关联租户集合")
    public Set<TenantDto> getRelatedTenants() {
        // Null or empty relations give null rather than an empty set; with NON_EMPTY both are
        // omitted, but Java callers must handle null.
        if (relations == null || relations.isEmpty()) {
            return null;
        }
        // A new set is built on every call, so changes to it never reach relations or the tenants
        // field.
        Set<TenantDto> tenants = new HashSet<>();
        for (Relation<O> relation : relations) {
            // Relations with a null tenantId, or one equal to hostTenantId, are skipped. With
            // hostTenantId 1 and relations for tenants 1, 2 and null, only tenant 2 is added; if
            // every relation names the host, the result is an empty set, not null.
            if (relation.tenantId != null && !relation.tenantId.equals(hostTenantId)) {
                // Each TenantDto carries just id, name and code copied from the relation; whether
                // duplicates collapse in the HashSet depends on TenantDto's own equals.
                TenantDto tenant = new TenantDto();
                tenant.setTenantId(relation.tenantId);
                tenant.setTenantName(relation.tenantName);
                tenant.setTenantCode(relation.tenantCode);
                tenants.add(tenant);
            }
        }
        return tenants;
    }

    @Override
    public boolean equals(Object o) {
        // Same reference short-circuits before any field is read.
        if (this == o) {
            return true;
        }
        // instanceof accepts any subclass with any type argument, so two company DTOs of different
        // subclasses with the same companyId compare equal.
        if (o instanceof CompanyDto) {
            CompanyDto<?> that = (CompanyDto<?>) o;
            // Objects.equals treats two null ids as equal, so all instances without a companyId
            // are equal to one another and collapse to a single entry in a HashSet.
            return Objects.equals(companyId, that.companyId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Objects.hash wraps the id in a one-element array: a companyId of 5 gives 31 + 5 = 36,
        // and a null id gives 31, matching equals for both cases.
        return Objects.hash(companyId);
    }

    /**
     * Setter views mirror the field views and control which properties Jackson accepts when
     * reading with that view active.
     */
    @JsonView({View.List.class, View.Page.class})
    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    @JsonView({View.List.class, View.Page.class})
    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    @JsonView({View.List.class, View.Page.class})
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    @JsonView({View.List.class, View.Page.class})
    public void setTaxNum(String taxNum) {
        this.taxNum = taxNum;
    }

    @JsonView(View.Info.class)
    public void setLocationArea(String locationArea) {
        this.locationArea = locationArea;
    }

    @JsonView(View.Info.class)
    public void setLocationCity(String locationCity) {
        this.locationCity = locationCity;
    }

    @JsonView(View.Info.class)
    public void setLocationAddr(String locationAddr) {
        this.locationAddr = locationAddr;
    }

    @JsonView(View.Info.class)
    public void setCompanyPhone(String companyPhone) {
        this.companyPhone = companyPhone;
    }

    /**
     * The setter repeats the field's date-only pattern and GMT+8 zone, so JSON input is parsed the
     * same way output is written.
     */
    @JsonView(View.Info.class)
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    public void setBusinessStartTime(Date businessStartTime) {
        this.businessStartTime = businessStartTime;
    }

    @JsonView(View.Info.class)
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    public void setBusinessEndTime(Date businessEndTime) {
        this.businessEndTime = businessEndTime;
    }

    @JsonView(View.Info.class)
    public void setBusinessTimeLong(Integer businessTimeLong) {
        this.businessTimeLong = businessTimeLong;
    }

    @JsonView(View.Info.class)
    public void setBusinessScope(String businessScope) {
        this.businessScope = businessScope;
    }

    @JsonView(View.Info.class)
    public void setCompanyLogo(String companyLogo) {
        this.companyLogo = companyLogo;
    }

    @JsonView(View.Info.class)
    public void setBusinessLicense(String businessLicense) {
        this.businessLicense = businessLicense;
    }

    @JsonView(View.Info.class)
    public void setPlatManagerStatus(Integer platManagerStatus) {
        this.platManagerStatus = platManagerStatus;
    }

    @JsonView(View.Info.class)
    public void setManagerLocation(String managerLocation) {
        this.managerLocation = managerLocation;
    }

    @JsonView(View.Info.class)
    public void setManagerName(String managerName) {
        this.managerName = managerName;
    }

    @JsonView(View.Info.class)
    public void setManagerCardType(String managerCardType) {
        this.managerCardType = managerCardType;
    }

    @JsonView(View.Info.class)
    public void setManagerIdCard(String managerIdCard) {
        this.managerIdCard = managerIdCard;
    }

    @JsonView(View.Info.class)
    public void setManagerPhone(String managerPhone) {
        this.managerPhone = managerPhone;
    }

    @JsonView(View.Info.class)
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    public void setManagerIdCardStartTime(Date managerIdCardStartTime) {
        this.managerIdCardStartTime = managerIdCardStartTime;
    }

    @JsonView(View.Info.class)
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    public void setManagerIdCardEndTime(Date managerIdCardEndTime) {
        this.managerIdCardEndTime = managerIdCardEndTime;
    }

    @JsonView(View.Info.class)
    public void setManagerIdCardTimeLong(Integer managerIdCardTimeLong) {
        this.managerIdCardTimeLong = managerIdCardTimeLong;
    }

    @JsonView(View.Info.class)
    public void setManagerIdCardFrontPhoto(String managerIdCardFrontPhoto) {
        this.managerIdCardFrontPhoto = managerIdCardFrontPhoto;
    }

    @JsonView(View.Info.class)
    public void setManagerIdCardBackPhoto(String managerIdCardBackPhoto) {
        this.managerIdCardBackPhoto = managerIdCardBackPhoto;
    }

    @JsonView(View.Info.class)
    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    @JsonView(View.Info.class)
    public void setBankBranchName(String bankBranchName) {
        this.bankBranchName = bankBranchName;
    }

    @JsonView(View.Info.class)
    public void setBankNo(String bankNo) {
        this.bankNo = bankNo;
    }

    @JsonView(View.Info.class)
    public void setBankArea(String bankArea) {
        this.bankArea = bankArea;
    }

    @JsonView(View.Info.class)
    public void setBankCity(String bankCity) {
        this.bankCity = bankCity;
    }

    @JsonView(View.Info.class)
    public void setOperateReason(String operateReason) {
        this.operateReason = operateReason;
    }

    /**
     * Root View tag on the setter keeps the flag readable under any view derived from View,
     * matching its field.
     */
    @JsonView(View.class)
    public void setTraditionAuthenFlag(Integer traditionAuthenFlag) {
        this.traditionAuthenFlag = traditionAuthenFlag;
    }

    @JsonView(View.class)
    public void setInspectionServiceFlag(Integer inspectionServiceFlag) {
        this.inspectionServiceFlag = inspectionServiceFlag;
    }

    @JsonView(View.class)
    public void setSpeedInspectionChannelFlag(Integer speedInspectionChannelFlag) {
        this.speedInspectionChannelFlag = speedInspectionChannelFlag;
    }

    @JsonView({View.List.class, View.Page.class})
    public void setStatus(Integer status) {
        this.status = status;
    }

    @JsonView({View.List.class, View.Page.class})
    public void setCquota(BigDecimal cquota) {
        this.cquota = cquota;
    }

    @JsonView(View.Info.class)
    public void setSquota(BigDecimal squota) {
        this.squota = squota;
    }

    @JsonView(View.Info.class)
    public void setCeQuota(BigDecimal ceQuota) {
        this.ceQuota = ceQuota;
    }

    @JsonView(View.Info.class)
    public void setJuQuota(BigDecimal juQuota) {
        this.juQuota = juQuota;
    }

    @JsonView(View.Info.class)
    public void setSeQuota(BigDecimal seQuota) {
        this.seQuota = seQuota;
    }

    @JsonView(View.Info.class)
    public void setVehicleLimit(BigDecimal vehicleLimit) {
        this.vehicleLimit = vehicleLimit;
    }

    @JsonView(View.Info.class)
    public void setRegistLocationArea(String registLocationArea) {
        this.registLocationArea = registLocationArea;
    }

    @JsonView(View.Info.class)
    public void setRegistLocationCity(String registLocationCity) {
        this.registLocationCity = registLocationCity;
    }

    @JsonView(View.Info.class)
    public void setRegistLocationAddr(String registLocationAddr) {
        this.registLocationAddr = registLocationAddr;
    }

    @JsonView(View.Info.class)
    public void setTaxpayerQualificationType(Integer taxpayerQualificationType) {
        this.taxpayerQualificationType = taxpayerQualificationType;
    }

    @JsonView(View.Info.class)
    public void setTaxpayerQualification(String taxpayerQualification) {
        this.taxpayerQualification = taxpayerQualification;
    }

    @JsonView(View.Info.class)
    public void setProxyManagerName(String proxyManagerName) {
        this.proxyManagerName = proxyManagerName;
    }

    @JsonView(View.Info.class)
    public void setProxyManagerCardType(String proxyManagerCardType) {
        this.proxyManagerCardType = proxyManagerCardType;
    }

    @JsonView(View.Info.class)
    public void setProxyManagerIdCard(String proxyManagerIdCard) {
        this.proxyManagerIdCard = proxyManagerIdCard;
    }

    @JsonView(View.Info.class)
    public void setProxyManagerPhone(String proxyManagerPhone) {
        this.proxyManagerPhone = proxyManagerPhone;
    }

    @JsonView(View.Info.class)
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    public void setProxyManagerIdCardStartTime(Date proxyManagerIdCardStartTime) {
        this.proxyManagerIdCardStartTime = proxyManagerIdCardStartTime;
    }

    @JsonView(View.Info.class)
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    public void setProxyManagerIdCardEndTime(Date proxyManagerIdCardEndTime) {
        this.proxyManagerIdCardEndTime = proxyManagerIdCardEndTime;
    }

    @JsonView(View.Info.class)
    public void setProxyManagerIdCardTimeLong(Integer proxyManagerIdCardTimeLong) {
        this.proxyManagerIdCardTimeLong = proxyManagerIdCardTimeLong;
    }

    @JsonView(View.Info.class)
    public void setProxyManagerIdCardFrontPhoto(String proxyManagerIdCardFrontPhoto) {
        this.proxyManagerIdCardFrontPhoto = proxyManagerIdCardFrontPhoto;
    }

    @JsonView(View.Info.class)
    public void setProxyManagerIdCardBackPhoto(String proxyManagerIdCardBackPhoto) {
        this.proxyManagerIdCardBackPhoto = proxyManagerIdCardBackPhoto;
    }

    @JsonView(View.Info.class)
    public void setIdentificationType(String identificationType) {
        this.identificationType = identificationType;
    }

    /**
     * Parsing expects the full date-and-time pattern; a date-only string does not match it.
     */
    @JsonView(View.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /**
     * Like their fields, these audit setters carry no view tag, so reading them under an active
     * view also depends on default view inclusion.
     */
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
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public void setEffective(Boolean effective) {
        this.effective = effective;
    }

    /**
     * Extensions are accepted only under the Page or Extension views, matching where they are
     * written.
     */
    @JsonView({View.Page.class, ExtensionView.Extension.class})
    public void setExtensions(List<CompanyExtensionDto> extensions) {
        this.extensions = extensions;
    }

    /**
     * Stores the given set itself; later changes to that set change what getRelatedTenants
     * returns.
     */
    @JsonView({View.List.class, View.Page.class, View.Info.class})
    public void setRelations(Set<Relation<O>> relations) {
        this.relations = relations;
    }

    @JsonView({View.List.class, View.Page.class})
    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    @JsonView({View.List.class, View.Page.class})
    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    @JsonView({View.List.class, View.Page.class})
    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    /**
     * Changing the host tenant changes which relation getRelatedTenants drops, so set it before
     * serializing with List or Page.
     */
    @JsonView({View.List.class, View.Page.class})
    public void setHostTenantId(Long hostTenantId) {
        this.hostTenantId = hostTenantId;
    }

    @JsonView({View.List.class, View.Page.class})
    public void setHostTenantName(String hostTenantName) {
        this.hostTenantName = hostTenantName;
    }

    @JsonView({View.List.class, View.Page.class})
    public void setHostTenantCode(String hostTenantCode) {
        this.hostTenantCode = hostTenantCode;
    }

    @JsonView(View.Info.class)
    public void setHostOrgs(List<O> hostOrgs) {
        this.hostOrgs = hostOrgs;
    }

    @JsonView(View.Info.class)
    public void setTenants(List<TenantDto> tenants) {
        this.tenants = tenants;
    }

    /**
     * Getters return fields as stored; Jackson merges them with the annotated fields, so the
     * field's view and format marks govern output.
     */
    public Long getCompanyId() {
        return companyId;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getTaxNum() {
        return taxNum;
    }

    public String getLocationArea() {
        return locationArea;
    }

    public String getLocationCity() {
        return locationCity;
    }

    public String getLocationAddr() {
        return locationAddr;
    }

    public String getCompanyPhone() {
        return companyPhone;
    }

    public Date getBusinessStartTime() {
        return businessStartTime;
    }

    public Date getBusinessEndTime() {
        return businessEndTime;
    }

    public Integer getBusinessTimeLong() {
        return businessTimeLong;
    }

    public String getBusinessScope() {
        return businessScope;
    }

    public String getCompanyLogo() {
        return companyLogo;
    }

    public String getBusinessLicense() {
        return businessLicense;
    }

    public Integer getPlatManagerStatus() {
        return platManagerStatus;
    }

    public String getManagerLocation() {
        return managerLocation;
    }

    public String getManagerName() {
        return managerName;
    }

    public String getManagerCardType() {
        return managerCardType;
    }

    public String getManagerIdCard() {
        return managerIdCard;
    }

    public String getManagerPhone() {
        return managerPhone;
    }

    public Date getManagerIdCardStartTime() {
        return managerIdCardStartTime;
    }

    public Date getManagerIdCardEndTime() {
        return managerIdCardEndTime;
    }

    public Integer getManagerIdCardTimeLong() {
        return managerIdCardTimeLong;
    }

    public String getManagerIdCardFrontPhoto() {
        return managerIdCardFrontPhoto;
    }

    public String getManagerIdCardBackPhoto() {
        return managerIdCardBackPhoto;
    }

    public String getBankName() {
        return bankName;
    }

    public String getBankBranchName() {
        return bankBranchName;
    }

    public String getBankNo() {
        return bankNo;
    }

    public String getBankArea() {
        return bankArea;
    }

    public String getBankCity() {
        return bankCity;
    }

    public String getOperateReason() {
        return operateReason;
    }

    public Integer getTraditionAuthenFlag() {
        return traditionAuthenFlag;
    }

    public Integer getInspectionServiceFlag() {
        return inspectionServiceFlag;
    }

    public Integer getSpeedInspectionChannelFlag() {
        return speedInspectionChannelFlag;
    }

    public Integer getStatus() {
        return status;
    }

    public BigDecimal getCquota() {
        return cquota;
    }

    public BigDecimal getSquota() {
        return squota;
    }

    public BigDecimal getCeQuota() {
        return ceQuota;
    }

    public BigDecimal getJuQuota() {
        return juQuota;
    }

    public BigDecimal getSeQuota() {
        return seQuota;
    }

    public BigDecimal getVehicleLimit() {
        return vehicleLimit;
    }

    public String getRegistLocationArea() {
        return registLocationArea;
    }

    public String getRegistLocationCity() {
        return registLocationCity;
    }

    public String getRegistLocationAddr() {
        return registLocationAddr;
    }

    public Integer getTaxpayerQualificationType() {
        return taxpayerQualificationType;
    }

    public String getTaxpayerQualification() {
        return taxpayerQualification;
    }

    public String getProxyManagerName() {
        return proxyManagerName;
    }

    public String getProxyManagerCardType() {
        return proxyManagerCardType;
    }

    public String getProxyManagerIdCard() {
        return proxyManagerIdCard;
    }

    public String getProxyManagerPhone() {
        return proxyManagerPhone;
    }

    public Date getProxyManagerIdCardStartTime() {
        return proxyManagerIdCardStartTime;
    }

    public Date getProxyManagerIdCardEndTime() {
        return proxyManagerIdCardEndTime;
    }

    public Integer getProxyManagerIdCardTimeLong() {
        return proxyManagerIdCardTimeLong;
    }

    public String getProxyManagerIdCardFrontPhoto() {
        return proxyManagerIdCardFrontPhoto;
    }

    public String getProxyManagerIdCardBackPhoto() {
        return proxyManagerIdCardBackPhoto;
    }

    public String getIdentificationType() {
        return identificationType;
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

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public Boolean getEffective() {
        return effective;
    }

    public List<CompanyExtensionDto> getExtensions() {
        return extensions;
    }

    /**
     * Returns the stored set, not a copy, so adding to it affects this DTO and the next
     * getRelatedTenants result.
     */
    public Set<Relation<O>> getRelations() {
        return relations;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    /**
     * Read by getRelatedTenants through the field rather than this getter, so overriding this
     * method does not change that filtering.
     */
    public Long getHostTenantId() {
        return hostTenantId;
    }

    public String getHostTenantName() {
        return hostTenantName;
    }

    public String getHostTenantCode() {
        return hostTenantCode;
    }

    public List<O> getHostOrgs() {
        return hostOrgs;
    }

    /**
     * Returns the list set by setTenants as stored, independent of the set getRelatedTenants
     * builds from relations.
     */
    public List<TenantDto> getTenants() {
        return tenants;
    }
}
