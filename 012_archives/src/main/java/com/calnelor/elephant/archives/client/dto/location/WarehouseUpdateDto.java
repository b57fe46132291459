/*
 * Pairs a warehouse id with its new storage data, built through the Lombok builder, with no
 * validation constraints.
 */
package com.calnelor.elephant.archives.client.dto.location;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import lombok.Builder;
import lombok.Data;

/**
 * @description 更新仓库dto.
 **/
@Data
@Builder
public class WarehouseUpdateDto extends BaseRequest {
    private Long id;
    private StorageDto storageDto;
}
