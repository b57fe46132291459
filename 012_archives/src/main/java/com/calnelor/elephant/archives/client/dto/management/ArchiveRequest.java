/*
 * Carries archives being sent back, with a target directory and a reason. Validation rejects an
 * empty list, checks each entry through @Valid, and caps the reason at 200 characters.
 */
package com.calnelor.elephant.archives.client.dto.management;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.elephant.archives.client.dto.ArchiveDto;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.Size;

import lombok.Data;

@Data
public class ArchiveRequest extends BaseRequest {
    @Valid
    @NotEmpty(message = "回退的凭证不能为空")
    private List<ArchiveDto> archives;
    /**
     * Read from and written to JSON under the key directory_id, not directoryId.
     */
    @JsonProperty(value = "directory_id")
    private Long directoryId;
    @Size(max = 200, message = "原因长度不能大于200")
    private String backReason;
}
