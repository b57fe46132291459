package com.calnelor.elephant.archives.client.dto.borrow;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 解密出申请单id的请求
 *
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class BorrowApplyDecryptRequest extends BaseRequest {

    /**
     * 校验使用的随机英文
     */
    @NotBlank(message = "安全码不能为空")
    private String secure;

    /**
     * 加密后的申请单id
     */
    @NotNull(message = "申请单密文不能为空")
    @JsonProperty("bId")
    private String bId;
}
