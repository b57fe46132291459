/*
 * Records one volume operation: type, content, business type, remark, and who updated it and when.
 */
package com.calnelor.elephant.archives.core.facade.dto.volume;

import lombok.Data;

/**
 * VolumeOperateLogDto
 */
@Data
public class VolumeOperateLogDto {
    private String type;
    private String content;
    private Long volumeId;
    private String businessType;
    private String remark;
    private String updateUserName;
    private Long updateTime;
}
