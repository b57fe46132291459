/*
 * Translates between stored archive records from the elephantarchives entity package, the core
 * business entities and domain objects, and the facade DTOs, through a family of overloaded to
 * methods chosen by the static type of the argument. Each one-argument conversion returns null for
 * a null argument and otherwise fills a freshly created target, copying most fields only when the
 * source value is non-null, so absent values leave the target's default in place. Text-like fields
 * pass through MappingUtil.getString, and maps, times and status values go through other
 * MappingUtil helpers. List conversions reuse the single-object methods element by element. The
 * only state is the injected interceptor, which the borrow-request conversion calls as its last
 * step.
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
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldSort;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.NameMapping;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.RelationQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component. Apart from the final interceptor reference set in the
 * constructor it holds no fields, so no conversion depends on an earlier call.
 */
@Component
public class ConverterImpl implements Converter {

  /**
   * Hook for borrow-application details. In this class it is used only by
   * to(BorrowApplyRequestEntity), after that method's own field copy and duration calculation.
   */
  private final AbstractConverterInterceptor abstractConverterInterceptor;

  /**
   * Constructor injection keeps the field final. Spring must supply an
   * AbstractConverterInterceptor bean; without one this component cannot be created.
   */
  @Autowired
  public ConverterImpl(AbstractConverterInterceptor abstractConverterInterceptor) {
    this.abstractConverterInterceptor = abstractConverterInterceptor;
  }

  /**
   * Maps stored settings to the SystemConfig domain value through its builder. Any field never
   * staged on the builder keeps whatever default the builder applies at build time.
   */
  @Override
  public SystemConfig to(ConfigSettings configSettings) {
    if (configSettings == null) {
      return null;
    }

    // The builder is local to this call, so staged values never carry over from one conversion to
    // the next.
    SystemConfig.SystemConfigBuilder systemConfig = SystemConfig.builder();

    // MappingUtil.to runs even when the stored repeat-field value is null. The check is on the
    // converted map, so a conversion that yields null leaves repeatField unstaged rather than
    // setting it to null.
    Map<String, String> map = MappingUtil.to(configSettings.getRepeatField());
    if (map != null) {
      systemConfig.repeatField(map);
    }

    // term is passed through unconverted, so its type must match on both sides. The neighbouring
    // text fields go through MappingUtil.getString.
    if (configSettings.getTerm() != null) {
      systemConfig.term(configSettings.getTerm());
    }

    if (configSettings.getSubmitType() != null) {
      systemConfig.submitType(MappingUtil.getString(configSettings.getSubmitType()));
    }

    if (configSettings.getExpFlag() != null) {
      systemConfig.expFlag(MappingUtil.getString(configSettings.getExpFlag()));
    }

    if (configSettings.getVolumnContinuative() != null) {
      systemConfig.volumnContinuative(MappingUtil.getString(configSettings.getVolumnContinuative()));
    }

    if (configSettings.getLocationNoContinuative() != null) {
      systemConfig.locationNoContinuative(MappingUtil.getString(configSettings.getLocationNoContinuative()));
    }

    if (configSettings.getLocationOrderContinuative() != null) {
      systemConfig.locationOrderContinuative(MappingUtil.getString(configSettings.getLocationOrderContinuative()));
    }

    if (configSettings.getDownloadInvoiceType() != null) {
      systemConfig.downloadInvoiceType(MappingUtil.getString(configSettings.getDownloadInvoiceType()));
    }

    // Same pattern as repeatField: the bpm code value is converted first, and the map is staged
    // only if the result is non-null.
    Map<String, String> map1 = MappingUtil.to(configSettings.getBpmCode());
    if (map1 != null) {
      systemConfig.bpmCode(map1);
    }

    if (configSettings.getUploadFileType() != null) {
      systemConfig.uploadFileType(MappingUtil.getString(configSettings.getUploadFileType()));
    }

    // intValue narrows the stored Long to int. Values outside the int range wrap; for example,
    // 4294967301 (2^32 + 5) becomes 5. The reverse mapping widens with longValue and loses nothing
    // further.
    if (configSettings.getUploadFileCount() != null) {
      systemConfig.uploadFileCount(configSettings.getUploadFileCount().intValue());
    }

    if (configSettings.getWaterMarkResourceCode() != null) {
      systemConfig.waterMarkResourceCode(MappingUtil.getString(configSettings.getWaterMarkResourceCode()));
    }

    if (configSettings.getEncryptionFlag() != null) {
      systemConfig.encryptionFlag(MappingUtil.getString(configSettings.getEncryptionFlag()));
    }

    if (configSettings.getDumpFlag() != null) {
      systemConfig.dumpFlag(MappingUtil.getString(configSettings.getDumpFlag()));
    }

    if (configSettings.getEncryptionMethod() != null) {
      systemConfig.encryptionMethod(MappingUtil.getString(configSettings.getEncryptionMethod()));
    }

    if (configSettings.getCheckVolumeNoFlag() != null) {
      systemConfig.checkVolumeNoFlag(MappingUtil.getString(configSettings.getCheckVolumeNoFlag()));
    }

    // uploadFileSize is copied as-is. This differs from uploadFileCount above, which is narrowed
    // from Long to int.
    if (configSettings.getUploadFileSize() != null) {
      systemConfig.uploadFileSize(configSettings.getUploadFileSize());
    }

    if (configSettings.getSalt() != null) {
      systemConfig.salt(MappingUtil.getString(configSettings.getSalt()));
    }
    return systemConfig.build();
  }

  /**
   * Inverse of the previous mapping, writing into a new ConfigSettings through setters. The fields
   * and conversions mirror the forward direction, and the two map-valued fields are re-encoded by
   * MappingUtil.to.
   */
  @Override
  public ConfigSettings to(SystemConfig systemConfig) {
    if (systemConfig == null) {
      return null;
    }

    ConfigSettings configSettings = new ConfigSettings();

    // Unlike the forward direction, the null test here is on the source map, so MappingUtil.to is
    // only ever invoked with a non-null map.
    if (systemConfig.getRepeatField() != null) {
      configSettings.setRepeatField(MappingUtil.to(systemConfig.getRepeatField()));
    }

    if (systemConfig.getTerm() != null) {
      configSettings.setTerm(systemConfig.getTerm());
    }

    if (systemConfig.getSubmitType() != null) {
      configSettings.setSubmitType(MappingUtil.getString(systemConfig.getSubmitType()));
    }

    if (systemConfig.getExpFlag() != null) {
      configSettings.setExpFlag(MappingUtil.getString(systemConfig.getExpFlag()));
    }

    if (systemConfig.getVolumnContinuative() != null) {
      configSettings.setVolumnContinuative(MappingUtil.getString(systemConfig.getVolumnContinuative()));
    }

    if (systemConfig.getLocationNoContinuative() != null) {
      configSettings.setLocationNoContinuative(MappingUtil.getString(systemConfig.getLocationNoContinuative()));
    }

    if (systemConfig.getLocationOrderContinuative() != null) {
      configSettings.setLocationOrderContinuative(MappingUtil.getString(systemConfig.getLocationOrderContinuative()));
    }

    if (systemConfig.getDownloadInvoiceType() != null) {
      configSettings.setDownloadInvoiceType(MappingUtil.getString(systemConfig.getDownloadInvoiceType()));
    }

    if (systemConfig.getBpmCode() != null) {
      configSettings.setBpmCode(MappingUtil.to(systemConfig.getBpmCode()));
    }

    if (systemConfig.getUploadFileType() != null) {
      configSettings.setUploadFileType(MappingUtil.getString(systemConfig.getUploadFileType()));
    }

    // Widens the domain int back to Long. A count that was narrowed on the way in comes back as
    // the narrowed number, not the original: 4294967301 returns as 5.
    if (systemConfig.getUploadFileCount() != null) {
      configSettings.setUploadFileCount(systemConfig.getUploadFileCount().longValue());
    }

    if (systemConfig.getUploadFileSize() != null) {
      configSettings.setUploadFileSize(systemConfig.getUploadFileSize());
    }

    if (systemConfig.getWaterMarkResourceCode() != null) {
      configSettings.setWaterMarkResourceCode(MappingUtil.getString(systemConfig.getWaterMarkResourceCode()));
    }

    if (systemConfig.getEncryptionFlag() != null) {
      configSettings.setEncryptionFlag(MappingUtil.getString(systemConfig.getEncryptionFlag()));
    }

    if (systemConfig.getDumpFlag() != null) {
      configSettings.setDumpFlag(MappingUtil.getString(systemConfig.getDumpFlag()));
    }

    if (systemConfig.getEncryptionMethod() != null) {
      configSettings.setEncryptionMethod(MappingUtil.getString(systemConfig.getEncryptionMethod()));
    }

    if (systemConfig.getSalt() != null) {
      configSettings.setSalt(MappingUtil.getString(systemConfig.getSalt()));
    }

    if (systemConfig.getCheckVolumeNoFlag() != null) {
      configSettings.setCheckVolumeNoFlag(MappingUtil.getString(systemConfig.getCheckVolumeNoFlag()));
    }

    return configSettings;
  }

