/*
 * Builds an image download for a batch request. ArchiveMapper converts the client request into the
 * type CommonService.zipImageByVoucherId takes, and the service's ResponseEntity of bytes is
 * returned unchanged.
 */
package com.calnelor.elephant.archives.controller.common.process;

import com.calnelor.elephant.archives.client.dto.image.BatchImageListRequest;
import com.calnelor.elephant.archives.core.business.management.context.service.CommonService;
import com.calnelor.elephant.archives.mapper.ArchiveMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;

import lombok.AllArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@AllArgsConstructor
public class BatchDownloadProcess {

  private final CommonService commonService;
  private final ArchiveMapper archiveMapper;

  public ResponseEntity<byte[]> downloadImages(BatchImageListRequest request) {
    // There is no validation or error handling here, so anything the mapper or the service throws
    // reaches the caller.
    return commonService.zipImageByVoucherId(archiveMapper.map(request));
  }

}
