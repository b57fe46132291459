/*
 * Computes a cipher for each archive file and optionally copies ("dumps") each file to file
 * storage, then reports per-entity failures and keeps file encryption status in step with voucher
 * status. A SignatureEvent runs encryption asynchronously: the tenant's SystemConfig decides
 * whether ciphers are computed, files are dumped, or both, and every processed file is written
 * back through ArchiveFileRepository. After each entity's files are processed, an
 * ArchiveReceivedEvent is published with a flag saying whether any file failed. A
 * SignatureStatusEvent instead resolves archive indexes from voucher ids and bulk-updates the
 * encryption status of their files.
 */
package com.calnelor.elephant.archives.core.business.management.context.listener;

import cn.hutool.core.collection.CollectionUtil;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.SystemConfig;
import com.calnelor.elephant.archives.core.business.management.context.event.ArchiveReceivedEvent;
import com.calnelor.elephant.archives.core.business.management.context.event.SignatureEvent;
import com.calnelor.elephant.archives.core.business.management.context.event.SignatureStatusEvent;
import com.calnelor.elephant.archives.core.business.management.context.repository.ArchiveFileRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.RelationRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.SystemConfigRepository;
import com.calnelor.elephant.archives.core.business.util.SignatureUtils;
import com.calnelor.elephant.basecommon.file.FileManager;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.help.IdUtil;
import com.calnelor.elephantarchives.dict.EncryptionStatus;
import com.calnelor.elephantarchives.dict.ExceptionType;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.dict.VolumeStatus;
import com.calnelor.elephantarchives.entity.ArchiveFile;
import com.calnelor.elephantarchives.entity.ArchiveIndex;
import com.calnelor.elephantarchives.entity.BaseVoucher;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class SignatureListener {

    private final SystemConfigRepository systemConfigRepository;

    private final RelationRepository relationRepository;

    private final ArchiveFileRepository archiveFileRepository;

    private final FileManager fileManager;

    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * Runs on the "takeTimeExecutor" pool, so the publisher is not blocked. All work is delegated
     * to encryption with the event's ids, tenant and entity type.
     */
    @Async("takeTimeExecutor")
    @EventListener
    public void signature(SignatureEvent event){
        Stopwatch started = Stopwatch.createStarted();
        log.info("event listener SignatureEvent start data:{}", event.toString());
        encryption(event.getEntityIds() , event.getTenantId() , event.getEntityEnum());
        log.info("event listener SignatureEvent end data:{} ,耗时:{}", event.toString(), started.stop());
    }

    /**
     * Uses the default async executor, and takes the tenant from UserInfoHolder instead of from
     * the event as encryption does.
     */
    @Async
    @EventListener
    public void signatureStatus(SignatureStatusEvent event){
        log.info("event listener SignatureStatusEvent start data:{}", event.toString());
        SystemConfig systemConfig = systemConfigRepository.getConfigSetting(UserInfoHolder.get().getTenantId());
        // When the tenant's encryption flag equals UniteYesNo._0's code, nothing is updated; the
        // stopwatch is only started after this early return.
        if(UniteYesNo._0.getCode().equals(systemConfig.getEncryptionFlag())){
            log.info("event listener SignatureListener tenantId:{},voucherIds:{},无需签名", UserInfoHolder.get().getTenantId(), event.getVoucherIds());
            return;
        }
        Stopwatch started = Stopwatch.createStarted();
        List<ArchiveIndex> archiveIndexs = relationRepository.findArchiveIndexes(event.getVoucherIds());
        // For the EncryptionStatus._1 status, every entity id found for the vouchers is updated
        // directly, without checking related voucher statuses.
        if(EncryptionStatus._1.getCode().equals(event.getSignatureStatus())){
            archiveFileRepository.updateEncryptionStatusByEntityId(event.getSignatureStatus(), archiveIndexs.stream().map(ArchiveIndex::getEntityId).collect(Collectors.toSet()));
            return;
        }
        // Entity ids are grouped by the entity type string, e.g. indexes (type "1", 10), (type
        // "1", 11), (type "2", 20) give {"1": [10, 11], "2": [20]}; each key is then parsed as an
        // integer, so a non-numeric type throws NumberFormatException.
        Map<String, List<Long>> groupByEntityType = archiveIndexs.stream().collect(Collectors.groupingBy(ArchiveIndex::getEntityType, Collectors.mapping(ArchiveIndex::getEntityId, Collectors.toList())));

        Set<Long> updateIds = CollectionUtil.newHashSet();
        groupByEntityType.forEach((k , v)->{
            ArchivesTypeEnum arichiveType = ArchivesTypeEnum.fromValueAbsolute(Integer.parseInt(k));
            v.forEach(entityId->{
                List<BaseVoucher> voucherSet = relationRepository.findRelationVoucher(entityId , arichiveType.getValue() , Maps.newHashMap());
                // An entity is kept only when none of its related vouchers has status
                // VolumeStatus._1 or _2; an entity with no related vouchers is kept, since
                // anyMatch on an empty list is false.
                boolean anyMatch = voucherSet.stream().anyMatch(voucher -> Arrays.asList(VolumeStatus._1.getCode() , VolumeStatus._2.getCode()).contains(voucher.getStatus()));
                if (!anyMatch) {
                    updateIds.add(entityId);
                }
            });
        });
        // Called even when updateIds is empty.
        archiveFileRepository.updateEncryptionStatusByEntityId(event.getSignatureStatus(), updateIds);
        log.info("event listener SignatureStatusEvent end data:{},耗时:{}", event.toString(), started.stop());
    }

    public SignatureListener(SystemConfigRepository systemConfigRepository, RelationRepository relationRepository,
                             ArchiveFileRepository archiveFileRepository, FileManager fileManager, ApplicationEventPublisher applicationEventPublisher) {
        this.systemConfigRepository = systemConfigRepository;
        this.relationRepository = relationRepository;
        this.archiveFileRepository = archiveFileRepository;
        this.fileManager = fileManager;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * 签名和转储
     */
    public void encryption(Set<Long> entityIds , Long tenantId , EntityEnum entityEnum){
        // Null or empty input returns before the config lookup.
        if (CollectionUtils.isEmpty(entityIds)) {
            return;
        }
        SystemConfig systemConfig = systemConfigRepository.getConfigSetting(tenantId);
        // Work continues when at least one of the dump and encryption flags differs from
        // UniteYesNo._0's code.
        if(UniteYesNo._0.getCode().equals(systemConfig.getDumpFlag()) && UniteYesNo._0.getCode().equals(systemConfig.getEncryptionFlag())){
            log.info("event listener SignatureListener tenantId:{},entityIds:{},无需签名和转储", tenantId, entityIds );
            return;
        }
        // Entities are handled one after another; each gets its own stopwatch and failure flag and
        // ends with one published event.
        entityIds.forEach(entityId->{
            Stopwatch started = Stopwatch.createStarted();
            List<ArchiveFile> archiveFiles = archiveFileRepository.queryArchiveFileList(entityEnum , entityId)
                    .stream()
                    .map(ArchiveFile::fromOQSMap)
                    .collect(Collectors.toList());
            // An AtomicBoolean serves as a mutable holder the lambda can set; it becomes true if
            // any file of this entity fails its link check or dump.
            AtomicBoolean flag = new AtomicBoolean(false);
            // One stopwatch is shared by all files of the entity: it is started per file and then
            // stopped and reset after the update. The reset matters because starting a running
            // Guava Stopwatch throws IllegalStateException; files rejected by the link check
            // return before start, so it stays idle for them.
            Stopwatch fileStopwatch = Stopwatch.createUnstarted();
            archiveFiles.forEach(f->{
                // Only an HTTP-like 200 result passes; any other value marks the entity as failed,
                // and the return skips just this file, so it is neither ciphered nor written back.
                int isConnect = SignatureUtils.isConnect(f.getFileUrl());
                if(200 !=  isConnect) {
                    log.error("event listener SignatureListener entityId:{},fileId:{},fileUrl:{} 无效地址 ,链接状态:{}", f.getEntityId(), f.getId(),f.getFileUrl() , isConnect);
                    flag.set(true);
                    return;
                }
                fileStopwatch.start();
                String cipher = null;
                // A blank cipher is not stored, so the file keeps whatever cipher and method it
                // already had.
                if(UniteYesNo._1.getCode().equals(systemConfig.getEncryptionFlag())){
                    cipher = SignatureUtils.getCipher(f.getFileUrl() ,
                            systemConfig.getEncryptionMethod());
                    if(StringUtils.isNotBlank(cipher)) {
                        f.setCipher(cipher);
                        f.setEncryptionMethod(systemConfig.getEncryptionMethod());
                    }
                    log.info("event listener SignatureListener entityId:{},fileId:{},fileUrl:{} 加密 ,加密方式:{},密文:{},cost:{} ms", f.getEntityId(), f.getId(),f.getFileUrl() , systemConfig.getEncryptionMethod() ,cipher , fileStopwatch.elapsed(TimeUnit.MILLISECONDS));
                }
                // Dumping is skipped when the file's cipher already equals its dump cipher: cipher
                // "A" with dumpCipher "A" is not dumped again, while dumpCipher null or "B"
                // triggers a new dump; a null cipher always dumps.
                if(UniteYesNo._1.getCode().equals(systemConfig.getDumpFlag()) && (f.getCipher() == null || !f.getCipher().equals(f.getDumpCipher()))){
                    try {
                        // The stored name is a fresh UUID plus the original extension, and the
                        // content is streamed from the source URL.
                        String dumpOssKey = fileManager.uploadFile(IdUtil.fastSimpleUUID() + "." + f.getFileExt(), HttpUtils.doGetInputStream(f.getFileUrl()));
                        String downloadUrl = fileManager.getFileUrl(dumpOssKey);
                        // The dump's cipher is computed from the new download URL with the
                        // tenant's method, even when the encryption flag is off.
                        cipher = SignatureUtils.getCipher(downloadUrl ,
                                systemConfig.getEncryptionMethod());
                        // The previous dump object is deleted only after the new upload and URL
                        // lookup have succeeded.
                        if(StringUtils.isNotBlank(f.getDumpOssKey())){
                            fileManager.deleteFile(f.getDumpOssKey());
                        }
                        f.setDumpOssKey(dumpOssKey);
                        f.setDumpOssUrl(downloadUrl);
                        f.setDumpCipher(cipher);
                        f.setDumpFlag(UniteYesNo._1.getCode());
                        log.info("event listener SignatureListener entityId:{},fileId:{},fileUrl:{} 文件转储并加密成功 ,加密方式:{},转储地址:{},密文:{},cost:{}", f.getEntityId(), f.getId(),f.getFileUrl() , systemConfig.getEncryptionMethod() ,downloadUrl ,cipher , fileStopwatch.toString());
                    } catch (Exception e) {
                        log.error("event listener SignatureListener entityId:{},fileId:{},fileUrl:{} 文件转储失败", f.getEntityId(), f.getId(),f.getFileUrl());
                        flag.set(true);
                    }
                }
                // The file is persisted whether or not the dump succeeded, so a cipher set above
                // is saved even when dumping fails.
                archiveFileRepository.updateById(f, Collections.singletonList(f.getId()));
                log.info("event listener SignatureListener 单个文件处理完毕 entityId:{},fileId:{},耗时:{}", entityId , f.getId() , fileStopwatch.stop());
                fileStopwatch.reset();
            });
            // Published once per entity after all its files, even when it has no files; isAdd
            // carries the failure flag with exception type INNER_FILE_ERROR.
            applicationEventPublisher.publishEvent(ArchiveReceivedEvent.builder().typeEnum(ArchivesTypeEnum.fromEntityType(entityEnum)).ids(Collections.singleton(entityId)).exceptionType(ExceptionType.INNER_FILE_ERROR).isAdd(flag.get()).build());
            log.info("event listener SignatureListener 单个会计资料处理完毕 entityId:{},fileCount:{},耗时:{}", entityId , archiveFiles.size() , started.stop());
        });
    }

}
