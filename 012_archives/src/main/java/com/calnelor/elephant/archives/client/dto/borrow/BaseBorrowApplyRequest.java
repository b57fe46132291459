/*
 * Request that names one borrow application by its id, read from JSON key borrow_id and rejected
 * by validation when null. equals and hashCode also compare the inherited BaseRequest fields.
 */
package com.calnelor.elephant.archives.client.dto.borrow;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class BaseBorrowApplyRequest extends BaseRequest {

    /**
     * 借阅申请单申请单号
     */
    @NotNull(message = "借阅申请单编号不能为空")
    @JsonProperty("borrow_id")
    private Long borrowId;
}
