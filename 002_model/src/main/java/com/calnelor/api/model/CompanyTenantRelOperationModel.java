/*
 * Defines the request and response shapes for operations on links between a company and tenants,
 * grouped as nested types inside a marker interface. Query carries optional list filters, and its
 * comma-separated extension parameter is parsed into a set the moment it is assigned. Invitation
 * carries the fields for creating a link, guarded by Bean Validation annotations that only take
 * effect when a validator is run on the object. Response.Item holds a stored switch integer and
 * exposes two views derived from it on every read, delegating the decoding to Switch and
 * EnumMapUtils.
 */
package com.calnelor.api.model;

import com.calnelor.domain.company.Switch;

import io.tordenor.core.utils.enums.EnumMapUtils;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Range;

/**
 * 企业租户关联操作
 */
public interface CompanyTenantRelOperationModel {

    /**
     * Inbound shapes; neither nested class holds logic beyond field parsing and validation rules.
     */
    interface Request {

        /**
         * Every filter is an optional boxed or string field, so null means the caller did not set
         * that filter.
         */
        @ApiModel("公司租户关联操作查询参数")
        @Getter
        class Query {
            @ApiModelProperty("id")
            private Long id;
            @ApiModelProperty("所属租户主体公司id")
            private Long invitingCompanyId;
            @ApiModelProperty("所属租户主体公司名称")
            private String invitingCompanyName;
            @ApiModelProperty("租户id")
            private Long tenantId;
            @ApiModelProperty("租户编码")
            private String tenantCode;
            @ApiModelProperty("租户名称")
            private String tenantName;
            @ApiModelProperty("公司id")
            private Long companyId;
            @ApiModelProperty("企业编码")
            private String companyCode;
            @ApiModelProperty("企业名称")
            private String companyName;
            @ApiModelProperty("税号")
            private String taxNum;
            @ApiModelProperty("被关联租户id")
            private Long relatedTenantId;
            @ApiModelProperty("被关联租户名称")
            private String relatedTenantName;
            /**
             * Both switch filters are raw strings here; the notes give each switch a distinct
             * power-of-two value (1, 2, 4), consistent with a combined value such as 3 for invoice
             * data plus statements, and no parsing of them happens in this class.
             */
            @ApiModelProperty(value = "所有开关组合开启", notes = "发票数据:1, 结算单:2, 税控终端&税控设备: 4")
            private String allSwitches;
            @ApiModelProperty(value = "任意开关组合开启", notes = "发票数据:1, 结算单:2, 税控终端&税控设备: 4")
            private String anySwitches;
            @Range(min = 0, max = 1, message = "操作类型必须是0或1中的一个")
            @ApiModelProperty(value = "操作类型", notes = "0:邀请关联, 1:取消关联")
            protected Integer operationType;
            /**
             * Shares the 0 to 3 range with withoutStatus; both may be null.
             */
            @ApiModelProperty("邀请确认状态")
            @Range(min = 0, max = 3, message = "确认状态必须是0,1,2,3中的一个")
            private Integer status;
            @ApiModelProperty("排除邀请确认状态")
            @Range(min = 0, max = 3, message = "确认状态必须是0,1,2,3中的一个")
            private Integer withoutStatus;
            @ApiModelProperty("创建人租户id")
            private Long createrTenantId;
            @ApiModelProperty("审核人租户id")
            private Long auditorTenantId;

            /**
             * Raw comma-separated text as received; its parsed form lives in withExtendParamSet
             * and is kept in step only through setWithExtendParams.
             */
            @ApiModelProperty(value = "获取扩展字段信息", notes = "hostTenantId, hostTenantName, hostTenantCode")
            private String withExtendParams;
            /**
             * Hidden from the API docs because it is derived, not supplied directly by callers.
             */
            @ApiModelProperty(hidden = true)
            private Set<String> withExtendParamSet;

            /**
             * These four flags are independent plain properties; nothing in this class sets them
             * from withExtendParamSet.
             */
            @ApiModelProperty(hidden = true)
            boolean isTuple = false;
            @ApiModelProperty(hidden = true)
            boolean hasHostTenantId = false;
            @ApiModelProperty(hidden = true)
            boolean hasHostTenantCode = false;
            @ApiModelProperty(hidden = true)
            boolean hasHostTenantName = false;


