/*
 * Declares MapStruct mappings between persistence entities, business-domain objects and facade
 * DTOs. Spring gets a generated implementation of this interface. Plain type conversions, such as
 * JSON string to Map, enum to code, and epoch millis to LocalDateTime, are resolved by type from
 * MappingUtil. The borrow-apply request mapping also runs the interceptor's after-mapping hook.
 * Almost every method is an overload named `to`, so the generated code and callers pick one by
 * argument type.
 */
package com.calnelor.elephant.archives.core.business.convert;

import com.calnelor.elephant.archives.core.business.entity.ArchiveDirectoryEntity;
import com.calnelor.elephant.archives.core.business.entity.ArchiveFileEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowApplyEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowApplyRequestEntity;
import com.calnelor.elephant.archives.core.business.entity.VolumeEntity;
import com.calnelor.elephant.archives.core.business.entity.VolumeOperateLogEntity;
import com.calnelor.elephant.archives.core.business.entity.voucher.VoucherArchiveIndexEntity;
import com.calnelor.elephant.archives.core.business.foundation.vo.Org;
import com.calnelor.elephant.archives.core.business.foundation.vo.Tenant;
import com.calnelor.elephant.archives.core.business.location.context.domain.Warehouse;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.SystemConfig;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveFileDto;
import com.calnelor.elephant.archives.core.facade.dto.directory.DirectoryDto;
import com.calnelor.elephant.archives.core.facade.dto.location.LocationDto;
import com.calnelor.elephant.archives.core.facade.dto.system.AccountDataTypeConfigDto;
import com.calnelor.elephant.archives.core.facade.dto.system.ArchivesTypeConfigDto;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeOperateLogDto;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeStorageCommand;
import com.calnelor.elephant.archives.core.facade.dto.volume.VolumeStorageDto;
import com.calnelor.elephantarchives.entity.ArchiveDirectory;
import com.calnelor.elephantarchives.entity.ArchiveIndex;
import com.calnelor.elephantarchives.entity.BorrowApplyInfo;
import com.calnelor.elephantarchives.entity.ConfigAccountDataType;
import com.calnelor.elephantarchives.entity.ConfigArchivesType;
import com.calnelor.elephantarchives.entity.ConfigSettings;
import com.calnelor.elephantarchives.entity.Location;
import com.calnelor.elephantarchives.entity.Volume;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.List;

import org.mapstruct.BeanMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValuePropertyMappingStrategy;

/**
 * With the ALWAYS check strategy, each source property is tested for null before it is converted
 * or set, so MappingUtil helpers that dereference their argument never see null. A null source
 * property leaves the target's default in place. Tenant and Org are imported so the expressions
 * can use their simple names.
 */
@Mapper(
    componentModel = "spring",
    uses = {
        MappingUtil.class,
        AbstractConverterInterceptor.class
    },
    imports = {
        Tenant.class, Org.class
    },
    nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.IGNORE,
    nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS
)
public interface Converter {

  SystemConfig to(ConfigSettings configSettings);
  ConfigSettings to(SystemConfig systemConfig);

  ArchivesTypeConfigDto to(ConfigArchivesType configArchivesType);
  AccountDataTypeConfigDto to(ConfigAccountDataType accountDataType);

  @Mappings({
      // Expressions refer to the parameter by its name `warehouse`, and they are not null-checked
      // by MapStruct, so renaming that parameter breaks the generated code.
      @Mapping(target = "tenant", expression = "java(new Tenant(warehouse.getTenantId()))"),
      @Mapping(target = "virtualOrg", expression = "java(new Org(warehouse.getOrgId()))")
  })
  Warehouse to(com.calnelor.elephantarchives.entity.Warehouse warehouse, List<Location> allLocationList);

  // The expression reads the org id through virtualOrg, so the domain Warehouse must have a
  // non-null virtualOrg when this method is called.
  @Mapping(target = "orgId", expression = "java(warehouse.getVirtualOrg().getId())")
  com.calnelor.elephantarchives.entity.Warehouse to(Warehouse warehouse);

  com.calnelor.elephant.archives.core.business.location.context.domain.Location to(Location location);

  // The stored barcode is computed by the domain Location's genericBarcode() rather than copied
  // from a property.
  @Mapping(target = "barcodeVarchar", expression = "java(location.genericBarcode())")
  Location to(com.calnelor.elephant.archives.core.business.location.context.domain.Location location);

  com.calnelor.elephant.archives.core.business.location.context.domain.Location to(LocationDto locationDto);

  ArchiveDirectoryEntity to(DirectoryDto dto);

  ArchiveDirectoryEntity to(ArchiveDirectory archiveDirectory);

  DirectoryDto to(ArchiveDirectoryEntity archiveDirectoryEntity);

  BorrowApplyEntity to(BorrowApplyInfo borrowApplyInfo);

  // This qualifier is what selects the interceptor's @AfterMapping hook, which fills in the
  // creator and borrower from the current user.
  @BeanMapping(
      qualifiedByName = "BORROW_APPROVAL_CODE"
  )
  @Mappings({
      // The start and end times arrive as epoch millis. Only the one-argument
      // MappingUtil.asLocalDateTime fits a single Long source, so that overload is used, and a
      // null time maps to null.
      @Mapping(target = "applyStartTime", source = "applyStartTime", qualifiedByName = "asLocalDateTime"),
      @Mapping(target = "applyEndTime", source = "applyEndTime", qualifiedByName = "asLocalDateTime"),
      @Mapping(target = "borrowDuration", expression = "java(MappingUtil.diff(MappingUtil.asLocalDateTime(approvalEntity.getApplyStartTime(), 0, 0, 0), MappingUtil.asLocalDateTime(approvalEntity.getApplyEndTime(), 23, 59, 59)))")
  })
  BorrowApplyEntity to(BorrowApplyRequestEntity approvalEntity);

  VolumeOperateLogDto to(VolumeOperateLogEntity volumeOperateLogEntity);

  // Maps each element with the single-entity overload above and keeps the list order.
  List<VolumeOperateLogDto> to(List<VolumeOperateLogEntity> volumeOperateLogEntities);

  VolumeEntity to(Volume volume);

  VolumeStorageDto to(VolumeStorageCommand volumeStorageCommand);

  VolumeStorageCommand to(VolumeStorageDto volumeStorageDto);

  ArchiveFileDto to(ArchiveFileEntity archiveFileEntity);

  // Produces a new ConditionQueryRequest and copies the properties of the given one into it.
  ConditionQueryRequest to(ConditionQueryRequest conditionQueryRequest);
  VoucherArchiveIndexEntity to(ArchiveIndex archiveIndex);
  // This method has a distinct name because another `to` overload already takes a List, and two
  // such overloads would clash after generic erasure.
  List<VoucherArchiveIndexEntity> toVouchers(List<ArchiveIndex> idxs);
}
