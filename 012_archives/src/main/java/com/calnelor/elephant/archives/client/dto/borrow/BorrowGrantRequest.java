/*
 * Carries the grant decision for one borrow application: the borrow id, whether the grant is
 * electronic, the borrow attribute, the granted archives, the grant types and a remark. Bean
 * Validation rejects a request whose required fields are null or empty. @Valid also checks each
 * ArchiveDto's own constraints, and the custom BorrowAttribute constraint checks borrowAttribute;
 * its message says only group or alone are allowed.
 */
package com.calnelor.elephant.archives.client.dto.borrow;

import com.calnelor.elephant.archives.client.dto.ArchiveDto;
import com.calnelor.elephant.archives.core.business.validation.constraints.BorrowAttribute;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 授权请求
 **/
@NoArgsConstructor
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
public class BorrowGrantRequest extends BaseRequest {

    /**
     * 借阅Id
     */
    @NotNull(message = "借阅申请Id不能为空")
    private Long borrowId;

    /**
     * 授权对象， 电子借阅
     */
    @NotNull(message = "电子借阅标识不能为空")
    private Boolean electronic;

    /**
     * 借阅属性，整体 、部分
     */
    @BorrowAttribute(message = "借阅属性只能为group/alone")
    private String borrowAttribute;

    /**
     * 授权的档案
     */
    @Valid
    @NotEmpty(message = "授权的档案不能为空")
    private List<ArchiveDto> archives;

    /**
     * Grant types are sent as integer codes, and a null or empty list fails validation.
     */
    @NotEmpty(message = "授权方式不能为空")
    @ApiModelProperty("授权方式")
    private List<Integer> authTypes;

    @Size(max = 500, message = "备注不能超过500个字符")
    @ApiModelProperty("备注")
    private String remark;

}
