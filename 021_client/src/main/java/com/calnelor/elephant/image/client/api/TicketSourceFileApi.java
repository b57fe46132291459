/*
 * Client view of the upload-file route: one method mapped to both GET and POST, producing JSON,
 * that takes an UploadFileRequest and answers an untyped Object.
 */
package com.calnelor.elephant.image.client.api;

import com.calnelor.elephant.image.client.model.UploadFileRequest;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Routes of TicketSourceFileController (under ApiV1Image.PATH).
 */
public interface TicketSourceFileApi {

    @RequestMapping(value = "/ticketSourceFile/uploadFile", produces = {"application/json"}, method = {RequestMethod.GET, RequestMethod.POST})
    Object uploadFile(UploadFileRequest request);
}
