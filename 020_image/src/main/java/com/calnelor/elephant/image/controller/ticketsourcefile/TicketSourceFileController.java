/*
 * REST controller for uploading ticket source files, implementing TicketSourceFileApi. It
 * validates the request with @Valid and passes it to UploadFileProcess, returning that result
 * unchanged.
 */
package com.calnelor.elephant.image.controller.ticketsourcefile;

import com.calnelor.elephant.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.image.client.api.TicketSourceFileApi;
import com.calnelor.elephant.image.client.model.UploadFileRequest;
import com.calnelor.elephant.image.controller.BaseController;
import com.calnelor.elephant.image.controller.ticketsourcefile.process.UploadFileProcess;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;

/**
 * 发票源文件接口实现
 *
 */
@ApiV1Image
public class TicketSourceFileController extends BaseController implements TicketSourceFileApi {

    /**
     * Holds the upload logic; the controller keeps no state of its own.
     */
    @Autowired
    private UploadFileProcess uploadFileProcess;


    /**
     * 上传文件
     */
    @CrossOrigin
    public Object uploadFile(@Valid UploadFileRequest uploadFileRequest) {
        // @CrossOrigin on the method lets browsers on other origins call it.
        return this.uploadFileProcess.execute(uploadFileRequest);
    }


}