  /**
   * Copies an archive-type configuration record into its DTO. Id, orgId and term are assigned as
   * they are; every other field goes through MappingUtil.getString, each only when non-null.
   */
  @Override
  public ArchivesTypeConfigDto to(ConfigArchivesType archivesType) {
    if (archivesType == null) {
      return null;
    }

    ArchivesTypeConfigDto archivesTypeConfigDto = new ArchivesTypeConfigDto();

    if (archivesType.getId() != null) {
      archivesTypeConfigDto.setId(archivesType.getId());
    }

    if (archivesType.getCustodyFormType() != null) {
      archivesTypeConfigDto.setCustodyFormType(MappingUtil.getString(archivesType.getCustodyFormType()));
    }

    if (archivesType.getOrgId() != null) {
      archivesTypeConfigDto.setOrgId(archivesType.getOrgId());
    }

    if (archivesType.getOrgName() != null) {
      archivesTypeConfigDto.setOrgName(MappingUtil.getString(archivesType.getOrgName()));
    }

    if (archivesType.getExpSubmitFlag() != null) {
      archivesTypeConfigDto.setExpSubmitFlag(MappingUtil.getString(archivesType.getExpSubmitFlag()));
    }

    if (archivesType.getBiSwitch() != null) {
      archivesTypeConfigDto.setBiSwitch(MappingUtil.getString(archivesType.getBiSwitch()));
    }

    if (archivesType.getComposeRelaction() != null) {
      archivesTypeConfigDto.setComposeRelaction(MappingUtil.getString(archivesType.getComposeRelaction()));
    }

    if (archivesType.getArchiveNoRule() != null) {
      archivesTypeConfigDto.setArchiveNoRule(MappingUtil.getString(archivesType.getArchiveNoRule()));
    }

    if (archivesType.getVolumeContinuative() != null) {
      archivesTypeConfigDto.setVolumeContinuative(MappingUtil.getString(archivesType.getVolumeContinuative()));
    }

    if (archivesType.getTerm() != null) {
      archivesTypeConfigDto.setTerm(archivesType.getTerm());
    }

    if (archivesType.getBusinessType() != null) {
      archivesTypeConfigDto.setBusinessType(MappingUtil.getString(archivesType.getBusinessType()));
    }

    if (archivesType.getSubmitType() != null) {
      archivesTypeConfigDto.setSubmitType(MappingUtil.getString(archivesType.getSubmitType()));
    }

    if (archivesType.getLocationNoContinuative() != null) {
      archivesTypeConfigDto.setLocationNoContinuative(MappingUtil.getString(archivesType.getLocationNoContinuative()));
    }

    if (archivesType.getLocationOrderContinuative() != null) {
      archivesTypeConfigDto.setLocationOrderContinuative(MappingUtil.getString(archivesType.getLocationOrderContinuative()));
    }

    return archivesTypeConfigDto;
  }

  /**
   * Same pattern for account data types. Id, tenant, orgId and term are assigned directly, and the
   * remaining fields pass through MappingUtil.getString. repeatField here is read through
   * getString, unlike the map-valued repeatField of the system settings.
   */
  @Override
  public AccountDataTypeConfigDto to(ConfigAccountDataType accountDataType) {
    if (accountDataType == null) {
      return null;
    }

    AccountDataTypeConfigDto accountDataTypeConfigDto = new AccountDataTypeConfigDto();

    if (accountDataType.getId() != null) {
      accountDataTypeConfigDto.setId(accountDataType.getId());
    }

    if (accountDataType.getCustodyFormType() != null) {
      accountDataTypeConfigDto.setCustodyFormType(MappingUtil.getString(accountDataType.getCustodyFormType()));
    }

    if (accountDataType.getRepeatField() != null) {
      accountDataTypeConfigDto.setRepeatField(MappingUtil.getString(accountDataType.getRepeatField()));
    }

    if (accountDataType.getTenant() != null) {
      accountDataTypeConfigDto.setTenant(accountDataType.getTenant());
    }

    if (accountDataType.getOrgId() != null) {
      accountDataTypeConfigDto.setOrgId(accountDataType.getOrgId());
    }

    if (accountDataType.getOrgName() != null) {
      accountDataTypeConfigDto.setOrgName(MappingUtil.getString(accountDataType.getOrgName()));
    }

    if (accountDataType.getTerm() != null) {
      accountDataTypeConfigDto.setTerm(accountDataType.getTerm());
    }

    if (accountDataType.getBusinessType() != null) {
      accountDataTypeConfigDto.setBusinessType(MappingUtil.getString(accountDataType.getBusinessType()));
    }

    if (accountDataType.getDownloadInvoiceType() != null) {
      accountDataTypeConfigDto.setDownloadInvoiceType(MappingUtil.getString(accountDataType.getDownloadInvoiceType()));
    }

    if (accountDataType.getTypeName() != null) {
      accountDataTypeConfigDto.setTypeName(MappingUtil.getString(accountDataType.getTypeName()));
    }

    if (accountDataType.getTypeNo() != null) {
      accountDataTypeConfigDto.setTypeNo(MappingUtil.getString(accountDataType.getTypeNo()));
    }

    if (accountDataType.getDataObjectType() != null) {
      accountDataTypeConfigDto.setDataObjectType(MappingUtil.getString(accountDataType.getDataObjectType()));
    }

    if (accountDataType.getBiSwitch() != null) {
      accountDataTypeConfigDto.setBiSwitch(MappingUtil.getString(accountDataType.getBiSwitch()));
    }

    if (accountDataType.getConcreteObjectType() != null) {
      accountDataTypeConfigDto.setConcreteObjectType(MappingUtil.getString(accountDataType.getConcreteObjectType()));
    }

    if (accountDataType.getConcreteObjectProperty() != null) {
      accountDataTypeConfigDto.setConcreteObjectProperty(MappingUtil.getString(accountDataType.getConcreteObjectProperty()));
    }

    if (accountDataType.getDownloadFlag() != null) {
      accountDataTypeConfigDto.setDownloadFlag(MappingUtil.getString(accountDataType.getDownloadFlag()));
    }

    return accountDataTypeConfigDto;
  }

  /**
   * Builds the domain Warehouse from a stored warehouse plus its stored locations. Either part may
   * be null, and null is returned only when both are. With only locations given, the result
   * carries the locations but no id, name, tenant or org.
   */
  @Override
  public Warehouse to(com.calnelor.elephantarchives.entity.Warehouse warehouse, List<Location> locations) {
    if (warehouse == null && locations == null) {
      return null;
    }

    Warehouse.WarehouseBuilder warehouse1 = Warehouse.builder();

    // Scalar fields come only from the stored warehouse, and each one is staged on the builder
    // only when non-null.
    if (warehouse != null) {
      if (warehouse.getId() != null) {
        warehouse1.id(warehouse.getId());
      }

      if (warehouse.getName() != null) {
        warehouse1.name(MappingUtil.getString(warehouse.getName()));
      }

      if (warehouse.getAddress() != null) {
        warehouse1.address(MappingUtil.getString(warehouse.getAddress()));
      }

      if (warehouse.getPostCode() != null) {
        warehouse1.postCode(MappingUtil.getString(warehouse.getPostCode()));
      }

      if (warehouse.getRemark() != null) {
        warehouse1.remark(MappingUtil.getString(warehouse.getRemark()));
      }

      if (warehouse.getStatus() != null) {
        // The stored status becomes the domain value through MappingUtil.toEnable; the reverse
        // mapping uses MappingUtil.to.
        warehouse1.status(MappingUtil.toEnable(warehouse.getStatus()));
      }

    }

    if (locations != null) {
      // Each stored location is converted through to(Location), keeping order and size; a null
      // element becomes a null entry in the domain list.
      List<com.calnelor.elephant.archives.core.business.location.context.domain.Location> list = locationListToLocationList(locations);
      if (list != null) {
        warehouse1.locations(list);
      }

    }

    // Tenant and virtual org are attached last, and only when a stored warehouse exists. Its
    // tenant id and org id are unboxed with longValue without a null test, so both must be set on
    // any stored warehouse passed here.
    if (warehouse != null) {
      warehouse1.tenant(new Tenant(warehouse.getTenantId().longValue()));
      warehouse1.virtualOrg(new Org(warehouse.getOrgId().longValue()));
    }
    return warehouse1.build();
  }

