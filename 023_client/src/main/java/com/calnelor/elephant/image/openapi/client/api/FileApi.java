/*
 * Declares the file-saving endpoints of the image open API. There are two POST routes, each
 * binding a request object from request parameters, validating it and returning the shared
 * CommonResponse.
 */
package com.calnelor.elephant.image.openapi.client.api;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.openapi.client.model.SaveAuditFileRequest;
import com.calnelor.elephant.image.openapi.client.model.SaveFileRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Api(value = "file", description = "the file API", tags = {  "file", })
public interface FileApi {

    // Approval-flow files go to their own sub-path with a dedicated SaveAuditFileRequest, kept
    // apart from plain image files.
    @ApiOperation(value = "保存审批流文件", notes = "保存审批流文件", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/file/saveAuditFile",
    produces = { "application/json" },
    method = RequestMethod.POST)
    CommonResponse saveAuditFile(@ApiParam(value = "request" ,required=true )  @Valid SaveAuditFileRequest request);


    // The image file save is mapped to the bare /file path, so under the ApiV1ImageOpenapi prefix
    // it is POST /api/image-saas/openapi/v1/file. It does not overlap /file/saveAuditFile, because
    // Spring matches whole path segments.
    @ApiOperation(value = "保存影像文件", notes = "保存影像文件", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/file",
    produces = { "application/json" },
    method = RequestMethod.POST)
    CommonResponse saveFile(@ApiParam(value = "request" ,required=true )  @Valid SaveFileRequest request);

}
