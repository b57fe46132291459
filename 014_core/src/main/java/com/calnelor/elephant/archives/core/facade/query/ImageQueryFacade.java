/*
 * Declares one image query that takes an ImagesQueryCommand and returns an ImagesQueryResponse.
 */
package com.calnelor.elephant.archives.core.facade.query;

import com.calnelor.elephant.archives.core.facade.dto.image.ImagesQueryCommand;
import com.calnelor.elephant.archives.core.facade.dto.image.ImagesQueryResponse;

public interface ImageQueryFacade {
    ImagesQueryResponse queryImages(ImagesQueryCommand command);
}