  /**
   * Maps the domain Warehouse back to a stored record. Locations and tenant are not written; of
   * the org, only the virtual org's id goes back, as orgId.
   */
  @Override
  public com.calnelor.elephantarchives.entity.Warehouse to(Warehouse warehouse) {
    if (warehouse == null) {
      return null;
    }

    com.calnelor.elephantarchives.entity.Warehouse warehouse1 = new com.calnelor.elephantarchives.entity.Warehouse();

    if (warehouse.getName() != null) {
      warehouse1.setName(MappingUtil.getString(warehouse.getName()));
    }

    if (warehouse.getAddress() != null) {
      warehouse1.setAddress(MappingUtil.getString(warehouse.getAddress()));
    }

    if (warehouse.getPostCode() != null) {
      warehouse1.setPostCode(MappingUtil.getString(warehouse.getPostCode()));
    }

    if (warehouse.getStatus() != null) {
      warehouse1.setStatus(MappingUtil.to(warehouse.getStatus()));
    }

    // The id is copied only when present, so a domain warehouse with no id produces a record whose
    // id is left unset.
    if (warehouse.getId() != null) {
      warehouse1.setId(warehouse.getId());
    }

    if (warehouse.getRemark() != null) {
      warehouse1.setRemark(MappingUtil.getString(warehouse.getRemark()));
    }

    // The virtual org is dereferenced unconditionally, so a domain warehouse passed here must
    // carry one. The forward mapping attaches an Org whenever a stored warehouse is present, so
    // round-tripped warehouses satisfy this.
    warehouse1.setOrgId(warehouse.getVirtualOrg().getId());
    return warehouse1;
  }

  /**
   * Converts a stored location to a domain Location. A missing col or row becomes 0, because both
   * are held in int locals for the constructor. The id is applied afterwards through setId.
   */
  @Override
  public com.calnelor.elephant.archives.core.business.location.context.domain.Location to(Location location) {
    if (location == null) {
      return null;
    }

    java.lang.String area = null;
    java.lang.String cabinetNo = null;
    // These zeros are the values used when the stored column or row is absent.
    int col = 0;
    int row = 0;

    if (location.getArea() != null) {
      area = MappingUtil.getString(location.getArea());
    }

    if (location.getCabinetNo() != null) {
      cabinetNo = MappingUtil.getString(location.getCabinetNo());
    }

    if (location.getCol() != null) {
      col = location.getCol().intValue();
    }

    if (location.getRow() != null) {
      row = location.getRow().intValue();
    }

    // orgIds is never read from the stored location; it is always passed to the constructor as
    // null.
    java.util.List<Long> orgIds = null;
    // The five constructor arguments fix area, cabinet number, column, row and org ids. The id is
    // not among them, so it is set separately below.
    com.calnelor.elephant.archives.core.business.location.context.domain.Location location1 = new com.calnelor.elephant.archives.core.business.location.context.domain.Location(area, cabinetNo, col, row, orgIds);
    if (location.getId() != null) {
      location1.setId(location.getId());
    }

    return location1;
  }

  /**
   * Converts a domain Location back to the stored record. Row and col are cast to long and always
   * written, so a location whose row and col are 0 stores 0, not null. The id is written even when
   * it is null.
   */
  @Override
  public Location to(com.calnelor.elephant.archives.core.business.location.context.domain.Location location) {
    if (location == null) {
      return null;
    }

    Location location1 = new Location();

    if (location.getArea() != null) {
      location1.setArea(MappingUtil.getString(location.getArea()));
    }

    if (location.getCabinetNo() != null) {
      location1.setCabinetNo(MappingUtil.getString(location.getCabinetNo()));
    }

    location1.setRow((long)location.getRow());
    location1.setCol((long)location.getCol());
    location1.setId(location.getId());
    // The barcode is not copied from a field. It is computed by the domain object's genericBarcode
    // on every conversion.
    location1.setBarcodeVarchar(location.genericBarcode());
    return location1;
  }

  /**
   * Builds a new domain Location from the request DTO. No id is assigned here, and org ids are
   * taken from the DTO rather than left null as in the stored-record mapping.
   */
  @Override
  public com.calnelor.elephant.archives.core.business.location.context.domain.Location to(LocationDto location) {
    if (location == null) {
      return null;
    }

    java.lang.String area = null;
    java.lang.String cabinetNo = null;
    int col = 0;
    int row = 0;
    java.util.List<Long> orgIds = null;

    if (location.getArea() != null) {
      area = MappingUtil.getString(location.getArea());
    }

    if (location.getCabinetNo() != null) {
      cabinetNo = MappingUtil.getString(location.getCabinetNo());
    }

    // Col and row are assigned without a null test, unlike area and cabinet number, so the zero
    // initialisers above are always overwritten.
    col = location.getCol();
    row = location.getRow();
    // Org ids are copied into a new ArrayList, so later changes to the DTO's list do not reach the
    // domain object. A null list stays null.
    java.util.List<Long> list = location.getOrgIds();
    if (list != null) {
      orgIds = new java.util.ArrayList<Long>(list);
    }

    com.calnelor.elephant.archives.core.business.location.context.domain.Location location1 = new com.calnelor.elephant.archives.core.business.location.context.domain.Location(area, cabinetNo, col, row, orgIds);
    return location1;
  }

  /**
   * Converts the DTO to the business directory entity. Only name, parent, order, id, number and
   * use are carried; left and right values, level, count, tenant and audit fields stay at the
   * entity's defaults.
   */
  @Override
  public ArchiveDirectoryEntity to(DirectoryDto directoryDto) {
    if (directoryDto == null) {
      return null;
    }

    ArchiveDirectoryEntity archiveDirectoryEntity = new ArchiveDirectoryEntity();

    if (directoryDto.getDirectoryName() != null) {
      archiveDirectoryEntity.setDirectoryName(MappingUtil.getString(directoryDto.getDirectoryName()));
    }

    if (directoryDto.getParentId() != null) {
      archiveDirectoryEntity.setParentId(directoryDto.getParentId());
    }

    if (directoryDto.getDirectoryOrder() != null) {
      archiveDirectoryEntity.setDirectoryOrder(MappingUtil.getString(directoryDto.getDirectoryOrder()));
    }

    // The id is written without a null test, unlike its neighbours. A DTO without an id therefore
    // sets null on the entity explicitly.
    archiveDirectoryEntity.setId(directoryDto.getId());
    if (directoryDto.getDirectoryNo() != null) {
      archiveDirectoryEntity.setDirectoryNo(MappingUtil.getString(directoryDto.getDirectoryNo()));
    }

    if (directoryDto.getUse() != null) {
      archiveDirectoryEntity.setUse(MappingUtil.getString(directoryDto.getUse()));
    }

    return archiveDirectoryEntity;
  }

