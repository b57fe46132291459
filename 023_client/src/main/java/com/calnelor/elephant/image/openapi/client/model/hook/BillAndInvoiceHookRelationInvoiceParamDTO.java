package com.calnelor.elephant.image.openapi.client.model.hook;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;

import lombok.Data;

/**
 * 发票（影像）
 */
@Data
public class BillAndInvoiceHookRelationInvoiceParamDTO implements Serializable {

    /**
     * 影像ID
     */
    @NotBlank(message = "【imageId】不能为空")
    private String imageId;

    /**
     * 数电发票号/纸质发票号码+发票代码
     */
    private String  invoiceId;

    /**
     * 核销金额
     */
    @Pattern(regexp = "^(-?[0-9]+(\\.[0-9]+)?)?$", message = "【usedAmount】必须是金额")
    private String usedAmount;

}
