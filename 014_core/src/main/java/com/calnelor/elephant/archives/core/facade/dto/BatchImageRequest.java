/*
 * Bundles several image queries into one request, each entry of the list being one
 * ImagesQueryCommand.
 */
package com.calnelor.elephant.archives.core.facade.dto;

import com.calnelor.elephant.archives.core.facade.dto.image.ImagesQueryCommand;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * BatchImageRequest
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BatchImageRequest extends BaseRequest {
    /**
     * Null unless the caller sends it, since nothing here creates an empty list.
     */
    private List<ImagesQueryCommand> list;
}
