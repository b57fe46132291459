/*
 * Archives the files of accounting entities and applies the tenant's signing and storage-copy
 * settings to them. For each entity id, encryption loads its archive files, or renders a voucher
 * style PDF when a voucher entity has none. It uploads content cached in Redis for files that have
 * no URL. Depending on the tenant config, it then computes a cipher and/or copies the file to new
 * storage, saves each file, and reports whether any file of the entity failed. signatureStatus
 * maps voucher ids to index rows and writes an encryption status onto the matching entities'
 * files.
 */
package com.calnelor.elephant.archives.core.mq.business;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.entity.ArchiveFileEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.enums.ExceptionRuleIdEnum;
import com.calnelor.elephant.archives.core.business.enums.StyleSmallTypeEnum;
import com.calnelor.elephant.archives.core.business.infrastructure.config.AccessTokenConfiguration;
import com.calnelor.elephant.archives.core.business.infrastructure.port.RedisService;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.SystemConfig;
import com.calnelor.elephant.archives.core.business.management.context.repository.ArchiveFileRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.RelationRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.SystemConfigRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.ReportService;
import com.calnelor.elephant.archives.core.business.management.context.verifier.domain.ExceptionRecordData;
import com.calnelor.elephant.archives.core.business.management.context.verifier.service.ArchiveExceptionService;
import com.calnelor.elephant.archives.core.business.util.SignatureUtils;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephant.archives.core.business.util.ZipUtils;
import com.calnelor.elephant.basecommon.file.FileManager;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.help.IdUtil;
import com.calnelor.elephant.basecommon.system.bireport.BiReportUtils;
import com.calnelor.elephant.basecommon.system.bireport.ReportDataEntity;
import com.calnelor.elephant.basecommon.system.bireport.ReportTypeEnum;
import com.calnelor.elephantarchives.dict.EncryptionStatus;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.dict.VolumeStatus;
import com.calnelor.elephantarchives.entity.ArchiveFile;
import com.calnelor.elephantarchives.entity.ArchiveIndex;
import com.calnelor.elephantarchives.entity.BaseVoucher;
import com.calnelor.elephantarchives.entity.Style;
import com.calnelor.tenant.security.token.domain.UserType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import okhttp3.ResponseBody;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Stateless apart from the injected collaborators; per-call progress lives in local stopwatches
 * and flags, so one bean can serve concurrent messages.
 */
@Component
@AllArgsConstructor
public class SignatureBusiness {

    private final static Logger log = LoggerFactory.getLogger(SignatureBusiness.class);

    /**
     * 系统配置 repo
     */
    private final SystemConfigRepository systemConfigRepository;

    private final ArchiveFileRepository archiveFileRepository;

    private final FileManager fileManager;

    private final RelationRepository relationRepository;

    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * Holds Base64 file content under keys of the form "file_" plus the archive file id; upload
     * reads and then removes these entries.
     */
    private final RedisService redisService;

    private final ReportService reportService;

    private final ArchiveExceptionService archiveExceptionService;

    /**
     * Reads the cached Base64 content, decodes it, and stores it under a random name, e.g. id 42
     * with ext "pdf" reads "file_42" and stores "<uuid>.pdf". Any exception is logged and
     * swallowed, so the caller goes on with the file's key and URL unchanged.
     */
    private void upload(ArchiveFile archiveFile) {
        try {
            String fileKey = fileManager
                    .uploadFile(StringUtils.join(new String[]{IdUtil.fastSimpleUUID(), archiveFile.getFileExt()}, "."),
                            new ByteArrayInputStream(ZipUtils.decodeBase64(
                                    (String)redisService.get("file_" + archiveFile.getId().toString()))));
            String fileUrl = fileManager.getFileUrl(fileKey);
            archiveFile.setFileKey(fileKey);
            archiveFile.setFileUrl(fileUrl);
            // Reached only after the key and URL are set, so a failed upload leaves the Redis
            // entry in place for a later run.
            redisService.delete("file_" + archiveFile.getId().toString());

        } catch (Exception e) {
            log.error("SignatureBusiness entityId:{},fileId:{}, 文件流上传失败!,失败原因:{}", archiveFile.getEntityId(), archiveFile.getId(), e.getMessage());
        }
    }

