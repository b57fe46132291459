/*
 * Carries the vouchers to submit. Validation requires a non-empty list and checks each ArchiveDto
 * through @Valid.
 */
package com.calnelor.elephant.archives.client.dto.management;

import com.calnelor.elephant.archives.client.dto.ArchiveDto;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;

import lombok.Data;

/**
 * @description 提交凭证需要接收的参数.
 **/
@Data
public class VoucherSubmitRequest extends BaseRequest {
    @Valid
    @NotEmpty(message = "提交的凭证不能为空")
    List<ArchiveDto> archives;
}
