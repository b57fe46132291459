package com.calnelor.elephant.archives.client.dto.borrow;

import com.calnelor.elephant.archives.client.dto.ArchiveDto;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * 实物资料领用
 **/
@NoArgsConstructor
@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
public class BorrowMaterialRegistrationRequest extends BaseRequest {

    /**
     * 借阅Id
     */
    @NotNull(message = "借阅申请Id不能为空")
    private Long borrowId;

    /**
     * 实物档案
     */
    @Valid
    @NotEmpty(message = "实物档案不能为空")
    private List<ArchiveDto> archives;

}
