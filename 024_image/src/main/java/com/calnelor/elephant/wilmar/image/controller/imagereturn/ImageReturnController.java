/*
 * Serves the image-return log list endpoint declared by ImageReturnApi, passing each request
 * straight to GetImageReturnLogListProcess and returning that process's response unchanged.
 */
package com.calnelor.elephant.wilmar.image.controller.imagereturn;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.wilmar.image.client.api.ImageReturnApi;
import com.calnelor.elephant.wilmar.image.client.model.GetImageReturnLogListRequest;
import com.calnelor.elephant.wilmar.image.client.model.ImageReturnDTO;
import com.calnelor.elephant.wilmar.image.controller.BaseController;
import com.calnelor.elephant.wilmar.image.controller.imagereturn.process.GetImageReturnLogListProcess;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@ApiV1Image
public class ImageReturnController  extends BaseController implements ImageReturnApi {

    @Autowired
    private GetImageReturnLogListProcess getImageReturnLogListProcess;

    @Override
    public CommonResponse<List<ImageReturnDTO>> getImageReturnList(GetImageReturnLogListRequest request) {
        // Request checks and the query itself happen inside the process; the controller adds no
        // filtering or wrapping of its own.
        return getImageReturnLogListProcess.execute(request);
    }
}