    /**
     * Downloads the file from its current URL, uploads a copy, and derives the dump cipher from
     * the copy's URL. Exceptions are not caught here; encryption catches them and marks the entity
     * as failed.
     */
    private void dumpOss(ArchiveFile archiveFile, String encryptionMethod) {
        String dumpOssKey = fileManager.uploadFile(
                StringUtils.join(new String[]{IdUtil.fastSimpleUUID(), archiveFile.getFileExt()}, "."),
                HttpUtils.doGetInputStream(archiveFile.getFileUrl()));
        String dumpOssUrl = fileManager.getFileUrl(dumpOssKey);
        String dumpCipher = SignatureUtils.getCipher(dumpOssUrl, encryptionMethod);

        // The old copy is removed only after the new upload has succeeded, so a failure above
        // keeps the previous copy and its fields.
        if (StringUtils.isNotBlank(archiveFile.getDumpOssKey())) {
            //删除原OSS文件的文件
            fileManager.deleteFile(archiveFile.getDumpOssKey());
        }

        archiveFile.setDumpOssKey(dumpOssKey);
        archiveFile.setDumpOssUrl(dumpOssUrl);
        archiveFile.setDumpCipher(dumpCipher);
        // 存别的OSS服务的标记
        archiveFile.setDumpFlag(UniteYesNo._1.getCode());
    }

    /**
     * A blank cipher from SignatureUtils leaves both the existing cipher and the encryption method
     * as they were.
     */
    private void setCipher(ArchiveFile archiveFile, String encryptionMethod) {
        String cipher = SignatureUtils.getCipher(archiveFile.getFileUrl(), encryptionMethod);
        if (StringUtils.isNotBlank(cipher)) {
            archiveFile.setCipher(cipher);
            archiveFile.setEncryptionMethod(encryptionMethod);
        }
    }