  /**
   * Converts a stored directory record to the business entity. This carries the full field set:
   * left and right values, level, count, tenant and audit fields, each copied only when non-null.
   */
  @Override
  public ArchiveDirectoryEntity to(ArchiveDirectory directory) {
    if (directory == null) {
      return null;
    }

    ArchiveDirectoryEntity archiveDirectoryEntity = new ArchiveDirectoryEntity();

    if (directory.getDirectoryName() != null) {
      archiveDirectoryEntity.setDirectoryName(MappingUtil.getString(directory.getDirectoryName()));
    }

    if (directory.getParentId() != null) {
      archiveDirectoryEntity.setParentId(directory.getParentId());
    }

    // Left and right values are copied only on this stored-record path; to(DirectoryDto) does not
    // carry them.
    if (directory.getLeftValue() != null) {
      archiveDirectoryEntity.setLeftValue(directory.getLeftValue());
    }

    if (directory.getRightValue() != null) {
      archiveDirectoryEntity.setRightValue(directory.getRightValue());
    }

    if (directory.getDirectoryOrder() != null) {
      archiveDirectoryEntity.setDirectoryOrder(MappingUtil.getString(directory.getDirectoryOrder()));
    }

    if (directory.getId() != null) {
      archiveDirectoryEntity.setId(directory.getId());
    }

    if (directory.getTenantId() != null) {
      archiveDirectoryEntity.setTenantId(directory.getTenantId());
    }

    if (directory.getTenantCode() != null) {
      archiveDirectoryEntity.setTenantCode(MappingUtil.getString(directory.getTenantCode()));
    }

    if (directory.getCreateTime() != null) {
      archiveDirectoryEntity.setCreateTime(directory.getCreateTime());
    }

    if (directory.getUpdateTime() != null) {
      archiveDirectoryEntity.setUpdateTime(directory.getUpdateTime());
    }

    if (directory.getCreateUserId() != null) {
      archiveDirectoryEntity.setCreateUserId(directory.getCreateUserId());
    }

    if (directory.getUpdateUserId() != null) {
      archiveDirectoryEntity.setUpdateUserId(directory.getUpdateUserId());
    }

    if (directory.getCreateUserName() != null) {
      archiveDirectoryEntity.setCreateUserName(MappingUtil.getString(directory.getCreateUserName()));
    }

    if (directory.getUpdateUserName() != null) {
      archiveDirectoryEntity.setUpdateUserName(MappingUtil.getString(directory.getUpdateUserName()));
    }

    if (directory.getDeleteFlag() != null) {
      archiveDirectoryEntity.setDeleteFlag(MappingUtil.getString(directory.getDeleteFlag()));
    }

    if (directory.getLevel() != null) {
      archiveDirectoryEntity.setLevel(directory.getLevel());
    }

    if (directory.getDirectoryNo() != null) {
      archiveDirectoryEntity.setDirectoryNo(MappingUtil.getString(directory.getDirectoryNo()));
    }

    if (directory.getUse() != null) {
      archiveDirectoryEntity.setUse(MappingUtil.getString(directory.getUse()));
    }

    // count is filled only here; to(ArchiveDirectoryEntity) does not pass it on to the DTO.
    if (directory.getCount() != null) {
      archiveDirectoryEntity.setCount(directory.getCount());
    }

    return archiveDirectoryEntity;
  }

  /**
   * Converts the business entity to a DTO, the narrow inverse of to(DirectoryDto). It carries the
   * same six fields, but here the id also has a null test.
   */
  @Override
  public DirectoryDto to(ArchiveDirectoryEntity directory) {
    if (directory == null) {
      return null;
    }

    DirectoryDto directoryDto = new DirectoryDto();

    if (directory.getId() != null) {
      directoryDto.setId(directory.getId());
    }

    if (directory.getDirectoryNo() != null) {
      directoryDto.setDirectoryNo(MappingUtil.getString(directory.getDirectoryNo()));
    }

    if (directory.getDirectoryName() != null) {
      directoryDto.setDirectoryName(MappingUtil.getString(directory.getDirectoryName()));
    }

    if (directory.getDirectoryOrder() != null) {
      directoryDto.setDirectoryOrder(MappingUtil.getString(directory.getDirectoryOrder()));
    }

    if (directory.getUse() != null) {
      directoryDto.setUse(MappingUtil.getString(directory.getUse()));
    }

    if (directory.getParentId() != null) {
      directoryDto.setParentId(directory.getParentId());
    }

    return directoryDto;
  }

  /**
   * Converts a stored borrow application to the business entity. Times, ids and user ids are
   * assigned directly; text fields and flags go through MappingUtil.getString. Every field is
   * guarded by a null test, so the entity keeps its defaults for anything missing.
   */
  @Override
  public BorrowApplyEntity to(BorrowApplyInfo borrowApplyInfo) {
    if (borrowApplyInfo == null) {
      return null;
    }

    BorrowApplyEntity borrowApplyEntity = new BorrowApplyEntity();
    if (borrowApplyInfo.getCompanyId() != null) {
      borrowApplyEntity.setCompanyId(borrowApplyInfo.getCompanyId());
    }

    if (borrowApplyInfo.getOrgId() != null) {
      borrowApplyEntity.setOrgId(borrowApplyInfo.getOrgId());
    }

    if (borrowApplyInfo.getId() != null) {
      borrowApplyEntity.setId(borrowApplyInfo.getId());
    }

    if (borrowApplyInfo.getTenantId() != null) {
      borrowApplyEntity.setTenantId(borrowApplyInfo.getTenantId());
    }

    if (borrowApplyInfo.getTenantCode() != null) {
      borrowApplyEntity.setTenantCode(MappingUtil.getString(borrowApplyInfo.getTenantCode()));
    }

    if (borrowApplyInfo.getCreateTime() != null) {
      borrowApplyEntity.setCreateTime(borrowApplyInfo.getCreateTime());
    }

    if (borrowApplyInfo.getUpdateTime() != null) {
      borrowApplyEntity.setUpdateTime(borrowApplyInfo.getUpdateTime());
    }

    if (borrowApplyInfo.getCreateUserId() != null) {
      borrowApplyEntity.setCreateUserId(borrowApplyInfo.getCreateUserId());
    }

    if (borrowApplyInfo.getUpdateUserId() != null) {
      borrowApplyEntity.setUpdateUserId(borrowApplyInfo.getUpdateUserId());
    }

    if (borrowApplyInfo.getCreateUserName() != null) {
      borrowApplyEntity.setCreateUserName(MappingUtil.getString(borrowApplyInfo.getCreateUserName()));
    }

    if (borrowApplyInfo.getUpdateUserName() != null) {
      borrowApplyEntity.setUpdateUserName(MappingUtil.getString(borrowApplyInfo.getUpdateUserName()));
    }

    if (borrowApplyInfo.getDeleteFlag() != null) {
      borrowApplyEntity.setDeleteFlag(MappingUtil.getString(borrowApplyInfo.getDeleteFlag()));
    }

    if (borrowApplyInfo.getStatus() != null) {
      borrowApplyEntity.setStatus(MappingUtil.getString(borrowApplyInfo.getStatus()));
    }

    if (borrowApplyInfo.getFlowNo() != null) {
      borrowApplyEntity.setFlowNo(MappingUtil.getString(borrowApplyInfo.getFlowNo()));
    }

    if (borrowApplyInfo.getBorrowUserCode() != null) {
      borrowApplyEntity.setBorrowUserCode(MappingUtil.getString(borrowApplyInfo.getBorrowUserCode()));
    }

    if (borrowApplyInfo.getBorrowUsername() != null) {
      borrowApplyEntity.setBorrowUsername(MappingUtil.getString(borrowApplyInfo.getBorrowUsername()));
    }

    if (borrowApplyInfo.getCompanyName() != null) {
      borrowApplyEntity.setCompanyName(MappingUtil.getString(borrowApplyInfo.getCompanyName()));
    }

    if (borrowApplyInfo.getDepartmentName() != null) {
      borrowApplyEntity.setDepartmentName(MappingUtil.getString(borrowApplyInfo.getDepartmentName()));
    }

    if (borrowApplyInfo.getBorrowPhone() != null) {
      borrowApplyEntity.setBorrowPhone(MappingUtil.getString(borrowApplyInfo.getBorrowPhone()));
    }

    if (borrowApplyInfo.getBorrowMail() != null) {
      borrowApplyEntity.setBorrowMail(MappingUtil.getString(borrowApplyInfo.getBorrowMail()));
    }

    if (borrowApplyInfo.getPosition() != null) {
      borrowApplyEntity.setPosition(MappingUtil.getString(borrowApplyInfo.getPosition()));
    }

    if (borrowApplyInfo.getApplyStartTime() != null) {
      borrowApplyEntity.setApplyStartTime(borrowApplyInfo.getApplyStartTime());
    }

    if (borrowApplyInfo.getApplyEndTime() != null) {
      borrowApplyEntity.setApplyEndTime(borrowApplyInfo.getApplyEndTime());
    }

    if (borrowApplyInfo.getReason() != null) {
      borrowApplyEntity.setReason(MappingUtil.getString(borrowApplyInfo.getReason()));
    }

    if (borrowApplyInfo.getContent() != null) {
      borrowApplyEntity.setContent(MappingUtil.getString(borrowApplyInfo.getContent()));
    }

    if (borrowApplyInfo.getFileType() != null) {
      borrowApplyEntity.setFileType(MappingUtil.getString(borrowApplyInfo.getFileType()));
    }

    if (borrowApplyInfo.getType() != null) {
      borrowApplyEntity.setType(MappingUtil.getString(borrowApplyInfo.getType()));
    }

    if (borrowApplyInfo.getAddress() != null) {
      borrowApplyEntity.setAddress(MappingUtil.getString(borrowApplyInfo.getAddress()));
    }

    if (borrowApplyInfo.getRemark() != null) {
      borrowApplyEntity.setRemark(MappingUtil.getString(borrowApplyInfo.getRemark()));
    }

    if (borrowApplyInfo.getAuthTime() != null) {
      borrowApplyEntity.setAuthTime(borrowApplyInfo.getAuthTime());
    }

    if (borrowApplyInfo.getAuthTypes() != null) {
      borrowApplyEntity.setAuthTypes(MappingUtil.getString(borrowApplyInfo.getAuthTypes()));
    }

    if (borrowApplyInfo.getAuthUsername() != null) {
      borrowApplyEntity.setAuthUsername(MappingUtil.getString(borrowApplyInfo.getAuthUsername()));
    }

    if (borrowApplyInfo.getBorrowTime() != null) {
      borrowApplyEntity.setBorrowTime(borrowApplyInfo.getBorrowTime());
    }

    if (borrowApplyInfo.getReturnTime() != null) {
      borrowApplyEntity.setReturnTime(borrowApplyInfo.getReturnTime());
    }

    if (borrowApplyInfo.getBorrowLendUsername() != null) {
      borrowApplyEntity.setBorrowLendUsername(MappingUtil.getString(borrowApplyInfo.getBorrowLendUsername()));
    }

    if (borrowApplyInfo.getLoseFlag() != null) {
      borrowApplyEntity.setLoseFlag(MappingUtil.getString(borrowApplyInfo.getLoseFlag()));
    }

    if (borrowApplyInfo.getOverdueFlag() != null) {
      borrowApplyEntity.setOverdueFlag(MappingUtil.getString(borrowApplyInfo.getOverdueFlag()));
    }

    if (borrowApplyInfo.getBorrowSituation() != null) {
      borrowApplyEntity.setBorrowSituation(MappingUtil.getString(borrowApplyInfo.getBorrowSituation()));
    }

    // The stored borrow duration is carried as text through getString. The request mapping below
    // instead derives it from the start and end times.
    if (borrowApplyInfo.getBorrowDuration() != null) {
      borrowApplyEntity.setBorrowDuration(MappingUtil.getString(borrowApplyInfo.getBorrowDuration()));
    }

    if (borrowApplyInfo.getBorrowUserId() != null) {
      borrowApplyEntity.setBorrowUserId(borrowApplyInfo.getBorrowUserId());
    }

    if (borrowApplyInfo.getApprovalBusinessKey() != null) {
      borrowApplyEntity.setApprovalBusinessKey(MappingUtil.getString(borrowApplyInfo.getApprovalBusinessKey()));
    }

    if (borrowApplyInfo.getApprovalPendingUserId() != null) {
      borrowApplyEntity.setApprovalPendingUserId(MappingUtil.getString(borrowApplyInfo.getApprovalPendingUserId()));
    }

    if (borrowApplyInfo.getApprovalProcessInfo() != null) {
      borrowApplyEntity.setApprovalProcessInfo(MappingUtil.getString(borrowApplyInfo.getApprovalProcessInfo()));
    }

    if (borrowApplyInfo.getApprovalRejectFlag() != null) {
      borrowApplyEntity.setApprovalRejectFlag(MappingUtil.getString(borrowApplyInfo.getApprovalRejectFlag()));
    }

    if (borrowApplyInfo.getApprovalRejectRemark() != null) {
      borrowApplyEntity.setApprovalRejectRemark(MappingUtil.getString(borrowApplyInfo.getApprovalRejectRemark()));
    }

    if (borrowApplyInfo.getApprovalStatus() != null) {
      borrowApplyEntity.setApprovalStatus(MappingUtil.getString(borrowApplyInfo.getApprovalStatus()));
    }

    if (borrowApplyInfo.getApprovalRejectTime() != null) {
      borrowApplyEntity.setApprovalRejectTime(borrowApplyInfo.getApprovalRejectTime());
    }

    if (borrowApplyInfo.getApprovalRejecter() != null) {
      borrowApplyEntity.setApprovalRejecter(MappingUtil.getString(borrowApplyInfo.getApprovalRejecter()));
    }

    if (borrowApplyInfo.getChannel() != null) {
      borrowApplyEntity.setChannel(MappingUtil.getString(borrowApplyInfo.getChannel()));
    }

    if (borrowApplyInfo.getBorrowNo() != null) {
      borrowApplyEntity.setBorrowNo(MappingUtil.getString(borrowApplyInfo.getBorrowNo()));
    }

    if (borrowApplyInfo.getAuthUserId() != null) {
      borrowApplyEntity.setAuthUserId(borrowApplyInfo.getAuthUserId());
    }

    return borrowApplyEntity;
  }

