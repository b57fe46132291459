package com.calnelor.elephant.archives.client.dto.location;

/**
 * A warehouse to create or update, as the core takes it.
 */
public class StorageDto extends com.calnelor.elephant.archives.core.facade.dto.location.WarehouseDto {
}