            /**
             * Stores the raw text and rebuilds withExtendParamSet immediately, so the set reflects
             * the latest call; calling setWithExtendParamSet afterwards replaces that result.
             */
            public void setWithExtendParams(String withExtendParams) {
                this.withExtendParams = withExtendParams;
                // StringUtils.split returns null for null input and drops empty tokens between
                // adjacent commas, so "a,,b" yields two tokens.
                String[] withExtendParamArray = StringUtils.split(withExtendParams, ",");
                // Covers both null and blank-free empty input, leaving an empty set rather than
                // null so callers can test membership without a null check.
                if(ArrayUtils.isEmpty(withExtendParamArray)) {
                    this.withExtendParamSet = Collections.emptySet();
                } else {
                    // Trimming after the split makes " hostTenantId, hostTenantName " produce
                    // {hostTenantId, hostTenantName}; a token of only spaces becomes an empty
                    // string, and repeated names collapse into one entry.
                    this.withExtendParamSet = Arrays.stream(withExtendParamArray)
                            .filter(Objects::nonNull)
                            .map(String::trim).collect(Collectors.toSet());
                }
            }

            public void setId(Long id) {
                this.id = id;
            }

            public void setInvitingCompanyId(Long invitingCompanyId) {
                this.invitingCompanyId = invitingCompanyId;
            }

            public void setInvitingCompanyName(String invitingCompanyName) {
                this.invitingCompanyName = invitingCompanyName;
            }

            public void setTenantId(Long tenantId) {
                this.tenantId = tenantId;
            }

            public void setTenantCode(String tenantCode) {
                this.tenantCode = tenantCode;
            }

            public void setTenantName(String tenantName) {
                this.tenantName = tenantName;
            }

            public void setCompanyId(Long companyId) {
                this.companyId = companyId;
            }

            public void setCompanyCode(String companyCode) {
                this.companyCode = companyCode;
            }

            public void setCompanyName(String companyName) {
                this.companyName = companyName;
            }

            public void setTaxNum(String taxNum) {
                this.taxNum = taxNum;
            }

            public void setRelatedTenantId(Long relatedTenantId) {
                this.relatedTenantId = relatedTenantId;
            }

            public void setRelatedTenantName(String relatedTenantName) {
                this.relatedTenantName = relatedTenantName;
            }

            public void setAllSwitches(String allSwitches) {
                this.allSwitches = allSwitches;
            }

            public void setAnySwitches(String anySwitches) {
                this.anySwitches = anySwitches;
            }

            public void setOperationType(Integer operationType) {
                this.operationType = operationType;
            }

            public void setStatus(Integer status) {
                this.status = status;
            }

            public void setWithoutStatus(Integer withoutStatus) {
                this.withoutStatus = withoutStatus;
            }

            public void setCreaterTenantId(Long createrTenantId) {
                this.createrTenantId = createrTenantId;
            }

            public void setAuditorTenantId(Long auditorTenantId) {
                this.auditorTenantId = auditorTenantId;
            }

            /**
             * Assigns the set as given, without touching withExtendParams, so the two fields can
             * disagree after this call.
             */
            public void setWithExtendParamSet(Set<String> withExtendParamSet) {
                this.withExtendParamSet = withExtendParamSet;
            }

            /**
             * Bean naming maps the isTuple field to a "tuple" property, with setTuple and
             * isTuple() as its accessor pair.
             */
            public void setTuple(boolean tuple) {
                isTuple = tuple;
            }

            public void setHasHostTenantId(boolean hasHostTenantId) {
                this.hasHostTenantId = hasHostTenantId;
            }

            public void setHasHostTenantCode(boolean hasHostTenantCode) {
                this.hasHostTenantCode = hasHostTenantCode;
            }

            public void setHasHostTenantName(boolean hasHostTenantName) {
                this.hasHostTenantName = hasHostTenantName;
            }

            public boolean isTuple() {
                return isTuple;
            }

            public boolean isHasHostTenantId() {
                return hasHostTenantId;
            }

            public boolean isHasHostTenantCode() {
                return hasHostTenantCode;
            }

            public boolean isHasHostTenantName() {
                return hasHostTenantName;
            }

        }

