/*
 * API description with method, path, page group and updater, carrying its own error code entries.
 */
package com.calnelor.elephant.image.core.facade.dto.errorcode;

import java.util.List;
import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class ProjectApiDto {
    private long apiId;
    private String httpMethod;
    private String path;
    private String pageGroup;
    private String updateUserName;
    private long updateTime;
    private String desc;
    /**
     * Null unless the builder sets it.
     */
    private List<ErrorCodeDto> errorCodes;
}