  /**
   * Builds a borrow application from an incoming request. Start and end times are converted with
   * MappingUtil.asLocalDateTime, a handful of descriptive fields are copied, a duration is
   * computed, and the interceptor receives both objects at the end.
   */
  @Override
  public BorrowApplyEntity to(BorrowApplyRequestEntity approvalEntity) {
    if (approvalEntity == null) {
      return null;
    }

    BorrowApplyEntity borrowApplyEntity = new BorrowApplyEntity();

    // asLocalDateTime converts the request's start and end values for the entity's setters. When a
    // value is absent, that entity field stays unset.
    if (approvalEntity.getApplyStartTime() != null) {
      borrowApplyEntity.setApplyStartTime(MappingUtil.asLocalDateTime(approvalEntity.getApplyStartTime()));
    }

    if (approvalEntity.getApplyEndTime() != null) {
      borrowApplyEntity.setApplyEndTime(MappingUtil.asLocalDateTime(approvalEntity.getApplyEndTime()));
    }

    if (approvalEntity.getCompanyId() != null) {
      borrowApplyEntity.setCompanyId(approvalEntity.getCompanyId());
    }

    if (approvalEntity.getFlowNo() != null) {
      borrowApplyEntity.setFlowNo(MappingUtil.getString(approvalEntity.getFlowNo()));
    }

    if (approvalEntity.getCompanyName() != null) {
      borrowApplyEntity.setCompanyName(MappingUtil.getString(approvalEntity.getCompanyName()));
    }

    if (approvalEntity.getDepartmentName() != null) {
      borrowApplyEntity.setDepartmentName(MappingUtil.getString(approvalEntity.getDepartmentName()));
    }

    if (approvalEntity.getBorrowPhone() != null) {
      borrowApplyEntity.setBorrowPhone(MappingUtil.getString(approvalEntity.getBorrowPhone()));
    }

    if (approvalEntity.getPosition() != null) {
      borrowApplyEntity.setPosition(MappingUtil.getString(approvalEntity.getPosition()));
    }

    if (approvalEntity.getReason() != null) {
      borrowApplyEntity.setReason(MappingUtil.getString(approvalEntity.getReason()));
    }

    if (approvalEntity.getContent() != null) {
      borrowApplyEntity.setContent(MappingUtil.getString(approvalEntity.getContent()));
    }

    if (approvalEntity.getType() != null) {
      borrowApplyEntity.setType(MappingUtil.getString(approvalEntity.getType()));
    }

    // The duration is computed without a null guard on the request times. The start time is
    // converted with the extra arguments 0, 0, 0 and the end time with 23, 59, 59, and whatever
    // MappingUtil.diff yields for the two results is stored.
    borrowApplyEntity.setBorrowDuration(MappingUtil.diff(MappingUtil.asLocalDateTime(approvalEntity.getApplyStartTime(), 0, 0, 0), MappingUtil.asLocalDateTime(approvalEntity.getApplyEndTime(), 23, 59, 59)));
    // Runs last, after the field copies and the duration, so anything the interceptor writes on
    // the entity replaces the values set above. It also receives the original request, which gives
    // it access to fields this method does not map.
    abstractConverterInterceptor.setBorrowApply(borrowApplyEntity, approvalEntity);
    return borrowApplyEntity;
  }

  /**
   * Converts a volume operate log entity to its DTO. updateTime passes through MappingUtil.to, the
   * text fields through getString, and volumeId is copied directly.
   */
  @Override
  public VolumeOperateLogDto to(VolumeOperateLogEntity volumeOperateLogEntity) {
    if (volumeOperateLogEntity == null) {
      return null;
    }

    VolumeOperateLogDto volumeOperateLogDto = new VolumeOperateLogDto();

    if (volumeOperateLogEntity.getType() != null) {
      volumeOperateLogDto.setType(MappingUtil.getString(volumeOperateLogEntity.getType()));
    }

    if (volumeOperateLogEntity.getContent() != null) {
      volumeOperateLogDto.setContent(MappingUtil.getString(volumeOperateLogEntity.getContent()));
    }

    if (volumeOperateLogEntity.getVolumeId() != null) {
      volumeOperateLogDto.setVolumeId(volumeOperateLogEntity.getVolumeId());
    }

    if (volumeOperateLogEntity.getBusinessType() != null) {
      volumeOperateLogDto.setBusinessType(MappingUtil.getString(volumeOperateLogEntity.getBusinessType()));
    }

    if (volumeOperateLogEntity.getRemark() != null) {
      volumeOperateLogDto.setRemark(MappingUtil.getString(volumeOperateLogEntity.getRemark()));
    }

    if (volumeOperateLogEntity.getUpdateUserName() != null) {
      volumeOperateLogDto.setUpdateUserName(MappingUtil.getString(volumeOperateLogEntity.getUpdateUserName()));
    }

    if (volumeOperateLogEntity.getUpdateTime() != null) {
      // updateTime changes representation here through MappingUtil.to, so the DTO holds the
      // converted value rather than the entity's own field value.
      volumeOperateLogDto.setUpdateTime(MappingUtil.to(volumeOperateLogEntity.getUpdateTime()));
    }

    return volumeOperateLogDto;
  }

