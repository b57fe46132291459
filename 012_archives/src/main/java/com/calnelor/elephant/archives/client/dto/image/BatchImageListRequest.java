/*
 * Groups several image list queries into one request, each with its own type, id, filters and
 * paging.
 */
package com.calnelor.elephant.archives.client.dto.image;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * BatchImageListRequest
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BatchImageListRequest extends BaseRequest {
    private List<ImageListRequest> list;
}
