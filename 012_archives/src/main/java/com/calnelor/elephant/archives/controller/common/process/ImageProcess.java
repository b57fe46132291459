/*
 * Queries the images for an archive image list request. ArchiveMapper converts the request and
 * passes it to ImageQueryFacade, whose response is returned unchanged.
 */
package com.calnelor.elephant.archives.controller.common.process;

import com.calnelor.elephant.archives.client.dto.image.ImageListRequest;
import com.calnelor.elephant.archives.core.facade.dto.image.ImagesQueryResponse;
import com.calnelor.elephant.archives.core.facade.query.ImageQueryFacade;
import com.calnelor.elephant.archives.mapper.ArchiveMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@AllArgsConstructor
public class ImageProcess {
  private final ImageQueryFacade imageQueryFacade;
  private final ArchiveMapper archiveMapper;

  public ImagesQueryResponse queryImages(ImageListRequest archiveImageRequest) {
    // No validation happens here, so the request's fields, including empty ones, reach the mapper
    // and the facade as they are.
    return imageQueryFacade.queryImages(archiveMapper.map(archiveImageRequest));
  }
}