        /**
         * 公司租户关联保存参数
         */
        @ApiModel("公司租户关联邀请保存参数")
        @Getter
        @Setter
        @ToString
        class Invitation {
            @ApiModelProperty("所属租户主体公司id")
            @NotNull(message = "所属租户主体公司不能为空")
            @Min(value = 1, message = "所属租户主体公司id必须大于0")
            private Long invitingCompanyId;
            @ApiModelProperty("受邀关联方公司名称")
            @NotBlank(message = "受邀关联方公司名称不能为空")
            private String invitatedCompanyName;
            @ApiModelProperty("受邀关联方公司统一社会信用代码")
            @NotBlank(message = "受邀关联方公司统一社会信用代码不能为空")
            private String invitatedTaxNum;
            @ApiModelProperty("受邀请关联方租户编码")
            @NotBlank(message = "受邀请关联方租户编码不能为空")
            private String invitatedTenantCode;
            @ApiModelProperty("受邀关联公司名称")
            @NotBlank(message = "受邀关联公司名称")
            @Size(min = 1, max = 50, message = "受邀关联公司名称长度介于1~50个字符之间")
            private String companyName;
            @ApiModelProperty("受邀关联公司统一社会信用代码")
            @NotBlank(message = "受邀关联公司统一社会信用代码不能为空")
            @Size(min = 1, max = 50, message = "受邀关联公司统一社会信用代码长度介于1~50个字符之间")
            private String taxNum;
            @ApiModelProperty(value = "开关组合", notes = "发票数据:1, 结算单:2, 税控终端&税控设备: 4")
            @NotEmpty(message = "必须勾选一个开关")
            private List<Integer> switches;
            /**
             * Both start dates are optional and carry no constraint linking them to the chosen
             * switches.
             */
            @ApiModelProperty("共享历史发票起始日期")
            private Date invoiceStartDate;
            @ApiModelProperty("共享历史结算单起始日期")
            private Date statementStartDate;

            @ApiModelProperty("备注")
            private String remark;
        }
    }

    /**
     * Outbound shapes returned for listing link operations.
     */
    interface Response {

        /**
         * Uses no Lombok, so every accessor below is written by hand and must be added manually
         * for any new field.
         */
        @ApiModel("公司租户关联操作列表Item")
        class Item {
            /**
             * A single integer combining the enabled switches, unlike the string-typed anySwitches
             * next to it.
             */
            @ApiModelProperty(value = "匹配所有开启开关", notes = "发票数据:1, 结算单:2, 税控终端&税控设备: 4")
            private Integer switches;
            @ApiModelProperty(value = "匹配任意开启开关", notes = "发票数据:1, 结算单:2, 税控终端&税控设备: 4")
            private String anySwitches;
            @ApiModelProperty("审核状态")
            private Integer status;
            @ApiModelProperty("创建人租户id")
            private Long createrTenantId;
            @ApiModelProperty("审核人租户id")
            private Long auditorTenantId;

            /**
             * Recomputed from switches on each call rather than stored, so it always matches the
             * current integer; how a null or zero value decodes is up to Switch.toValues.
             */
            @ApiModelProperty(value = "开关组合列表", notes = "发票数据:1, 结算单:2, 税控终端&税控设备: 4")
            public List<Integer> getSwitchesList() {
                return Switch.toValues(switches);
            }
            /**
             * Same source value as getSwitchesList, turned into a per-enum Boolean map by
             * EnumMapUtils on each call.
             */
            @ApiModelProperty("枚举化的开关组合Map")
            public Map<Switch, Boolean> getSwitchesMap() {
                return EnumMapUtils.toEnumMap(Switch.class, switches);
            }

            /**
             * Changing switches here changes what both derived getters return on their next call.
             */
            public void setSwitches(Integer switches) {
                this.switches = switches;
            }

            public void setAnySwitches(String anySwitches) {
                this.anySwitches = anySwitches;
            }

            public void setStatus(Integer status) {
                this.status = status;
            }

            public void setCreaterTenantId(Long createrTenantId) {
                this.createrTenantId = createrTenantId;
            }

            public void setAuditorTenantId(Long auditorTenantId) {
                this.auditorTenantId = auditorTenantId;
            }

            public Integer getSwitches() {
                return switches;
            }

            public String getAnySwitches() {
                return anySwitches;
            }

            public Integer getStatus() {
                return status;
            }

            public Long getCreaterTenantId() {
                return createrTenantId;
            }

            public Long getAuditorTenantId() {
                return auditorTenantId;
            }
        }
    }
}
