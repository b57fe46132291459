/*
 * Holds one row of the batch_number_rule table as a mutable bean, mapped by the TableInfo
 * annotation with id as both key column and key field. Every getter and setter reads or writes its
 * field directly, with no checks or conversion, so null values pass straight through to callers
 * and storage.
 */
package com.calnelor.elephant.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;
import com.calnelor.elephant.basecommon.annotation.TableInfo;

/**
 * 批次号规则表 Entity
 *
 **/
@TableInfo(tableName = "batch_number_rule",keyName = "id", keyFieldName = "id")
public class BatchNumberRuleEntity extends BaseEntity {

    @Description("规则编号")
    private String ruleCode;

    @Description("规则名称")
    private String ruleName;

    /**
     * Tenant is a boxed Long, so a row may carry no tenant at all rather than a zero id.
     */
    @Description("所属租户")
    private Long tenant;

    /**
     * The rule definition is kept as an opaque string; nothing in this class parses or validates
     * it.
     */
    @Description("规则定义")
    private String ruleDefine;

    @Description("规则描述")
    private String ruleDesc;

    /**
     * Used and status are boxed Integer flags, so an unset value stays null and is not read as
     * zero.
     */
    @Description("是否已使用")
    private Integer used;

    @Description("启用禁用")
    private Integer status;

    public String getRuleCode() {
        return ruleCode;
    }

    public void setRuleCode(String ruleCode) {
        this.ruleCode = ruleCode;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public Long getTenant() {
        return tenant;
    }

    public void setTenant(Long tenant) {
        this.tenant = tenant;
    }

    public String getRuleDefine() {
        return ruleDefine;
    }

    public void setRuleDefine(String ruleDefine) {
        this.ruleDefine = ruleDefine;
    }

    public String getRuleDesc() {
        return ruleDesc;
    }

    public void setRuleDesc(String ruleDesc) {
        this.ruleDesc = ruleDesc;
    }

    public Integer getUsed() {
        return used;
    }

    public void setUsed(Integer used) {
        this.used = used;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
