package com.calnelor.elephant.archives.core.facade.dto.volume;

import lombok.Data;

/**
 * VolumeOperateLogDto
 */
@Data
public class VolumeOperateLogDto {
}