    /**
     * Returns at once for a null or empty set, before reading config; otherwise the tenant config
     * is read once and shared by every entity and file in the call.
     */
    public void encryption(Set<Long> entityIds, Long tenantId, String entityType) {
        if (CollectionUtils.isEmpty(entityIds)) {
            return;
        }
        SystemConfig configSetting = systemConfigRepository.getConfigSetting(tenantId);
        entityIds.forEach(entityId -> {
            final Stopwatch entityStopwatch = Stopwatch.createStarted();
            // Each stored map is turned into an ArchiveFile; entityType must be a value
            // EntityEnum.fromValue accepts.
            List<ArchiveFile> archiveFileList = archiveFileRepository
                    .queryArchiveFileList(EntityEnum.fromValue(entityType), entityId).stream().map(ArchiveFile::fromOQSMap)
                    .collect(Collectors.toList());
            // Only voucher entities get a generated style file; a null result leaves the list
            // empty, and the entity is then reported with no failure.
            if(CollectionUtils.isEmpty(archiveFileList)){
                Optional<ArchiveFile> archiveFile = Optional.ofNullable(generateVoucherStyle(entityId, tenantId, entityType));
                archiveFile.ifPresent(archiveFileList::add);
            }
            // 是否有异常
            AtomicBoolean hasException = new AtomicBoolean(false);

            // One stopwatch is reused across the files. It is started only for reachable files and
            // stopped and reset after each one, so the logged timings are per file.
            final Stopwatch fileStopwatch = Stopwatch.createUnstarted();
            archiveFileList.forEach(archiveFile -> {
                // Files that already have a URL skip the Redis upload; a failed upload leaves the
                // URL blank for the reachability check below.
                if(StringUtils.isBlank(archiveFile.getFileUrl())){
                    upload(archiveFile);
                }
                // 根据全局配置 判断是否需要签名
                if (UniteYesNo._0.getCode().equals(configSetting.getDumpFlag()) && UniteYesNo._0.getCode()
                        .equals(configSetting.getEncryptionFlag())) {
                    // With both signing and copying off, the file is saved as is (keeping any key
                    // and URL set by upload), and return acts as a continue for this file only.
                    log.info("SignatureBusiness encryption tenantId:{},entityId:{},无需签名和转储", tenantId, entityId);

                    archiveFileRepository.updateById(archiveFile, Collections.singletonList(archiveFile.getId()));
                    return;
                }
                // Any status other than 200 marks the entity as failed, and that file is not
                // saved.
                final int isConnect = SignatureUtils.isConnect(archiveFile.getFileUrl());
                if (200 == isConnect) {
                    fileStopwatch.start();
                    // 根据全局配置 是否需要签名
                    if (UniteYesNo._1.getCode().equals(configSetting.getEncryptionFlag())) {
                        setCipher(archiveFile, configSetting.getEncryptionMethod());
                        log.info("SignatureBusiness encryption entityId:{},fileId:{},fileUrl:{} 加密 ,加密方式:{},密文:{},cost:{} ms",
                                archiveFile.getEntityId(), archiveFile.getId(), archiveFile.getFileUrl(),
                                configSetting.getEncryptionMethod(), archiveFile.getCipher(), fileStopwatch.elapsed(TimeUnit.MILLISECONDS));
                    }
                    // 根据全局配置 是否需要转储
                    if (UniteYesNo._1.getCode().equals(configSetting.getDumpFlag()) && (archiveFile.getCipher() == null
                            || !archiveFile.getCipher().equals(archiveFile.getDumpCipher()))) {
                        // The copy is made only when the cipher is null or differs from the last
                        // dump cipher; e.g. cipher "abc" with dumpCipher "abc" skips the copy
                        // because the existing copy matches.
                        try {
                            dumpOss(archiveFile, configSetting.getEncryptionMethod());
                            log.info("SignatureBusiness encryption entityId:{},fileId:{},fileUrl:{} 文件转储并加密成功 ,加密方式:{},转储地址:{},密文:{},cost:{}",
                                    archiveFile.getEntityId(), archiveFile.getId(), archiveFile.getFileUrl(),
                                    configSetting.getEncryptionMethod(), archiveFile.getDumpOssUrl(), archiveFile.getDumpCipher(), fileStopwatch.toString());

                        } catch (Exception e) {
                            log.error("SignatureBusiness encryption entityId:{},fileId:{},fileUrl:{} 文件转储失败", archiveFile.getEntityId(),
                                    archiveFile.getId(), archiveFile.getFileUrl());
                            // A failed copy still lets the file be saved below with its new
                            // cipher.
                            hasException.set(true);
                        }
                    }
                    archiveFileRepository.updateById(archiveFile, Collections.singletonList(archiveFile.getId()));
                    log.info("SignatureBusiness encryption 单个文件处理完毕 entityId:{},fileId:{},耗时:{}", entityId, archiveFile.getId(), fileStopwatch.stop());
                    // reset clears the elapsed time so the next file's start() begins from zero
                    // instead of adding to this file's time.
                    fileStopwatch.reset();
                } else {
                    log.error("SignatureBusiness encryption entityId:{},fileId:{},fileUrl:{} 无效地址 ,链接状态:{}", archiveFile.getEntityId(),
                            archiveFile.getId(), archiveFile.getFileUrl(), isConnect);
                    hasException.set(true);
                }

            });

            // Runs for every entity, even one with no files; isAdd carries whether any file of
            // this entity failed, under the INNER_FILE_ERROR rule.
            archiveExceptionService
                    .exceptionWithOutProcess(ExceptionRecordData.builder().typeEnum(ArchivesTypeEnum.fromEntityType(EntityEnum.fromValue(entityType)))
                            .ids(Collections.singleton(entityId)).exceptionType(ExceptionRuleIdEnum.INNER_FILE_ERROR).isAdd(hasException.get()).build());

            log.info("SignatureBusiness encryption 单个会计资料处理完毕 entityId:{},fileCount:{},耗时:{}", entityId, archiveFileList.size(),
                    entityStopwatch.stop());
        });
    }

