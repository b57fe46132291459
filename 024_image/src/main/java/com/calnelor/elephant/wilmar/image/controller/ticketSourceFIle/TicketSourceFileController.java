/*
 * Exposes the ticket source file upload endpoint of TicketSourceFileApi and hands each request,
 * unchanged, to UploadFileProcess, returning whatever that process produces.
 */
package com.calnelor.elephant.wilmar.image.controller.ticketSourceFIle;

import com.calnelor.elephant.wilmar.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.wilmar.image.client.api.TicketSourceFileApi;
import com.calnelor.elephant.wilmar.image.client.model.UploadFileRequest;
import com.calnelor.elephant.wilmar.image.controller.BaseController;
import com.calnelor.elephant.wilmar.image.controller.ticketSourceFIle.process.UploadFileProcess;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;

@ApiV1Image
public class TicketSourceFileController extends BaseController implements TicketSourceFileApi {

    @Autowired
    private UploadFileProcess uploadFileProcess;

    /**
     * Accepts cross-origin calls from any origin, so browser pages served from other hosts can
     * upload.
     */
    @CrossOrigin("*")
    @Override
    public Object uploadFile(@Valid UploadFileRequest request) {
        return uploadFileProcess.execute(request);
    }

}