  /**
   * Converts each log entry with the single-entry method, in order. A null list gives null, an
   * empty list gives an empty list, and null elements become null entries. Presizing the ArrayList
   * to the source size avoids regrowth.
   */
  @Override
  public List<VolumeOperateLogDto> to(List<VolumeOperateLogEntity> volumeOperateLogEntity) {
    if (volumeOperateLogEntity == null) {
      return null;
    }

    List<VolumeOperateLogDto> list = new ArrayList<VolumeOperateLogDto>(volumeOperateLogEntity.size());
    for (VolumeOperateLogEntity volumeOperateLogEntity1 : volumeOperateLogEntity) {
      // This resolves to the single-entry overload, because the loop variable's static type is
      // VolumeOperateLogEntity.
      list.add(to(volumeOperateLogEntity1));
    }

    return list;
  }

  /**
   * Converts a stored volume to the business entity, field by field with null guards. Ids, counts,
   * dates, times and years are assigned directly; codes, names, flags and status values pass
   * through MappingUtil.getString.
   */
  @Override
  public VolumeEntity to(Volume volume) {
    if (volume == null) {
      return null;
    }

    VolumeEntity volumeEntity = new VolumeEntity();

    if (volume.getOrgId() != null) {
      volumeEntity.setOrgId(volume.getOrgId());
    }

    if (volume.getCompanyId() != null) {
      volumeEntity.setCompanyId(volume.getCompanyId());
    }

    if (volume.getCompanyCode() != null) {
      volumeEntity.setCompanyCode(MappingUtil.getString(volume.getCompanyCode()));
    }

    if (volume.getBusinessType() != null) {
      volumeEntity.setBusinessType(MappingUtil.getString(volume.getBusinessType()));
    }

    if (volume.getVolumeNo() != null) {
      volumeEntity.setVolumeNo(MappingUtil.getString(volume.getVolumeNo()));
    }

    if (volume.getVolumeCount() != null) {
      volumeEntity.setVolumeCount(volume.getVolumeCount());
    }

    if (volume.getVolumeOrder() != null) {
      volumeEntity.setVolumeOrder(volume.getVolumeOrder());
    }

    if (volume.getStatus() != null) {
      volumeEntity.setStatus(MappingUtil.getString(volume.getStatus()));
    }

    // The accounting period and the start and end dates are assigned without conversion, so the
    // stored record and the entity must use compatible types for them.
    if (volume.getAccountingPeriod() != null) {
      volumeEntity.setAccountingPeriod(volume.getAccountingPeriod());
    }

    if (volume.getStartDate() != null) {
      volumeEntity.setStartDate(volume.getStartDate());
    }

    if (volume.getEndDate() != null) {
      volumeEntity.setEndDate(volume.getEndDate());
    }

    if (volume.getVoucherMinNo() != null) {
      volumeEntity.setVoucherMinNo(MappingUtil.getString(volume.getVoucherMinNo()));
    }

    if (volume.getVoucherMaxNo() != null) {
      volumeEntity.setVoucherMaxNo(MappingUtil.getString(volume.getVoucherMaxNo()));
    }

    if (volume.getVolumeUsername() != null) {
      volumeEntity.setVolumeUsername(MappingUtil.getString(volume.getVolumeUsername()));
    }

    if (volume.getBoxId() != null) {
      volumeEntity.setBoxId(volume.getBoxId());
    }

    if (volume.getLocationId() != null) {
      volumeEntity.setLocationId(volume.getLocationId());
    }

    if (volume.getWarehouseId() != null) {
      volumeEntity.setWarehouseId(volume.getWarehouseId());
    }

    if (volume.getId() != null) {
      volumeEntity.setId(volume.getId());
    }

    if (volume.getTenantId() != null) {
      volumeEntity.setTenantId(volume.getTenantId());
    }

    if (volume.getTenantCode() != null) {
      volumeEntity.setTenantCode(MappingUtil.getString(volume.getTenantCode()));
    }

    if (volume.getCreateTime() != null) {
      volumeEntity.setCreateTime(volume.getCreateTime());
    }

    if (volume.getUpdateTime() != null) {
      volumeEntity.setUpdateTime(volume.getUpdateTime());
    }

    if (volume.getCreateUserId() != null) {
      volumeEntity.setCreateUserId(volume.getCreateUserId());
    }

    if (volume.getUpdateUserId() != null) {
      volumeEntity.setUpdateUserId(volume.getUpdateUserId());
    }

    if (volume.getCreateUserName() != null) {
      volumeEntity.setCreateUserName(MappingUtil.getString(volume.getCreateUserName()));
    }

    if (volume.getUpdateUserName() != null) {
      volumeEntity.setUpdateUserName(MappingUtil.getString(volume.getUpdateUserName()));
    }

    if (volume.getDeleteFlag() != null) {
      volumeEntity.setDeleteFlag(MappingUtil.getString(volume.getDeleteFlag()));
    }

    if (volume.getCompanyName() != null) {
      volumeEntity.setCompanyName(MappingUtil.getString(volume.getCompanyName()));
    }

    if (volume.getVolumeTime() != null) {
      volumeEntity.setVolumeTime(volume.getVolumeTime());
    }

    if (volume.getMaterialSituation() != null) {
      volumeEntity.setMaterialSituation(MappingUtil.getString(volume.getMaterialSituation()));
    }

    if (volume.getExceptionFlag() != null) {
      volumeEntity.setExceptionFlag(MappingUtil.getString(volume.getExceptionFlag()));
    }

    if (volume.getSensitiveSituation() != null) {
      volumeEntity.setSensitiveSituation(MappingUtil.getString(volume.getSensitiveSituation()));
    }

    if (volume.getBorrowSituation() != null) {
      volumeEntity.setBorrowSituation(MappingUtil.getString(volume.getBorrowSituation()));
    }

    if (volume.getDirectoryId() != null) {
      volumeEntity.setDirectoryId(volume.getDirectoryId());
    }

    if (volume.getName() != null) {
      volumeEntity.setName(MappingUtil.getString(volume.getName()));
    }

    if (volume.getApprovalStatus() != null) {
      volumeEntity.setApprovalStatus(MappingUtil.getString(volume.getApprovalStatus()));
    }

    if (volume.getApprovalFlowNo() != null) {
      volumeEntity.setApprovalFlowNo(MappingUtil.getString(volume.getApprovalFlowNo()));
    }

    if (volume.getCurrency() != null) {
      volumeEntity.setCurrency(MappingUtil.getString(volume.getCurrency()));
    }

    if (volume.getCollectUserId() != null) {
      volumeEntity.setCollectUserId(volume.getCollectUserId());
    }

    if (volume.getCollectUserName() != null) {
      volumeEntity.setCollectUserName(MappingUtil.getString(volume.getCollectUserName()));
    }

    if (volume.getFilingApplyUserId() != null) {
      volumeEntity.setFilingApplyUserId(volume.getFilingApplyUserId());
    }

    if (volume.getFilingApplyUserName() != null) {
      volumeEntity.setFilingApplyUserName(MappingUtil.getString(volume.getFilingApplyUserName()));
    }

    if (volume.getFilingApplyTime() != null) {
      volumeEntity.setFilingApplyTime(volume.getFilingApplyTime());
    }

    if (volume.getSignNo() != null) {
      volumeEntity.setSignNo(MappingUtil.getString(volume.getSignNo()));
    }

    if (volume.getSigner() != null) {
      volumeEntity.setSigner(MappingUtil.getString(volume.getSigner()));
    }

    if (volume.getSignTime() != null) {
      volumeEntity.setSignTime(volume.getSignTime());
    }

    if (volume.getCollectTime() != null) {
      volumeEntity.setCollectTime(volume.getCollectTime());
    }

    if (volume.getFilingTime() != null) {
      volumeEntity.setFilingTime(volume.getFilingTime());
    }

    if (volume.getAccountingYear() != null) {
      volumeEntity.setAccountingYear(volume.getAccountingYear());
    }

    if (volume.getFileCount() != null) {
      volumeEntity.setFileCount(volume.getFileCount());
    }

    if (volume.getApprovalBusinessKey() != null) {
      volumeEntity.setApprovalBusinessKey(MappingUtil.getString(volume.getApprovalBusinessKey()));
    }

    if (volume.getApprovalPendingUserId() != null) {
      volumeEntity.setApprovalPendingUserId(MappingUtil.getString(volume.getApprovalPendingUserId()));
    }

    if (volume.getApprovalProcessInfo() != null) {
      volumeEntity.setApprovalProcessInfo(MappingUtil.getString(volume.getApprovalProcessInfo()));
    }

    if (volume.getApprovalRejectFlag() != null) {
      volumeEntity.setApprovalRejectFlag(MappingUtil.getString(volume.getApprovalRejectFlag()));
    }

    if (volume.getApprovalRejectRemark() != null) {
      volumeEntity.setApprovalRejectRemark(MappingUtil.getString(volume.getApprovalRejectRemark()));
    }

    if (volume.getApprovalRejectTime() != null) {
      volumeEntity.setApprovalRejectTime(volume.getApprovalRejectTime());
    }

    if (volume.getFilingNo() != null) {
      volumeEntity.setFilingNo(MappingUtil.getString(volume.getFilingNo()));
    }

    if (volume.getTags() != null) {
      volumeEntity.setTags(MappingUtil.getString(volume.getTags()));
    }

    if (volume.getDestroyTime() != null) {
      volumeEntity.setDestroyTime(volume.getDestroyTime());
    }

    if (volume.getOutboundType() != null) {
      volumeEntity.setOutboundType(MappingUtil.getString(volume.getOutboundType()));
    }

    if (volume.getCustodyType() != null) {
      volumeEntity.setCustodyType(MappingUtil.getString(volume.getCustodyType()));
    }

    if (volume.getCustodyYear() != null) {
      volumeEntity.setCustodyYear(volume.getCustodyYear());
    }

    if (volume.getOutsourcerId() != null) {
      volumeEntity.setOutsourcerId(volume.getOutsourcerId());
    }

    if (volume.getOutsourcerLocation() != null) {
      volumeEntity.setOutsourcerLocation(MappingUtil.getString(volume.getOutsourcerLocation()));
    }

    // Custody expiry and year and the outsourcer id are assigned directly, while custody type and
    // outsourcer location pass through getString just around them.
    if (volume.getCustodyExpire() != null) {
      volumeEntity.setCustodyExpire(volume.getCustodyExpire());
    }

    if (volume.getConfigArchiveTypeNo() != null) {
      volumeEntity.setConfigArchiveTypeNo(MappingUtil.getString(volume.getConfigArchiveTypeNo()));
    }

    if (volume.getApprovalRejecter() != null) {
      volumeEntity.setApprovalRejecter(MappingUtil.getString(volume.getApprovalRejecter()));
    }

    if (volume.getExceptionInfo() != null) {
      volumeEntity.setExceptionInfo(MappingUtil.getString(volume.getExceptionInfo()));
    }

    if (volume.getOrgCode() != null) {
      volumeEntity.setOrgCode(MappingUtil.getString(volume.getOrgCode()));
    }

    if (volume.getIncreaseNo() != null) {
      volumeEntity.setIncreaseNo(MappingUtil.getString(volume.getIncreaseNo()));
    }

    // deleted is copied as-is, separately from deleteFlag, which goes through getString above.
    // Both are carried onto the entity.
    if (volume.getDeleted() != null) {
      volumeEntity.setDeleted(volume.getDeleted());
    }

    if (volume.getStorageTime() != null) {
      volumeEntity.setStorageTime(volume.getStorageTime());
    }

    if (volume.getStorageOperator() != null) {
      volumeEntity.setStorageOperator(MappingUtil.getString(volume.getStorageOperator()));
    }

    if (volume.getOutboundFlag() != null) {
      volumeEntity.setOutboundFlag(MappingUtil.getString(volume.getOutboundFlag()));
    }

    if (volume.getOutboundReason() != null) {
      volumeEntity.setOutboundReason(MappingUtil.getString(volume.getOutboundReason()));
    }

    if (volume.getOutboundTime() != null) {
      volumeEntity.setOutboundTime(volume.getOutboundTime());
    }

    if (volume.getOutboundOperater() != null) {
      volumeEntity.setOutboundOperater(MappingUtil.getString(volume.getOutboundOperater()));
    }

    if (volume.getPaperBorrowSituation() != null) {
      volumeEntity.setPaperBorrowSituation(MappingUtil.getString(volume.getPaperBorrowSituation()));
    }

    return volumeEntity;
  }