    /**
     * Marking as signed (EncryptionStatus._1) updates every entity directly. Any other status
     * applies only to entities none of whose related vouchers are in VolumeStatus _1 or _2.
     * Vouchers without index rows have no entities to mark; the tenant is read from the first index.
     */
    public void signatureStatus(List<Long> voucherIds, String signatureStatus) {
        // One voucher can yield several index rows; only these rows decide which entities are
        // touched.
        List<ArchiveIndex> voucherInfo = relationRepository.findArchiveIndexes(voucherIds);
        if (voucherInfo.isEmpty()) {
            return;
        }
        // All vouchers are assumed to belong to the tenant of the first row; the config of that
        // tenant governs the whole batch.
        Long tenantId = voucherInfo.get(0).getTenantId();

        // 根据全局配置 进行判断
        SystemConfig configSetting = systemConfigRepository.getConfigSetting(tenantId);
        // With signing off for the tenant, neither branch below changes any status.
        if (UniteYesNo._0.getCode().equals(configSetting.getEncryptionFlag())) {
            log.info("SignatureBusiness signatureStatus tenantId:{},voucherIds:{},全局配置无需签名", tenantId, voucherIds);
            return;
        }
        // For status _1 the voucher status check is skipped and all indexed entities are updated
        // in one call.
        if (EncryptionStatus._1.getCode().equals(signatureStatus)) {
            log.info("SignatureBusiness signatureStatus tenantId:{},voucherIds:{},修改签名状态 : {}", tenantId, voucherIds,
                    EncryptionStatus._1.getDesc());
            archiveFileRepository.updateEncryptionStatusByEntityId(signatureStatus,
                    voucherInfo.stream().map(ArchiveIndex::getEntityId).collect(Collectors.toSet()));
            return;
        }
        // 关联凭证状态不属于 VolumeStatus._1、_2 的实体才修改
        Map<String, List<Long>> entityMapping = voucherInfo.stream()
                .collect(Collectors.groupingBy(ArchiveIndex::getEntityType, Collectors.mapping(ArchiveIndex::getEntityId, Collectors.toList())));
        // A set, so an entity reached through several index rows is updated once.
        final Set<Long> updateIds = CollectionUtil.newHashSet();
        entityMapping.forEach((k, v) -> {
            // The group key is the entity type as a numeric string; a non-numeric key throws
            // NumberFormatException and stops the whole update.
            ArchivesTypeEnum archivesTypeEnum = ArchivesTypeEnum.fromValueAbsolute(Integer.parseInt(k));
            v.forEach((id) -> {
                // 进行关联查询获取凭证
                List<BaseVoucher> baseVoucherSet = relationRepository.findRelationVoucher(id, archivesTypeEnum.getValue(), Maps.newHashMap());
                // One related voucher in VolumeStatus _1 or _2 is enough to exclude the entity; an
                // entity with no related vouchers qualifies.
                boolean disQualification = baseVoucherSet.stream().anyMatch((voucher -> {
                    return Arrays.asList(new String[]{VolumeStatus._1.getCode(), VolumeStatus._2.getCode()}).contains(voucher.getStatus());
                }));
                if (!disQualification) {
                    updateIds.add(id);
                }
            });
        });
        // No repository call is made when every entity was excluded.
        if (CollectionUtils.isNotEmpty(updateIds)) {
            log.info("SignatureBusiness signatureStatus tenantId:{},entityId:{},修改签名状态 : {}", tenantId, updateIds,
                    EncryptionStatus._0.getDesc());
            archiveFileRepository.updateEncryptionStatusByEntityId(signatureStatus, updateIds);
        }
    }
    /**
     * 生成会计凭证样式
     */
    private ArchiveFile generateVoucherStyle(Long entityId, Long tenantId, String entityType) {
        // Stays null for non-voucher types, when no style exists, or when rendering or upload
        // fails, and callers treat null as "no file".
        ArchiveFile archiveFile = null;
        // entityType is compared with the string value of the voucher entity enum, the same form
        // encryption receives.
        if(ArchivesTypeEnum.VOUCHER.getEntityEnum().getValue().equals(entityType)){
            //根据租户id查询凭证样式
            Style style = Style.fromOQSMap(reportService.getStyle(StyleSmallTypeEnum.VOUCHER_A001003.getCode(), tenantId));
            if (style != null) {
                try {
                    // The report is requested as a PDF, matching the "pdf" extension that
                    // createFile sets.
                    ReportDataEntity.ReportDataEntityBuilder reportDataEntityBuilder = ReportDataEntity.builder().rerpotTypeEnum(ReportTypeEnum.PDF);
                    ReportService rService = SpringContextUtils.getBean(ReportService.class);
                    Map<String,String> data = rService.createData(StyleSmallTypeEnum.VOUCHER_A001003, entityId);
                    //BI报表编号
                    reportDataEntityBuilder.reportCode(style.getBiNo()).data(data);
                    // A fresh access token is passed under the APPID token key to authenticate the
                    // report request.
                    String token = SpringContextUtils.getBean(AccessTokenConfiguration.class).getAndRefreshToken();
                    ResponseBody responseBody = SpringContextUtils.getBean(BiReportUtils.class).getBiResponse(reportDataEntityBuilder.build(), UserType.APPID.tokenKey(), token);
                    //生成文件
                    archiveFile = createFile(responseBody.byteStream(), entityId, tenantId);
                } catch (Exception e) {
                    // The stack trace is logged and null is returned, so the voucher is processed
                    // with an empty file list.
                    log.error(StrUtil.format("报表样式生成或上传失败！voucherId:{}", entityId), e);
                }
            } else {
                log.error("未查到凭证样式，smallType:{}", StyleSmallTypeEnum.VOUCHER_A001003.getCode());
            }
        }
        return archiveFile;
    }

