/*
 * Declares one GET route, /imageReturn/getImageReturnList, returning a list of ImageReturnDTO for
 * a GetImageReturnLogListRequest; ImageApi.getImageReturnList, despite the same Java name, is a
 * different route at /image/return.
 */
package com.calnelor.elephant.wilmar.image.client.api;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.GetImageReturnLogListRequest;
import com.calnelor.elephant.wilmar.image.client.model.ImageReturnDTO;
import java.util.List;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Routes of ImageReturnController (under ApiV1Image.PATH).
 */
public interface ImageReturnApi {

    @RequestMapping(value = "/imageReturn/getImageReturnList", produces = {"application/json"}, method = {RequestMethod.GET})
    CommonResponse<List<ImageReturnDTO>> getImageReturnList(GetImageReturnLogListRequest request);
}