  /**
   * Converts a storage command to the DTO. Warehouse, location and directory ids are copied when
   * present, and the volume ids are copied into a new list.
   */
  @Override
  public VolumeStorageDto to(VolumeStorageCommand command) {
    if (command == null) {
      return null;
    }

    VolumeStorageDto volumeStorageDto = new VolumeStorageDto();

    if (command.getWarehouseId() != null) {
      volumeStorageDto.setWarehouseId(command.getWarehouseId());
    }

    if (command.getLocationId() != null) {
      volumeStorageDto.setLocationId(command.getLocationId());
    }

    if (command.getDirectoryId() != null) {
      volumeStorageDto.setDirectoryId(command.getDirectoryId());
    }

    // A new ArrayList decouples the DTO from the command's list, so later edits to either list do
    // not affect the other. A null list leaves the DTO's volumeIds unset.
    List<Long> list = command.getVolumeIds();
    if (list != null) {
      volumeStorageDto.setVolumeIds(new ArrayList<Long>(list));
    }

    return volumeStorageDto;
  }

  /**
   * Exact inverse of the previous method, with the same list copy. For non-null fields, a round
   * trip through both methods yields the same ids and an equal list of volume ids.
   */
  @Override
  public VolumeStorageCommand to(VolumeStorageDto command) {
    if (command == null) {
      return null;
    }

    VolumeStorageCommand volumeStorageCommand = new VolumeStorageCommand();

    if (command.getWarehouseId() != null) {
      volumeStorageCommand.setWarehouseId(command.getWarehouseId());
    }

    if (command.getLocationId() != null) {
      volumeStorageCommand.setLocationId(command.getLocationId());
    }

    if (command.getDirectoryId() != null) {
      volumeStorageCommand.setDirectoryId(command.getDirectoryId());
    }

    List<Long> list = command.getVolumeIds();
    if (list != null) {
      volumeStorageCommand.setVolumeIds(new ArrayList<Long>(list));
    }

    return volumeStorageCommand;
  }

  /**
   * Converts an archive file entity to its DTO. uploadTime is converted by MappingUtil.to and the
   * other four carried fields by getString; only these five fields reach the DTO.
   */
  @Override
  public ArchiveFileDto to(ArchiveFileEntity archiveFileEntity) {
    if (archiveFileEntity == null) {
      return null;
    }

    ArchiveFileDto archiveFileDto = new ArchiveFileDto();

    if (archiveFileEntity.getFileExt() != null) {
      archiveFileDto.setFileExt(MappingUtil.getString(archiveFileEntity.getFileExt()));
    }

    if (archiveFileEntity.getFileName() != null) {
      archiveFileDto.setFileName(MappingUtil.getString(archiveFileEntity.getFileName()));
    }

    if (archiveFileEntity.getUserName() != null) {
      archiveFileDto.setUserName(MappingUtil.getString(archiveFileEntity.getUserName()));
    }

    if (archiveFileEntity.getUploadTime() != null) {
      archiveFileDto.setUploadTime(MappingUtil.to(archiveFileEntity.getUploadTime()));
    }

    if (archiveFileEntity.getFileUrl() != null) {
      archiveFileDto.setFileUrl(MappingUtil.getString(archiveFileEntity.getFileUrl()));
    }

    return archiveFileDto;
  }