    /**
     * 创建archive_file 文件对象
     */
    private ArchiveFile createFile(InputStream inputStream, Long entityId, Long tenantId) {
        //生成文件数据
        ArchiveFileEntity archiveFile = new ArchiveFileEntity();
        //归档对象id
        archiveFile.setEntityId(entityId);
        //实体类型
        archiveFile.setEntityType(ArchivesTypeEnum.VOUCHER.getValue().toString());
        //文件名称
        archiveFile.setFileName("记账凭证样式");
        //文件后缀
        archiveFile.setFileExt("pdf");

        // The stored name is a random UUID plus ".pdf", so repeated generation for one voucher
        // never reuses a name.
        String fileKey = fileManager.uploadFile(
                StringUtils.join(new String[]{IdUtil.fastSimpleUUID(), archiveFile.getFileExt()}, "."),
                inputStream);
        String fileUrl = fileManager.getFileUrl(fileKey);
        //文件流key
        archiveFile.setFileKey(fileKey);
        //文件地址
        archiveFile.setFileUrl(fileUrl);
        //租户id
        archiveFile.setTenantId(tenantId);
        // The record is created before it is returned, so the later updateById in encryption acts
        // on a stored row.
        archiveFileRepository.createArchiveFile(archiveFile);
        // The entity is converted through its map form into the ArchiveFile type that the
        // encryption loop works with.
        return ArchiveFile.fromOQSMap(archiveFile.toOQSMap());
    }
}
