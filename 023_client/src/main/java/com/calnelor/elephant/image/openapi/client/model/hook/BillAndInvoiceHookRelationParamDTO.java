package com.calnelor.elephant.image.openapi.client.model.hook;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;

import lombok.Data;

/**
 * 挂接关系
 */
@Data
public class BillAndInvoiceHookRelationParamDTO implements Serializable {

    /**
     * 单据号
     */
    @NotBlank(message = "【billCode】不能为空")
    private String billCode;

    /**
     * 单据种类
     */
    @NotBlank(message = "【billCodeType】不能为空")
    private String billCodeType;

    /**
     * 单据类型
     */
    private String businessType;

    /**
     * 核销状态 0-未核销，1-已核销，2-已解除，3-重新核销，4-已删除，5-已完成，6-已提交
     */
    @Pattern(regexp = "^(0|1|2|3|4|5|6)?$", message = "【status】的值必须在 0/1/2/3/4/5/6 之间")
    private String status;

    /**
     * 挂接类型 1-自动，2-手动，3-系统
     */
    @Pattern(regexp = "^(1|2|3)?$", message = "【hookType】的值必须在 1/2/3 之间")
    private String hookType;

    /**
     * 操作人员
     */
    @NotBlank(message = "【userCode】不能为空")
    private String userCode;

    /**
     * 操作人员
     */
    private String userName;

    /**
     * 挂接时间 YYYY-MM-dd HH:mm:ss
     */
    private String createTime;

    /**
     * 含税金额
     */
    @Pattern(regexp = "^(-?[0-9]+(\\.[0-9]{1,2})?)?$", message = "【amountWithTax】必须是金额")
    private String amountWithTax;

    /**
     * 税额
     */
    @Pattern(regexp = "^(-?[0-9]+(\\.[0-9]{1,2})?)?$", message = "【taxAmount】必须是金额")
    private String taxAmount;

    /**
     * 不含税金额
     */
    @Pattern(regexp = "^(-?[0-9]+(\\.[0-9]{1,2})?)?$", message = "【amountWithoutTax】必须是金额")
    private String amountWithoutTax;

    /**
     * 内部备注
     */
    private String remark;

    /**
     * 来源
     */
    private String source;

    /**
     * 购方企业名称
     */
    private String buyerName;

    /**
     * 购方企业纳税人识别号
     */
    private String buyerTaxNo;

    /**
     * 结算单号
     */
    private String settlementNo;

    /**
     * 扩展字段
     */
    private Map<String, Object> extFields = new HashMap<>();

    /**
     * 是否进行挂接关系的新增 1-新增，2-已存在不新增
     */
    @Pattern(regexp = "^(1|2)?$", message = "【isAddHook】的值必须在 1/2 之间")
    private String isAddHook;

    /**
     * 发票（影像）
     */
    private List<BillAndInvoiceHookRelationInvoiceParamDTO> invoices = new ArrayList<>();
}