  /**
   * Converts a stored archive index to a voucher index entity. Entity and parent-entity ids and
   * types, voucher id, left and right values, level and the audit fields are all carried with null
   * guards.
   */
  @Override
  public VoucherArchiveIndexEntity to(ArchiveIndex archiveIndex) {
    if (archiveIndex == null) {
      return null;
    }

    VoucherArchiveIndexEntity voucherArchiveIndexEntity = new VoucherArchiveIndexEntity();

    if (archiveIndex.getOrgId() != null) {
      voucherArchiveIndexEntity.setOrgId(archiveIndex.getOrgId());
    }

    if (archiveIndex.getBusinessType() != null) {
      voucherArchiveIndexEntity.setBusinessType(MappingUtil.getString(archiveIndex.getBusinessType()));
    }

    if (archiveIndex.getEntityId() != null) {
      voucherArchiveIndexEntity.setEntityId(archiveIndex.getEntityId());
    }

    if (archiveIndex.getEntityType() != null) {
      voucherArchiveIndexEntity.setEntityType(MappingUtil.getString(archiveIndex.getEntityType()));
    }

    if (archiveIndex.getParentEntityId() != null) {
      voucherArchiveIndexEntity.setParentEntityId(archiveIndex.getParentEntityId());
    }

    if (archiveIndex.getParentEntityType() != null) {
      voucherArchiveIndexEntity.setParentEntityType(MappingUtil.getString(archiveIndex.getParentEntityType()));
    }

    if (archiveIndex.getVoucherId() != null) {
      voucherArchiveIndexEntity.setVoucherId(archiveIndex.getVoucherId());
    }

    // Left and right values and level are copied untouched, so the entity receives them exactly as
    // the stored index returns them.
    if (archiveIndex.getLeftValue() != null) {
      voucherArchiveIndexEntity.setLeftValue(archiveIndex.getLeftValue());
    }

    if (archiveIndex.getRightValue() != null) {
      voucherArchiveIndexEntity.setRightValue(archiveIndex.getRightValue());
    }

    if (archiveIndex.getMaterialStatus() != null) {
      voucherArchiveIndexEntity.setMaterialStatus(MappingUtil.getString(archiveIndex.getMaterialStatus()));
    }

    if (archiveIndex.getImageOrder() != null) {
      voucherArchiveIndexEntity.setImageOrder(MappingUtil.getString(archiveIndex.getImageOrder()));
    }

    if (archiveIndex.getId() != null) {
      voucherArchiveIndexEntity.setId(archiveIndex.getId());
    }

    if (archiveIndex.getTenantId() != null) {
      voucherArchiveIndexEntity.setTenantId(archiveIndex.getTenantId());
    }

    if (archiveIndex.getTenantCode() != null) {
      voucherArchiveIndexEntity.setTenantCode(MappingUtil.getString(archiveIndex.getTenantCode()));
    }

    if (archiveIndex.getCreateTime() != null) {
      voucherArchiveIndexEntity.setCreateTime(archiveIndex.getCreateTime());
    }

    if (archiveIndex.getUpdateTime() != null) {
      voucherArchiveIndexEntity.setUpdateTime(archiveIndex.getUpdateTime());
    }

    if (archiveIndex.getCreateUserId() != null) {
      voucherArchiveIndexEntity.setCreateUserId(archiveIndex.getCreateUserId());
    }

    if (archiveIndex.getUpdateUserId() != null) {
      voucherArchiveIndexEntity.setUpdateUserId(archiveIndex.getUpdateUserId());
    }

    if (archiveIndex.getCreateUserName() != null) {
      voucherArchiveIndexEntity.setCreateUserName(MappingUtil.getString(archiveIndex.getCreateUserName()));
    }

    if (archiveIndex.getUpdateUserName() != null) {
      voucherArchiveIndexEntity.setUpdateUserName(MappingUtil.getString(archiveIndex.getUpdateUserName()));
    }

    if (archiveIndex.getDeleteFlag() != null) {
      voucherArchiveIndexEntity.setDeleteFlag(MappingUtil.getString(archiveIndex.getDeleteFlag()));
    }

    if (archiveIndex.getExceptionFlag() != null) {
      voucherArchiveIndexEntity.setExceptionFlag(MappingUtil.getString(archiveIndex.getExceptionFlag()));
    }

    if (archiveIndex.getInvoiceType() != null) {
      voucherArchiveIndexEntity.setInvoiceType(MappingUtil.getString(archiveIndex.getInvoiceType()));
    }

    if (archiveIndex.getCustodyFormType() != null) {
      voucherArchiveIndexEntity.setCustodyFormType(MappingUtil.getString(archiveIndex.getCustodyFormType()));
    }

    if (archiveIndex.getDirectionType() != null) {
      voucherArchiveIndexEntity.setDirectionType(MappingUtil.getString(archiveIndex.getDirectionType()));
    }

    if (archiveIndex.getLevel() != null) {
      voucherArchiveIndexEntity.setLevel(archiveIndex.getLevel());
    }

    return voucherArchiveIndexEntity;
  }

  /**
   * Copies a ConditionQueryRequest into a new instance of the same type. The sort, mapping and
   * to-many relation lists are placed in new ArrayLists; conditions and entity are handed over as
   * returned by their getters.
   */
  @Override
  public ConditionQueryRequest to(ConditionQueryRequest editDirectoryRequest) {
    if (editDirectoryRequest == null) {
      return null;
    }

    ConditionQueryRequest conditionQueryRequest = new ConditionQueryRequest();

    // Paging values are copied only when set, so a source without them leaves the new request's
    // own paging defaults in place.
    if (editDirectoryRequest.getPageNo() != null) {
      conditionQueryRequest.setPageNo(editDirectoryRequest.getPageNo());
    }

    if (editDirectoryRequest.getPageSize() != null) {
      conditionQueryRequest.setPageSize(editDirectoryRequest.getPageSize());
    }

    // conditions is passed along as the getter returns it, with no new container built around it
    // as is done for the lists below.
    if (editDirectoryRequest.getConditions() != null) {
      conditionQueryRequest.setConditions(editDirectoryRequest.getConditions());
    }

    // Sort, mapping and relation lists are each copied into a new ArrayList, so reordering or
    // adding entries on the copy leaves the source request's lists unchanged.
    List<FieldSort> list = editDirectoryRequest.getSort();
    if (list != null) {
      conditionQueryRequest.setSort(new ArrayList<FieldSort>(list));
    }

    if (editDirectoryRequest.getEntity() != null) {
      conditionQueryRequest.setEntity(editDirectoryRequest.getEntity());
    }

    List<NameMapping> list1 = editDirectoryRequest.getMapping();
    if (list1 != null) {
      conditionQueryRequest.setMapping(new ArrayList<NameMapping>(list1));
    }

    List<RelationQuery> list2 = editDirectoryRequest.getToManyRelations();
    if (list2 != null) {
      conditionQueryRequest.setToManyRelations(new ArrayList<RelationQuery>(list2));
    }

    // String keys are appended to the set the new request already exposes, not assigned. If the
    // new instance returns null for it, the source keys are not carried over at all.
    if (conditionQueryRequest.getStringKeys() != null) {
      Set<String> set = editDirectoryRequest.getStringKeys();
      if (set != null) {
        conditionQueryRequest.getStringKeys().addAll(set);
      }
    }

    // Ordered keys get the same append-only treatment. They keep the source order and follow any
    // entries the new instance already holds.
    if (conditionQueryRequest.getStringKeysOrdered() != null) {
      List<String> list3 = editDirectoryRequest.getStringKeysOrdered();
      if (list3 != null) {
        conditionQueryRequest.getStringKeysOrdered().addAll(list3);
      }
    }

    return conditionQueryRequest;
  }

  /**
   * List form of to(ArchiveIndex). It cannot be another overload of to, because a
   * List<ArchiveIndex> parameter would have the same erasure as to(List<VolumeOperateLogEntity>).
   * Null gives null, order and size are kept, and null elements map to null.
   */
  @Override
  public List<VoucherArchiveIndexEntity> toVouchers(List<ArchiveIndex> archiveIndices) {
    if (archiveIndices == null) {
      return null;
    }

    List<VoucherArchiveIndexEntity> list = new ArrayList<VoucherArchiveIndexEntity>(archiveIndices.size());
    for (ArchiveIndex archiveIndex : archiveIndices) {
      list.add(to(archiveIndex));
    }

    return list;
  }

  /**
   * Converts stored locations to domain locations one by one through to(Location), which also sets
   * each id; the warehouse mapping uses it. Null gives null, an empty list gives an empty list,
   * and a null element becomes a null entry.
   */
  protected List<com.calnelor.elephant.archives.core.business.location.context.domain.Location> locationListToLocationList(List<Location> list) {
    if (list == null) {
      return null;
    }

    List<com.calnelor.elephant.archives.core.business.location.context.domain.Location> list1 = new ArrayList<com.calnelor.elephant.archives.core.business.location.context.domain.Location>(list.size());
    for (Location location : list) {
      // This resolves to to(Location) taking the stored entity type, not the domain-to-stored
      // overload, because the loop variable's static type is the imported elephantarchives
      // Location.
      list1.add(to(location));
    }

    return list1;
  }
}
