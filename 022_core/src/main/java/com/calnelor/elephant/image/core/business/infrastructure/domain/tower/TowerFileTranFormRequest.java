package com.calnelor.elephant.image.core.business.infrastructure.domain.tower;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A conversion of the file at fileUrl from srcFileSuffix to destFileSuffix, answered at callBack. */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TowerFileTranFormRequest {
    private String fileUrl;
    private String srcFileSuffix;
    private String destFileSuffix;
    private String callBack;
    private Integer callType;
    private Integer convertTimeOut;
    private Float zoom;
    private String fcsCustomData;
    private Integer paperType;
}
