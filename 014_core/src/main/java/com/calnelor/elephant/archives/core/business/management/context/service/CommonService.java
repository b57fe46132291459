/*
 * Declares the service contract for archive image and file work: querying images and relation
 * info, returning watermarked or zipped file bytes as HTTP responses, finding archive indexes for
 * an invoice, filling caller-supplied maps with account or user-center data, uploading a multipart
 * file and refreshing a cache by key.
 */
package com.calnelor.elephant.archives.core.business.management.context.service;

import com.calnelor.elephant.archives.core.business.entity.FileByteEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.Invoice;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageDto;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageRequest;
import com.calnelor.elephant.archives.core.facade.dto.BatchImageRequest;
import com.calnelor.elephant.archives.core.facade.dto.FileWaterMarkRequest;
import com.calnelor.elephant.archives.core.facade.dto.RelationResponse;
import com.calnelor.elephant.archives.core.facade.dto.WaterMarkDto;
import com.calnelor.elephantarchives.entity.ArchiveIndex;

import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

public interface CommonService {
    List<ArchiveImageDto> queryImages(ArchiveImageRequest imageRequest);
    RelationResponse queryRelationInfo(String id, Long parentId);
    ResponseEntity<byte[]> fileWaterMarkById(String id, Long archiveId, boolean compress);
    ResponseEntity<byte[]> waterMarkByPermission(FileWaterMarkRequest request);
    ResponseEntity<byte[]> fileWaterMark(WaterMarkDto request);
    /**
     * Unlike the other watermark methods, this one returns a FileByteEntity instead of a ready
     * HTTP response, taking a storage key, type and sign instead of an archive id.
     */
    FileByteEntity downloadAndWaterMark(String storageKey, String type, String sign);
    ResponseEntity<byte[]> zipImageByVoucherId(BatchImageRequest request);
    List<ArchiveIndex> findArchiveIndexByTicket(Invoice invoice);
    /**
     * Returns nothing, so its only way to deliver results is by filling the supplied bizMap;
     * assemblyUserCenterInfo below follows the same pattern with infoMap.
     */
    void assemblyAccountData(ArchivesTypeEnum typeEnum, Map<String, Object> bizMap);
    void assemblyUserCenterInfo(Map<String, Object> infoMap);
    String uploadFile(MultipartFile file);
    void refreshCache(String cacheKey);
}
