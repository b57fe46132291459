/*
 * Serves read requests over archive data by delegating to repositories and the entity service,
 * usually with one call per method. The heavier path is the archive-details query. It loads the
 * entity row, adding warehouse and location sub-items for volumes, and runs the type-specific
 * business filter chosen from ArchiveContext. It then adds a file-integrity flag computed from the
 * stored image record, the archive file list and the exception list. All collaborators are set
 * once through the constructor and only read afterwards, so the bean keeps no state between calls.
 */
package com.calnelor.elephant.archives.core.facade.query;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.management.context.repository.AccountVoucherRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ArchiveExceptionInfoRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ArchiveFileRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.CommonRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ImageRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.AbstractArchiveService;
import com.calnelor.elephant.archives.core.business.management.context.service.ArchiveContext;
import com.calnelor.elephant.archives.core.business.management.context.service.ReceiveService;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestParser;
import com.calnelor.elephant.archives.core.business.util.SignatureUtils;
import com.calnelor.elephant.archives.core.business.util.UltramanUtils;
import com.calnelor.elephant.archives.core.facade.dto.receive.ReceiveResponse;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.dict.EncryptionStatus;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.control.Either;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class QueryFacadeImpl implements QueryFacade {

    private static final Logger log = LoggerFactory.getLogger(QueryFacadeImpl.class);

    private final AccountVoucherRepository accountVoucherRepository;

    private final CommonRepository commonRepository;

    private final EntityServiceWrapper entityServiceWrapper;

    private final ArchiveContext archiveContext;

    private final ArchiveFileRepository archiveFileRepository;

    private final ImageRepository imageRepository;

    private final ReceiveService receiveService;

    private final ArchiveExceptionInfoRepository archiveExceptionInfoRepository;

    @Override
    public AccountVoucher findAccountVoucherByVoucherNo(BusinessType businessType, String tenantCode, String voucherNo) {
        return accountVoucherRepository.listByVoucherNoTenantCode(businessType, tenantCode, voucherNo);
    }

    @Override
    public Optional<AccountVoucher> findAccountVoucher(BusinessType businessType, String tenantCode, String voucherNo) {
        // Reuses the lookup above and wraps its result, so a null from the repository becomes
        // Optional.empty() and does not reach the caller.
        AccountVoucher voucher = findAccountVoucherByVoucherNo(businessType, tenantCode, voucherNo);
        return Optional.ofNullable(voucher);
    }


    @Override
    public List<Map<String, Object>> findAllEntities(EntityEnum entityEnum, Map<String, Object> camelMapValue) {
        // Filter keys go through UltramanUtils.toSnakeMap first, so the repository receives the
        // converted map, not the caller's keys.
        return commonRepository.findAllEntities(entityEnum, UltramanUtils.toSnakeMap(camelMapValue));
    }

    @Override
    public Map<String, Object> findOneEntity(EntityEnum entityEnum, Map<String, Object> camelMapValue){
       // Uses the same key conversion as findAllEntities, but the repository returns a single row
       // as a map.
       return commonRepository.findOneEntity(entityEnum,UltramanUtils.toSnakeMap(camelMapValue));

    }

    @Override
    public Map<String, Object> queryArchiveDetails(final ArchivesTypeEnum archivesTypeEnum, long entityId) {
        Map<String, Object> result;
        // Volumes need related warehouse and location values, so they are loaded with a condition
        // query that can name sub-items. Every other archive type is fetched directly by id.
        if (archivesTypeEnum == ArchivesTypeEnum.VOLUME) {
            ConditionQueryRequest conditionQueryRequest = new ConditionQueryRequest();
            // The parser's field, subItem and item calls fill in conditionQueryRequest, which is
            // later handed to findOneByCondition.
            RequestParser requestParser = RequestParser.parse(conditionQueryRequest);
            requestParser.field("id", ConditionOp.eq, entityId);
            // Requests the warehouse name under volumeWarehouse, and the area, cabinet number, row
            // and column under volumeLocation.
            requestParser.subItem("volumeWarehouse", EntityMeta.Warehouse.NAME.code());
            requestParser.subItem("volumeLocation", EntityMeta.Location.AREA.code());
            requestParser.subItem("volumeLocation", EntityMeta.Location.CABINET_NO.code());
            requestParser.subItem("volumeLocation", EntityMeta.Location.ROW.code());
            requestParser.subItem("volumeLocation", EntityMeta.Location.COL.code());
            IEntityClass entityClass = entityServiceWrapper.getEntityClass(archivesTypeEnum.getEntityEnum().getValue());
            // Also requests every field name declared on the entity class for this archive type,
            // collected into a set.
            requestParser.item(entityClass.fields().stream().map(IEntityField::name).collect(Collectors.toSet()));
            result = entityServiceWrapper.findOneByCondition(archivesTypeEnum.getEntityEnum(), conditionQueryRequest);
        } else {
            Either<String, Map<String, Object>> one = entityServiceWrapper.findOne(archivesTypeEnum.getEntityEnum(), entityId);
            // A Left result falls back to an empty mutable HashMap, so the puts below still
            // succeed and the caller receives only the added keys.
            result = one.getOrElse(new HashMap<>());
        }

        // The service chosen for this archive type filters the loaded row before the extra keys
        // are added, so isFileFalsify, files and exception_list are never passed through that
        // filter.
        AbstractArchiveService archiveService = this.archiveContext.choose(archivesTypeEnum);
        archiveService.archivesBusinessFilter(result);
        // 0: not encrypted, 1: cipher verified, -1: cipher missing or mismatched
        AtomicInteger isFileFalsify = new AtomicInteger();
        imageRepository.findOneImages(entityId, archivesTypeEnum.getValue().toString()).ifPresent(file ->{
            if(EncryptionStatus._0.getCode().equals(file.getEncryptionStatus())){
                return;
            }
            // Any encrypted record starts at -1 and is raised to 1 only when a stored cipher
            // matches, so blank URL or cipher fields leave it at -1.
            isFileFalsify.set(-1);

            // When the dump flag is set, the dumped copy's OSS URL and dump cipher are checked;
            // otherwise the original file URL and cipher are. In both branches
            // SignatureUtils.getCipher recomputes a cipher from the URL and the encryption method
            // and compares it with the stored value.
            if(UniteYesNo._1.getCode().equals(file.getDumpFlag())){
                if(StringUtils.isNotBlank(file.getDumpOssUrl()) && StringUtils.isNotBlank(file.getDumpCipher())){
                    if(file.getDumpCipher().equals(SignatureUtils.getCipher(file.getDumpOssUrl(), file.getEncryptionMethod()))){
                        isFileFalsify.set(1);
                    }
                }
            }else {
                if(StringUtils.isNotBlank(file.getFileUrl()) && StringUtils.isNotBlank(file.getCipher())){
                    if(file.getCipher().equals(SignatureUtils.getCipher(file.getFileUrl(), file.getEncryptionMethod()))){
                        isFileFalsify.set(1);
                    }
                }
            }
        });
        result.put("isFileFalsify", isFileFalsify.get());

        // These puts, with the one above, overwrite any same-named key that came from the loaded
        // row.
        result.put("files", this.archiveFileRepository.queryArchiveFileList(archivesTypeEnum.getEntityEnum(), entityId));
        result.put("exception_list", archiveExceptionInfoRepository.listByEntityId(entityId));

        return result;
    }

    @Override
    public Map<String, Object> getArchiveByPrimary(ArchivesTypeEnum archivesTypeEnum, Map<String, Object> map, ReceiveResponse receiveResponse) {
        // Passes the caller's map and response object to ReceiveService.receiveUpdatePrimary and
        // returns its result as is.
        return receiveService.receiveUpdatePrimary(archivesTypeEnum,map,receiveResponse);

    }

    /**
     * Spring injects all eight collaborators through this single constructor, and each is kept in
     * a final field.
     */
    public QueryFacadeImpl(AccountVoucherRepository accountVoucherRepository, CommonRepository commonRepository,
                           EntityServiceWrapper entityServiceWrapper, ArchiveContext archiveContext,
                           ArchiveFileRepository archiveFileRepository, ImageRepository imageRepository,
                           ReceiveService receiveService,
                           ArchiveExceptionInfoRepository archiveExceptionInfoRepository) {
        this.accountVoucherRepository = accountVoucherRepository;
        this.commonRepository = commonRepository;
        this.entityServiceWrapper = entityServiceWrapper;
        this.archiveContext = archiveContext;
        this.archiveFileRepository = archiveFileRepository;
        this.imageRepository = imageRepository;
        this.receiveService = receiveService;
        this.archiveExceptionInfoRepository = archiveExceptionInfoRepository;
    }
}
